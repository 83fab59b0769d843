/*
 * Keeps a JSON-backed index from normalized absolute file paths to each file's size, modification
 * time and SHA-256 hex digest, so a file is rehashed only when its size or time changes.
 * loadIfNeeded reads the file once into the in-memory map, getOrCompute and recompute hash files
 * and record them, putAlias copies an entry under another path, and saveIfDirty writes the map
 * back after any of these changed it. Instance methods are synchronized on the store, and saves
 * are also serialized through a lock shared by all instances. loadIfNeeded should come before any
 * change, since saving replaces the file with only what the map holds.
 */
package de.soldetia.code.stammbaum.persist;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.soldetia.code.stammbaum.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class MediaFingerprintStore {
	public static final String FILE_NAME = "media-fingerprints.json";
	public static final String FILE_NAME_TMP = "media-fingerprints.json.tmp";

	public record FingerprintKey(long size, String sha256) {}

	/**
	 * Jackson fills this through its getters and setters, hence the no-argument constructor;
	 * lastModifiedMillis is the file time in milliseconds since the epoch.
	 */
	public static class Entry {
		private long size;
		private long lastModifiedMillis;
		private String sha256;

		public Entry() {
		}

		public Entry(long size, long lastModifiedMillis, String sha256) {
			this.size = size;
			this.lastModifiedMillis = lastModifiedMillis;
			this.sha256 = sha256;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public long getLastModifiedMillis() {
			return lastModifiedMillis;
		}

		public void setLastModifiedMillis(long lastModifiedMillis) {
			this.lastModifiedMillis = lastModifiedMillis;
		}

		public String getSha256() {
			return sha256;
		}

		public void setSha256(String sha256) {
			this.sha256 = sha256;
		}
	}

	/**
	 * This is the shape of the JSON file: a format version plus the path-keyed entries.
	 */
	private static class StoreData {
		private int version = 1;
		private Map<String, Entry> entries = new HashMap<>();

		public StoreData() {
		}

		public int getVersion() {
			return version;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		public Map<String, Entry> getEntries() {
			return entries;
		}

		public void setEntries(Map<String, Entry> entries) {
			this.entries = entries;
		}
	}

	private static final Object FILE_SAVE_LOCK = new Object();
	/**
	 * Windows paths are compared case-insensitively, so keys are lowercased there.
	 */
	private static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win");

	private final File storeFile;
	private final ObjectMapper mapper;
	private final Map<String, Entry> entries = new HashMap<>();

	private boolean loaded = false;
	/**
	 * This is set whenever the map changes and cleared only after a successful save, so a failed
	 * save is retried by the next saveIfDirty.
	 */
	private boolean dirty = false;

	public MediaFingerprintStore() {
		this(new File(App.APP_DATA_DIR, FILE_NAME));
	}

	public MediaFingerprintStore(final File storeFile) {
		this.storeFile = storeFile;
		this.mapper = new ObjectMapper();
		this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static String normalizePathKey(final Path path) {
		final String norm = path.toAbsolutePath().normalize().toString();
		// Normalization is purely textual: with working directory /home/u, "a/../b.jpg" becomes
		// /home/u/b.jpg, but symbolic links are not resolved, so two links to one file get
		// separate keys.
		return IS_WINDOWS ? norm.toLowerCase(Locale.ROOT) : norm;
	}

	public static String computeSha256(final Path file) throws IOException {
		final MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (final NoSuchAlgorithmException ex) {
			throw new IllegalStateException("SHA-256 algorithm not available", ex);
		}
		// Streams the file in 64 KiB chunks so large media are never held in memory whole; the
		// result is 64 lowercase hex characters.
		final byte[] buffer = new byte[64 * 1024];
		try (final InputStream in = Files.newInputStream(file)) {
			int read;
			while ((read = in.read(buffer)) >= 0) {
				if (read > 0) {
					md.update(buffer, 0, read);
				}
			}
		}
		return HexFormat.of().formatHex(md.digest());
	}

	public synchronized void loadIfNeeded() {
		if (loaded) {
			return;
		}
		// Marked as loaded before reading, so a missing or unreadable file is not retried and the
		// store starts empty.
		loaded = true;
		if (!storeFile.isFile()) {
			return;
		}
		try {
			final StoreData data = mapper.readValue(storeFile, StoreData.class);
			entries.clear();
			if (data == null || data.getEntries() == null) {
				return;
			}
			for (final Map.Entry<String, Entry> item : data.getEntries().entrySet()) {
				if (item.getKey() == null || item.getKey().isBlank() || item.getValue() == null) {
					continue;
				}
				entries.put(item.getKey(), item.getValue());
			}
		} catch (final Exception ex) {
			// A read error discards any partial map; the next successful save then overwrites the
			// unreadable file.
			entries.clear();
			System.err.println("Konnte Medien-Fingerabdruck-Index nicht laden: " + storeFile);
			ex.printStackTrace(System.err);
		}
	}

	public synchronized Entry getByPath(final String rawPath) {
		if (rawPath == null || rawPath.isBlank()) {
			return null;
		}
		final Path p;
		try {
			p = Paths.get(rawPath);
		} catch (final InvalidPathException ex) {
			return null;
		}
		return entries.get(normalizePathKey(p));
	}

	public synchronized Entry getOrCompute(final Path file) throws IOException {
		// readAttributes throws if the file is missing; directories and empty files yield null and
		// are never indexed.
		final BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
		if (!attrs.isRegularFile()) {
			return null;
		}
		if (attrs.size() <= 0L) {
			return null;
		}
		final long size = attrs.size();
		final long mtime = attrs.lastModifiedTime().toMillis();
		final String key = normalizePathKey(file);
		final Entry existing = entries.get(key);
		// A cached entry is reused only when both size and millisecond modification time still
		// match and it holds a hash. For example, after the file is edited its time changes, so it
		// is rehashed and the entry replaced.
		if (existing != null
				&& existing.getSize() == size
				&& existing.getLastModifiedMillis() == mtime
				&& existing.getSha256() != null
				&& !existing.getSha256().isEmpty()) {
			return existing;
		}
		final String sha256 = computeSha256(file);
		final Entry created = new Entry(size, mtime, sha256);
		entries.put(key, created);
		dirty = true;
		return created;
	}

	/**
	 * Always rehashes, even when size and time are unchanged, to catch content changes that kept
	 * both. The map is updated and marked dirty only when a value differs, and the returned entry
	 * is a new object either way.
	 */
	public synchronized Entry recompute(final Path file) throws IOException {
		final BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
		if (!attrs.isRegularFile()) {
			return null;
		}
		if (attrs.size() <= 0L) {
			return null;
		}
		final long size = attrs.size();
		final long mtime = attrs.lastModifiedTime().toMillis();
		final String key = normalizePathKey(file);
		final String sha256 = computeSha256(file);
		final Entry created = new Entry(size, mtime, sha256);
		final Entry existing = entries.get(key);
		if (existing == null
				|| existing.getSize() != size
				|| existing.getLastModifiedMillis() != mtime
				|| !Objects.equals(existing.getSha256(), sha256)) {
			entries.put(key, created);
			dirty = true;
		}
		return created;
	}

	public synchronized void putAlias(final String rawPath, final Entry entry) {
		if (entry == null || rawPath == null || rawPath.isBlank()) {
			return;
		}
		final Path p;
		try {
			p = Paths.get(rawPath);
		} catch (final InvalidPathException ex) {
			return;
		}
		final String key = normalizePathKey(p);
		final Entry existing = entries.get(key);
		if (existing == null
				|| existing.getSize() != entry.getSize()
				|| existing.getLastModifiedMillis() != entry.getLastModifiedMillis()
				|| !Objects.equals(existing.getSha256(), entry.getSha256())) {
			// Stores a copy, so later setter calls on the caller's entry cannot alter the alias.
			entries.put(key, new Entry(entry.getSize(), entry.getLastModifiedMillis(), entry.getSha256()));
			dirty = true;
		}
	}

	public synchronized void saveIfDirty() {
		if (!dirty) {
			return;
		}
		// The shared lock keeps saves from different store instances from running at the same
		// time.
		synchronized (FILE_SAVE_LOCK) {
			final Path target = storeFile.toPath();
			final Path parent = target.getParent();
			// Both branches give the file name plus .tmp in the same directory as the target.
			final String tmpName = FILE_NAME.equals(storeFile.getName())
					? FILE_NAME_TMP
					: storeFile.getName() + ".tmp";
			final Path tmpPath = target.resolveSibling(tmpName);
			try {
				if (parent != null) {
					Files.createDirectories(parent);
				}
				final StoreData data = new StoreData();
				data.setVersion(1);
				data.setEntries(new HashMap<>(entries));
				mapper.writerWithDefaultPrettyPrinter().writeValue(tmpPath.toFile(), data);
				replaceTargetFile(tmpPath, target);
				dirty = false;
			} catch (final IOException ex) {
				try {
					Files.deleteIfExists(tmpPath);
				} catch (final IOException ignored) {
					// Cleanup should not hide the original save failure.
				}
				System.err.println("Konnte Medien-Fingerabdruck-Index nicht speichern: " + storeFile);
				ex.printStackTrace(System.err);
			}
		}
	}

	private static void replaceTargetFile(final Path tmpPath, final Path target) throws IOException {
		try {
			// An atomic replace is tried first. If the file system cannot do it, a plain move
			// follows; on AccessDeniedException the code waits 25 ms and then tries the plain
			// move. Other IOExceptions reach saveIfDirty, which reports them.
			Files.move(tmpPath, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return;
		} catch (final AtomicMoveNotSupportedException ignored) {
			// Fallback below.
		} catch (final AccessDeniedException ignored) {
			// Retry below after a short pause.
			try {
				Thread.sleep(25L);
			} catch (final InterruptedException interrupted) {
				// Restores the interrupt flag while still completing the save.
				Thread.currentThread().interrupt();
			}
		}

		try {
			Files.move(tmpPath, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (final AccessDeniedException ignored) {
			// If the plain move is also denied, the content is copied over the target and the
			// temporary file is removed.
			Files.copy(tmpPath, target, StandardCopyOption.REPLACE_EXISTING);
			Files.deleteIfExists(tmpPath);
		}
	}
}
