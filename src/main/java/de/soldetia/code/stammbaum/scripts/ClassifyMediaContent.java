/*
 * Runs a content classifier over every medium whose content is still Other, and turns each result
 * other than Other into a report finding. Each finding carries a fix that writes the new content
 * to the database when applied. First, images that already have a content value are handed to the
 * classifier's prepareRun as references. The report header then names the backend the classifier
 * reports as active. Progress and cancellation are passed into the classifier calls through
 * reportProgress and isCancelled. The classifier's caches are flushed in a finally block, whether
 * the loop ends, is cancelled or throws.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaType;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Führt die Medium-Klassifizierung nachträglich für bestehende Medien aus.
 * Nur Einträge, deren Inhalt noch "Sonstiges" ist, werden verarbeitet.
 */
public class ClassifyMediaContent extends Script {

	/**
	 * One instance serves a whole run: prepareRun is called first, then classify for each
	 * candidate, and flushCaches at the end.
	 */
	private final MediaContentClassifier classifier;

	public ClassifyMediaContent() {
		// Passes two true flags and a models directory under App.APP_DATA_DIR.
		this(new MediaContentClassifier(
				true,
				true,
				Paths.get(App.APP_DATA_DIR, "models")
		));
	}

	public ClassifyMediaContent(MediaContentClassifier classifier) {
		this.classifier = classifier;
	}

	@Override
	public String getName() {
		return I18n.t("script.classifyMediaContent.name");
	}

	@Override
	public String getDescription() {
		return I18n.t("script.classifyMediaContent.desc");
	}

	@Override
	public ScriptCategory getCategory() {
		return ScriptCategory.MEDIA;
	}

	@Override
	public boolean usesProgressDialog() {
		return true;
	}

	@Override
	protected ScriptReport buildReport() throws Exception {
		ScriptReport report = new ScriptReport();
		// Only images whose content is already set are collected; prepareRun receives them as
		// references.
		List<Medium> classifiedRefs = new ArrayList<>();
		if (App.media != null) {
			for (Medium m : App.media) {
				if (m.getType() == MediaType.Image && m.getContent() != MediaContent.Other) {
					classifiedRefs.add(m);
				}
			}
		}
		classifier.prepareRun(
				classifiedRefs,
				this::reportProgress,
				this::isCancelled
		);
		// A cancel during preparation returns the report without even a header.
		if (isCancelled()) {
			return report;
		}
		// The first matching branch wins: an active Ollama model, then CLIP with references, CLIP
		// alone, the face detector, and otherwise local mode.
		String activeOllamaModel = classifier.getActiveOllamaModel();
		if (activeOllamaModel != null) {
			report.appendHeader(I18n.t("script.classifyMediaContent.mode.ollama", activeOllamaModel));
		} else if (classifier.isClipAvailable() && classifier.getReferenceCount() > 0) {
			report.appendHeader(I18n.t("script.classifyMediaContent.mode.onnxFewShot", classifier.getReferenceCount()));
		} else if (classifier.isClipAvailable()) {
			report.appendHeader(I18n.t("script.classifyMediaContent.mode.onnx"));
		} else if (classifier.isFaceDetectorAvailable()) {
			report.appendHeader(I18n.t("script.classifyMediaContent.mode.localFace"));
		} else {
			report.appendHeader(I18n.t("script.classifyMediaContent.mode.local"));
		}
		// With no media loaded, the report holds only the header and progress is set to 100.
		if (App.media == null) {
			reportProgress(100, "");
			return report;
		}
		// Computed once so that each classify call only needs a set lookup.
		Set<Integer> primaryPersonImageIds = findPrimaryPersonImageIds();
		List<Medium> candidates = new ArrayList<>();
		// Candidates include media of any type whose content is Other, not just images.
		for (Medium m : App.media) {
			if (m.getContent() == MediaContent.Other) {
				candidates.add(m);
			}
		}
		int total = candidates.size();
		if (total == 0) {
			reportProgress(100, "");
			return report;
		}
		Map<Integer, List<Person>> personsByCat = MediaComparisonScript.buildPersonsByCategoryId();
		try {
			for (int i = 0; i < total && !isCancelled(); i++) {
				Medium m = candidates.get(i);
				// The loop maps onto the range 20 to 100, multiplying before dividing. For
				// example, total 4 and i 2 give 20 + 160 / 4 = 60.
				int pct = 20 + (i * 80 / total);
				reportProgress(pct, I18n.t("script.classifyMediaContent.progress", i + 1, total));
				MediaContentClassifier.ClassificationResult res = classifier.classify(
						m,
						primaryPersonImageIds.contains(m.getId()),
						this::isCancelled
				);
				// Checked after classify, so a result computed while a cancel arrived is dropped.
				if (isCancelled()) {
					break;
				}
				if (res.content() == MediaContent.Other) {
					continue;
				}
				final Medium targetMed = m;
				final MediaContent newContent = res.content();
				String displayName = formatMediumName(m);
				String subj = MediaComparisonScript.formatSingleMediumSubject(m, personsByCat);
				String reason = formatReason(res);
				int ownerId = MediaComparisonScript.firstOwnerPersonId(m, personsByCat);
				String line = "#" + m.getId() + " [" + displayName + "]: "
						+ MediaContent.Other + " -> " + newContent + " (" + reason + ")";
				// The finding's old value is always Other. Its fix is skipped if the medium's
				// content has changed since the report was built; otherwise apply sets the new
				// content and persists it through DbManager.updateMedium.
				report.addFinding(new ScriptFinding(
						"classify:" + m.getId(),
						subj + " [" + displayName + "]",
						reason,
						String.valueOf(MediaContent.Other),
						String.valueOf(newContent),
						line,
						new ScriptNavigationTarget.MediumEntry(ownerId, m.getId(), m.getActualPath()),
						new ScriptFinding.FixAction() {
							@Override
							public boolean isStillApplicable() {
								return targetMed.getContent() == MediaContent.Other;
							}
							@Override
							public boolean apply() throws Exception {
								targetMed.setContent(newContent);
								DbManager.updateMedium(targetMed);
								return true;
							}
						},
						false
				));
			}
		} finally {
			// Runs even when classification throws or the run is cancelled.
			classifier.flushCaches();
		}
		// The final 100% step is reported only for runs that were not cancelled.
		if (!isCancelled()) {
			reportProgress(100, I18n.t("script.classifyMediaContent.progress", total, total));
		}
		return report;
	}

	/**
	 * Ermittelt für jede Person, falls vorhanden, das primäre Bild (niedrigste Position,
	 * danach niedrigste ID); Kirchenbuch- und Totenzettel-Bilder werden nicht berücksichtigt.
	 */
	private static Set<Integer> findPrimaryPersonImageIds() {
		// Keyed by category id, which counts as a person id only when it lies in 1..ID_OFFSET and
		// App.persons contains that id.
		Map<Integer, Medium> bestByPerson = new HashMap<>();
		for (Medium m : App.media) {
			if (m.getType() != MediaType.Image) {
				continue;
			}
			MediaContent mc = m.getContent();
			if (mc == MediaContent.ParishRegister || mc == MediaContent.DeathCard) {
				continue;
			}
			int catId = m.getCategoryId();
			// Media in other categories, or any media while no persons are loaded, cannot be a
			// primary person image.
			if (catId <= 0 || catId > MediaCategoryTableModel.ID_OFFSET || App.persons == null || App.persons.getById(catId) == null) {
				continue;
			}
			Medium currentBest = bestByPerson.get(catId);
			if (currentBest == null || isHigherPriority(m, currentBest)) {
				bestByPerson.put(catId, m);
			}
		}
		Set<Integer> ids = new HashSet<>();
		for (Medium m : bestByPerson.values()) {
			ids.add(m.getId());
		}
		return ids;
	}

	/**
	 * The lower position wins, and ties go to the lower id. For example, two images at position 0
	 * with ids 7 and 12 give 7.
	 */
	private static boolean isHigherPriority(Medium candidate, Medium current) {
		int cmp = Integer.compare(candidate.getPosition(), current.getPosition());
		if (cmp != 0) {
			return cmp < 0;
		}
		return Integer.compare(candidate.getId(), current.getId()) < 0;
	}

	/**
	 * Uses the actual path, falls back to the stored path, and returns "-" if both are blank. The
	 * name shown is the last path element, or the raw path if it cannot be parsed.
	 */
	private static String formatMediumName(Medium m) {
		String path = m.getActualPath();
		if (path == null || path.isBlank()) {
			path = m.getPath();
		}
		if (path == null || path.isBlank()) {
			return "-";
		}
		try {
			Path fileName = Paths.get(path).getFileName();
			return fileName != null ? fileName.toString() : path;
		} catch (Exception ex) {
			return path;
		}
	}

	/**
	 * Maps the result's source to localized text. The Ollama case falls back to "Ollama" when no
	 * model name is set, and NONE gives an empty string.
	 */
	private static String formatReason(MediaContentClassifier.ClassificationResult res) {
		return switch (res.source()) {
			case METADATA -> I18n.t("script.classifyMediaContent.reason.metadata");
			case OLLAMA_VISION -> I18n.t(
					"script.classifyMediaContent.reason.ollama",
					res.modelName() != null ? res.modelName() : "Ollama"
			);
			case ONNX_CLIP_FEW_SHOT -> I18n.t("script.classifyMediaContent.reason.onnxFewShot");
			case ONNX_CLIP -> I18n.t("script.classifyMediaContent.reason.onnx");
			case YUNET_FACE -> I18n.t("script.classifyMediaContent.reason.yunet");
			case LOCAL_VISION -> I18n.t("script.classifyMediaContent.reason.vision");
			case PRIMARY_IMAGE -> I18n.t("script.classifyMediaContent.reason.primaryImage");
			case NONE -> "";
		};
	}
}
