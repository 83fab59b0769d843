/*
 * Shared helpers for scripts that compare media files. collectMediaItems groups media by the
 * absolute file their actual path resolves to, one Item per existing file. Size and content key
 * are then filled on demand and cached on that Item. buildPersonsByCategoryId maps category ids to
 * owning persons, which the labelling and navigation helpers use. Category ids up to
 * MediaCategoryTableModel.ID_OFFSET are read as person ids, and higher ids as custom categories
 * with their own labels.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.MediaFingerprintStore;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Gemeinsame Logik für Medienvergleiche (Script mit eigenem Fortschrittsdialog). */
abstract class MediaComparisonScript extends Script {
	/**
	 * One file on disk plus every medium pointing at it. A size of -1 means the size is not read
	 * yet, and sha caches the content key.
	 */
	static final class Item {
		final List<Medium> media = new ArrayList<>();
		final File file;
		final String path;
		long size = -1L;
		String sha;
		Long hash;

		Item(File file) {
			this.file = file;
			this.path = file.getPath();
		}
	}

	@Override
	public ScriptCategory getCategory() { return ScriptCategory.MEDIA; }

	@Override
	public boolean usesProgressDialog() { return true; }

	static List<Item> collectMediaItems() {
		List<Item> items = new ArrayList<>();
		// Keyed by absolute File, so a relative and an absolute path to the same file share one
		// Item, while items keeps first-seen order.
		Map<File, Item> byPath = new LinkedHashMap<>();
		if (App.media == null) return items;
		for (Medium m : App.media) {
			String path = m.getActualPath();
			if (path == null || path.isEmpty()) continue;
			File f = new File(path);
			// Missing paths and directories are dropped, so each Item refers to a file that
			// existed during collection.
			if (!f.isFile()) continue;
			File absFile = f.getAbsoluteFile();
			Item item = byPath.get(absFile);
			if (item == null) {
				item = new Item(absFile);
				byPath.put(absFile, item);
				items.add(item);
			}
			item.media.add(m);
		}
		return items;
	}

	/**
	 * Returns the cached size when set, otherwise reads it. A non-regular file or any read failure
	 * yields -1, and that result is not cached.
	 */
	static long readRegularFileSize(Item item) {
		if (item.size >= 0) return item.size;
		try {
			BasicFileAttributes attrs = Files.readAttributes(item.file.toPath(), BasicFileAttributes.class);
			if (!attrs.isRegularFile()) return -1;
			item.size = attrs.size();
			return item.size;
		} catch (Exception e) { return -1; }
	}

	/**
	 * The key is "size:sha256" from the fingerprint store, so equal keys mean equal content, while
	 * empty files get a fixed key without hashing. It returns null for non-regular files or a
	 * missing hash, and IOException from reading attributes propagates. The freshly read size is
	 * also stored on the Item, so readRegularFileSize can reuse it.
	 */
	static String computeContentKey(Item item, MediaFingerprintStore store) throws IOException {
		if (item.sha != null) return item.sha;
		Path p = item.file.toPath();
		BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
		if (!attrs.isRegularFile()) return null;
		item.size = attrs.size();
		if (item.size == 0) { item.sha = "0:empty"; return item.sha; }
		store.loadIfNeeded();
		MediaFingerprintStore.Entry e = store.getOrCompute(p);
		if (e == null || e.getSha256() == null || e.getSha256().isEmpty()) return null;
		item.sha = e.getSize() + ":" + e.getSha256();
		return item.sha;
	}

	/**
	 * Each person is registered under its own id and under the category of each of its media maps.
	 * App.mediaMaps then adds owners reachable only from the map side. Ids and category ids of 0
	 * or less are skipped.
	 */
	static Map<Integer, List<Person>> buildPersonsByCategoryId() {
		Map<Integer, List<Person>> map = new HashMap<>();
		if (App.persons != null) {
			for (Person p : App.persons) {
				if (p == null || p.getId() <= 0) continue;
				addUniquePerson(map, p.getId(), p);
				for (MediaMap mm : p.getMediaMaps()) {
					if (mm != null && mm.getCategoryId() > 0)
						addUniquePerson(map, mm.getCategoryId(), p);
				}
			}
		}
		if (App.mediaMaps != null) {
			for (MediaMap mm : App.mediaMaps) {
				if (mm == null || mm.getCategoryId() <= 0) continue;
				Person p = mm.getPerson();
				if (p != null && p.getId() > 0)
					addUniquePerson(map, mm.getCategoryId(), p);
			}
		}
		return map;
	}

	/**
	 * The linear scan keeps each person once per category. The list keeps insertion order, so the
	 * first owner is the first one registered.
	 */
	private static void addUniquePerson(Map<Integer, List<Person>> map, int categoryId, Person person) {
		List<Person> list = map.computeIfAbsent(categoryId, k -> new ArrayList<>());
		for (Person existing : list)
			if (existing.getId() == person.getId()) return;
		list.add(person);
	}

	/**
	 * Last name is preferred, falling back to birth name. Last X and first Y give the base label
	 * followed by " (X, Y)", and with no names only the base label is returned.
	 */
	static String formatPerson(Person p) {
		String base = I18n.t("script.mediaComparison.person", p.getId());
		String last = p.getLastName() == null ? "" : p.getLastName().trim();
		if (last.isEmpty() && p.getNameOfBirth() != null) last = p.getNameOfBirth().trim();
		String first = p.getFirstName() == null ? "" : p.getFirstName().trim();
		String name;
		if (!last.isEmpty() && !first.isEmpty()) name = last + ", " + first;
		else if (!last.isEmpty()) name = last;
		else name = first;
		return name.isEmpty() ? base : base + " (" + name + ")";
	}

	/**
	 * Returns the first registered owner. Failing that, a category id in the person range is taken
	 * as the person id itself, otherwise 0.
	 */
	static int firstOwnerPersonId(Medium m, Map<Integer, List<Person>> personsByCategoryId) {
		if (m == null) return 0;
		List<Person> owners = personsByCategoryId.get(m.getCategoryId());
		if (owners != null && !owners.isEmpty()) return owners.get(0).getId();
		if (m.getCategoryId() > 0 && m.getCategoryId() <= MediaCategoryTableModel.ID_OFFSET)
			return m.getCategoryId();
		return 0;
	}

	static String formatSingleMediumSubject(Medium m, Map<Integer, List<Person>> personsByCategoryId) {
		return formatMediaListSubject(List.of(m), personsByCategoryId);
	}

	/**
	 * Collects person labels, deduplicated by id, and custom category labels, then joins them as
	 * "persons [categories]". If neither yields anything, it falls back to "#" plus the first
	 * medium's id, and an empty list gives the empty string.
	 */
	static String formatMediaListSubject(List<Medium> media, Map<Integer, List<Person>> personsByCategoryId) {
		Map<Integer, String> personLabels = new LinkedHashMap<>();
		Set<String> customCategories = new LinkedHashSet<>();
		for (Medium m : media) {
			int catId = m.getCategoryId();
			List<Person> owners = personsByCategoryId.get(catId);
			if (owners != null && !owners.isEmpty()) {
				for (Person p : owners) personLabels.computeIfAbsent(p.getId(), id -> formatPerson(p));
			} else if (catId > 0 && catId <= MediaCategoryTableModel.ID_OFFSET)
				personLabels.computeIfAbsent(catId, id -> I18n.t("script.mediaComparison.person", id));
			if (catId > MediaCategoryTableModel.ID_OFFSET && App.mediaCategories != null) {
				Category cat = App.mediaCategories.getById(catId);
				if (cat != null && cat.getLabel() != null && !cat.getLabel().isBlank())
					customCategories.add(cat.getLabel().trim());
			}
		}
		StringBuilder sb = new StringBuilder();
		if (!personLabels.isEmpty()) sb.append(String.join(", ", personLabels.values()));
		if (!customCategories.isEmpty()) {
			if (sb.length() > 0) sb.append(" ");
			sb.append("[").append(String.join(", ", customCategories)).append("]");
		}
		if (sb.length() == 0 && !media.isEmpty()) sb.append("#").append(media.get(0).getId());
		return sb.toString();
	}

	static String formatItemPrefix(Item item, Map<Integer, List<Person>> personsByCategoryId) {
		return formatMediaListSubject(item.media, personsByCategoryId);
	}

	static String formatItemLine(Item item, Map<Integer, List<Person>> personsByCategoryId) {
		return formatItemPrefix(item, personsByCategoryId) + ": " + item.path;
	}

	static ScriptNavigationTarget buildPairTarget(Medium m1, String path1, Medium m2, String path2,
			Map<Integer, List<Person>> personsByCategoryId) {
		int p1 = firstOwnerPersonId(m1, personsByCategoryId);
		int p2 = firstOwnerPersonId(m2, personsByCategoryId);
		// When both media resolve to the same person, the second side switches to another owner of
		// m2's category if one exists, so the pair targets two different persons where possible.
		if (p1 == p2 && m1 != null && m2 != null) {
			List<Person> owners2 = personsByCategoryId.get(m2.getCategoryId());
			if (owners2 != null)
				for (Person cand : owners2)
					if (cand.getId() != p1) { p2 = cand.getId(); break; }
		}
		return new ScriptNavigationTarget.MediaPairCompare(
			p1, m1 != null ? m1.getId() : 0, path1,
			p2, m2 != null ? m2.getId() : 0, path2);
	}
}
