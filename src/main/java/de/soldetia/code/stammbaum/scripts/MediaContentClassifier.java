/*
 * Sorts genealogy media into death card, parish register, profile or other. It tries metadata
 * keyword matching first and, for image files, a chain of visual backends after that. Callers
 * construct an instance, call prepareRun once per batch, call classify for each medium and call
 * close at the end. prepareRun detects a local Ollama vision model and prepares face detection; it
 * prepares CLIP and loads its reference embeddings only when no Ollama model was found. Visual
 * decisions are cached per file under canonical path, modification time and size. Pixel statistics
 * from a plain AWT scan feed both the CLIP decision and the offline face/pixel rules.
 */
package de.soldetia.code.stammbaum.scripts;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaType;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;

/**
 * Instances carry per-run state that prepareRun sets and classify reads, plus a map of visual
 * decisions that this class never clears; close releases both ONNX backends.
 */
public class MediaContentClassifier implements AutoCloseable {

	/**
	 * Longest edge used for pixel-feature analysis: a 3000x2000 scan becomes 256x171, so each
	 * per-pixel loop visits at most 256x256 pixels.
	 */
	private static final int ANALYSIS_MAX_DIM = 256;
	/**
	 * Target edge both for decoder subsampling in classifyImageFile and for the JPEG sent to
	 * Ollama, so one decode serves every backend.
	 */
	private static final int OLLAMA_MAX_DIM = 768;
	/**
	 * Used when the OLLAMA_HOST environment variable is unset or blank.
	 */
	private static final String DEFAULT_OLLAMA_HOST = "http://localhost:11434";

	/**
	 * Result of the image-only stage; allowPrimaryFallback lets classify turn an Other result into
	 * Profile when the medium is an individual's primary image.
	 */
	public record VisualDecision(
			MediaContent content,
			Source source,
			String modelName,
			boolean allowPrimaryFallback) {

		/**
		 * Shorthand for decisions that must never trigger the primary-image fallback.
		 */
		public VisualDecision(MediaContent content, Source source, String modelName) {
			this(content, source, modelName, false);
		}
	}

	/** Where a classification decision came from. */
	public enum Source {
		/**
		 * Within classify, every Other result carries NONE; PRIMARY_IMAGE marks the fallback for
		 * primary person images.
		 */
		METADATA, OLLAMA_VISION, ONNX_CLIP_FEW_SHOT, ONNX_CLIP, YUNET_FACE, LOCAL_VISION, PRIMARY_IMAGE, NONE
	}

	/** OS-independent low-level pixel statistics derived from the raw RGB buffer. */
	public record PixelFeatures(
			boolean hasMourningBorder,
			boolean isCardWithLowerText,
			boolean isRegisterLike,
			boolean isDocumentLike,
			boolean hasPortraitSkin,
			double aspectRatio,
			double paperRatio) {

		/**
		 * Neutral features with square aspect and no paper; fed to the offline rules they yield
		 * Other with the primary fallback allowed, because every flag is false and paperRatio is
		 * below 0.55.
		 */
		public static PixelFeatures empty() {
			return new PixelFeatures(false, false, false, false, false, 1.0, 0.0);
		}
	}

	/**
	 * modelName is filled only for decisions coming from Ollama.
	 */
	public record ClassificationResult(MediaContent content, Source source, String modelName) {}

	/**
	 * Because modification time and size are part of the key, an edited file misses the cache; -1
	 * stands for attributes that could not be read.
	 */
	private record CacheKey(String path, long lastModified, long size) {}

	/* ---- Ollama vision model preference order ----------------------------------- */

	private static final List<String> OLLAMA_VISION_MODEL_PREFERENCES = List.of(
			"qwen2.5vl",
			"qwen3-vl",
			"qwen2-vl",
			"gemma3",
			"llama3.2-vision",
			"minicpm-v",
			"llava",
			"moondream",
			"bakllava",
			"pixtral",
			"granite3.2-vision");

	/* ---- Metadata keyword anchors (filename, path, notes) ----------------------- */

	private static final List<String> DEATH_CARD_KEYWORDS = List.of(
			"sterbebild", "sterbebildchen", "totenzettel", "trauerbild", "trauerkarte", "traueranzeige",
			"todesanzeige", "gedenkbild", "andachtsbild", "partezettel", "leidbildchen", "todesbild",
			"nachruf", "memorial card", "funeral card", "death card", "image mortuaire",
			"ricordino funebre", "esquela");

	/**
	 * Matches "parte" or "sb" only as standalone tokens, with no letter or digit on either side: "
	 * sb_1890.jpg" matches, "absb" does not. Only the filename/notes text is tested with it, never
	 * folder names.
	 */
	private static final Pattern DEATH_CARD_TOKEN_PATTERN = Pattern.compile(
			"(?<![\\p{L}\\p{N}])(parte|sb)(?![\\p{L}\\p{N}])");

	/**
	 * Checked after the death-card keywords, so a name that contains both "sterbebild" and
	 * "sterbebuch" is classified as DeathCard.
	 */
	private static final List<String> PARISH_REGISTER_KEYWORDS = List.of(
			"matrikel", "matricula", "matricula-online", "kirchenbuch", "kirchenbucheintrag",
			"taufregister", "taufbuch", "taufmatrikel", "taufeintrag", "taufschein",
			"trauungsbuch", "trauungsregister", "traumatrikel", "trauungseintrag", "trauschein",
			"heiratsbuch", "heiratsregister", "heiratseintrag",
			"sterbebuch", "sterberegister", "sterbematrikel", "sterbeeintrag", "sterbeschein",
			"totenschein", "begräbnisbuch", "begraebnisbuch", "totenbuch",
			"standesamt", "geburtsregister", "geburtsurkunde", "geburtseintrag", "geburtsschein",
			"heiratsurkunde", "sterbeurkunde", "familienbuch", "familienregister",
			"personenstandsregister", "zivilstandsregister", "seelenregister",
			"parish register", "baptismal register", "birth certificate", "marriage certificate",
			"death certificate", "registre paroissial", "acte de naissance", "acte de mariage",
			"acte de baptême", "registro parrocchiale", "registro parroquial", "registro paroquial",
			"archion");

	/**
	 * Checked last, so a death-card or register keyword always takes precedence over a profile
	 * keyword.
	 */
	private static final List<String> PROFILE_KEYWORDS = List.of(
			"profil", "profilbild", "profile", "portrait", "porträt", "portraet",
			"passbild", "passfoto", "bewerbungsfoto", "brustbild", "kopfbild",
			"einzelporträt", "einzelportrait", "konterfei", "avatar");

	/**
	 * Shared by Ollama tag parsing, chat payload building and reply parsing.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/* ---- State ------------------------------------------------------------------ */

	private final boolean allowLocalOllama;
	/**
	 * Owned by this instance; prepared in prepareRun and closed in close.
	 */
	private final OnnxFaceDetector faceDetector;
	/**
	 * Owned by this instance; prepared only when no Ollama model is active, then queried per image
	 * and closed in close.
	 */
	private final OnnxClipClassifier clipClassifier;
	/**
	 * Keyed by file identity; holds Ollama, CLIP and offline decisions alike, Other results
	 * included.
	 */
	private final Map<CacheKey, VisualDecision> visualCache = new HashMap<>();

	/**
	 * Both set by detectLocalOllamaVisionModel; classifyWithOllama runs only when
	 * activeOllamaModel is non-null, which can only follow such a detection.
	 */
	private java.net.http.HttpClient httpClient;
	private String ollamaBaseUrl;
	/**
	 * null means no Ollama backend for the current run; reassigned on every prepareRun that gets
	 * past its first cancellation check.
	 */
	private String activeOllamaModel;
	/**
	 * Number of CLIP reference embeddings loaded; stays 0 whenever an Ollama model is active.
	 */
	private int referenceCount = 0;
	/**
	 * Reset at the start of every classify call, so it reports only on the most recent call.
	 */
	private boolean lastImageDecodeFailed = false;

	/* ========== Construction ==================================================== */

	public MediaContentClassifier() {
		// Defaults: Ollama probing on, CLIP model download on, models kept under the application
		// data directory.
		this(true, true, Paths.get(App.APP_DATA_DIR, "models"));
	}

	public MediaContentClassifier(boolean allowLocalOllama) {
		// Unlike the no-argument constructor, this one never downloads the CLIP model.
		this(allowLocalOllama, false, Paths.get(App.APP_DATA_DIR, "models"));
	}

	public MediaContentClassifier(boolean allowLocalOllama, boolean allowClipDownload, Path modelsDir) {
		// Uses four ONNX threads.
		this(allowLocalOllama, allowClipDownload, modelsDir, 4);
	}

	public MediaContentClassifier(boolean allowLocalOllama, boolean allowClipDownload, Path modelsDir, int maxOnnxThreads) {
		this.allowLocalOllama = allowLocalOllama;
		// Clamps the thread count, so 0 or a negative value becomes 1.
		int threads = Math.max(1, maxOnnxThreads);
		this.faceDetector = new OnnxFaceDetector(threads);
		this.clipClassifier = new OnnxClipClassifier(modelsDir, allowClipDownload, threads);
	}

	/* ========== Run lifecycle =================================================== */

	/** Probes backends once and downloads models if needed. */
	public void prepareRun() {
		// No reference media and no progress reporting, so CLIP can be prepared but has no
		// few-shot references.
		prepareRun(List.of(), null, null);
	}

	/**
	 * Probes backends once, downloads models if needed, and - when local classification is
	 * relevant - (re)builds the CLIP reference embedding database from already classified media.
	 */
	public void prepareRun(List<Medium> classifiedMedia, BiConsumer<Integer, String> progressReporter) {
		prepareRun(classifiedMedia, progressReporter, null);
	}

	/** @param cancelCheck cooperative cancellation; returns early when requested */
	public void prepareRun(List<Medium> classifiedMedia, BiConsumer<Integer, String> progressReporter, BooleanSupplier cancelCheck) {
		// Every step checks cancellation first; an early return skips the later steps, and fields
		// not yet reassigned keep their values from an earlier run.
		if (isCancelled(cancelCheck)) {
			return;
		}
		// Detection also stores the base URL and HTTP client that classifyWithOllama needs later.
		activeOllamaModel = allowLocalOllama ? detectLocalOllamaVisionModel() : null;
		if (isCancelled(cancelCheck)) {
			return;
		}
		faceDetector.prepare();
		// Reset here so that a run with an active Ollama model reports zero references.
		referenceCount = 0;
		// CLIP and its reference database are only prepared when no Ollama model is active.
		if (activeOllamaModel == null && !isCancelled(cancelCheck) && clipClassifier.prepare(progressReporter, cancelCheck) && !isCancelled(cancelCheck)) {
			// loadDatabaseReferences is reached only when CLIP preparation returned true and
			// cancellation was not requested in the meantime.
			referenceCount = clipClassifier.loadDatabaseReferences(classifiedMedia, progressReporter, cancelCheck);
		}
	}

	/**
	 * A null supplier means the work can never be cancelled.
	 */
	private static boolean isCancelled(BooleanSupplier cancelCheck) {
		if (cancelCheck != null && cancelCheck.getAsBoolean()) {
			return true;
		}
		return false;
	}

	public String getActiveOllamaModel() {
		return activeOllamaModel;
	}

	public boolean isFaceDetectorAvailable() {
		return faceDetector.isAvailable();
	}

	public boolean isClipAvailable() {
		return clipClassifier.isAvailable();
	}

	public int getReferenceCount() {
		return referenceCount;
	}

	/** True when the last classify() call failed to decode the image. */
	public boolean wasLastImageDecodeFailed() {
		return lastImageDecodeFailed;
	}

	/** Flushes the CLIP classifier's caches early (call periodically for long runs). */
	public void flushCaches() {
		// Only the CLIP classifier's cache is flushed; visualCache in this class is left intact.
		clipClassifier.flushCache();
	}

	@Override
	public void close() {
		// CLIP is closed before the face detector.
		clipClassifier.close();
		faceDetector.close();
	}

	/* ========== Classification pipeline ========================================= */

	/**
	 * Classifies a medium in a fixed priority order:
	 * <ol>
	 * <li>metadata keywords (filename, notes, category) - local only, no network</li>
	 * <li>optional local Ollama vision model (only if one was detected in prepareRun)</li>
	 * <li>ONNX CLIP classification against the reference database</li>
	 * <li>ONNX YuNet face detection</li>
	 * <li>pure pixel analysis (Java AWT + YCbCr skin detection) as OS-independent fallback</li>
	 * </ol>
	 *
	 * @param m medium to classify
	 * @param isPrimaryPersonImage whether this medium is the primary image of an individual
	 * @return classification result, never null
	 */
	public ClassificationResult classify(Medium m, boolean isPrimaryPersonImage) {
		// Runs with no cancellation.
		return classify(m, isPrimaryPersonImage, null);
	}

	/** @param cancelCheck cooperative cancellation; aborts work in progress when requested */
	public ClassificationResult classify(Medium m, boolean isPrimaryPersonImage, BooleanSupplier cancelCheck) {
		// Cleared before any early return, so metadata hits and null media report no decode
		// failure.
		lastImageDecodeFailed = false;
		// A null medium gives Other/NONE instead of an exception, which matters because
		// classifyByMetadata dereferences its argument.
		if (m == null || isCancelled(cancelCheck)) {
			return new ClassificationResult(MediaContent.Other, Source.NONE, null);
		}
		// Metadata runs first even for images, so a keyword hit avoids decoding the file at all.
		MediaContent meta = classifyByMetadata(m);
		if (meta != MediaContent.Other) {
			return new ClassificationResult(meta, Source.METADATA, null);
		}
		// Media that are not images get only the metadata check.
		if (m.getType() == MediaType.Image) {
			VisualDecision visual = classifyImageFile(m, cancelCheck);
			// A visual result obtained after cancellation was requested is discarded.
			if (isCancelled(cancelCheck)) {
				return new ClassificationResult(MediaContent.Other, Source.NONE, null);
			}
			if (visual.content() != MediaContent.Other) {
				return new ClassificationResult(visual.content(), visual.source(), visual.modelName());
			}
			// The fallback applies only when the visual stage returned Other and allowed it; for
			// example, CLIP Other with profilePreferred, no group photo and paperRatio 0.30
			// becomes Profile/PRIMARY_IMAGE.
			if (isPrimaryPersonImage && visual.allowPrimaryFallback()) {
				return new ClassificationResult(MediaContent.Profile, Source.PRIMARY_IMAGE, null);
			}
		}
		return new ClassificationResult(MediaContent.Other, Source.NONE, null);
	}

	/**
	 * Heuristic metadata classification based on path / filename / notes / category.
	 */
	public static MediaContent classifyByMetadata(Medium m) {
		// Builds one space-separated string from the file names of the actual and stored paths,
		// the notes and possibly the category label, then lower-cases it; m must not be null.
		StringBuilder metaBuilder = new StringBuilder();
		appendFileName(metaBuilder, m.getActualPath());
		appendFileName(metaBuilder, m.getPath());
		if (m.getNotes() != null && !m.getNotes().isBlank()) {
			metaBuilder.append(' ').append(m.getNotes());
		}
		// The category label counts only when the category id is greater than ID_OFFSET and a
		// category object is present.
		if (m.getCategoryId() > MediaCategoryTableModel.ID_OFFSET && m.getCategory() != null) {
			metaBuilder.append(' ').append(m.getCategory().getLabel());
		}
		// Lower-casing with Locale.ROOT keeps keyword matches the same under any default locale.
		String normalized = metaBuilder.toString().toLowerCase(Locale.ROOT);
		if (!normalized.isBlank()) {
			// The first match wins, in this order: death-card keywords, the death-card token,
			// register keywords, profile keywords.
			for (String kw : DEATH_CARD_KEYWORDS) {
				if (normalized.contains(kw)) {
					return MediaContent.DeathCard;
				}
			}
			if (DEATH_CARD_TOKEN_PATTERN.matcher(normalized).find()) {
				return MediaContent.DeathCard;
			}
			for (String kw : PARISH_REGISTER_KEYWORDS) {
				if (normalized.contains(kw)) {
					return MediaContent.ParishRegister;
				}
			}
			for (String kw : PROFILE_KEYWORDS) {
				if (normalized.contains(kw)) {
					return MediaContent.Profile;
				}
			}
		}
		// additional folder context (up to two parent directories)
		StringBuilder folderBuilder = new StringBuilder();
		// Reached only when the file-name pass found nothing; for "/scans/Sterbebilder/img001.jpg"
		// the folder "sterbebilder" contains "sterbebild" and gives DeathCard.
		appendParentFolders(folderBuilder, m.getActualPath(), 2);
		appendParentFolders(folderBuilder, m.getPath(), 2);
		String normalizedFolders = folderBuilder.toString().toLowerCase(Locale.ROOT);
		if (!normalizedFolders.isBlank()) {
			for (String kw : DEATH_CARD_KEYWORDS) {
				if (normalizedFolders.contains(kw)) {
					return MediaContent.DeathCard;
				}
			}
			for (String kw : PARISH_REGISTER_KEYWORDS) {
				if (normalizedFolders.contains(kw)) {
					return MediaContent.ParishRegister;
				}
			}
			for (String kw : PROFILE_KEYWORDS) {
				if (normalizedFolders.contains(kw)) {
					return MediaContent.Profile;
				}
			}
		}
		// Other here means no keyword was found in file names, notes, category label or the two
		// nearest folders.
		return MediaContent.Other;
	}

	/**
	 * Walks up from the immediate parent: for "a/b/c/file.jpg" with depth 2 it appends " c b".
	 * Root entries have no name and are skipped, and path strings the platform rejects add
	 * nothing.
	 */
	private static void appendParentFolders(StringBuilder sb, String rawPath, int maxDepth) {
		if (rawPath == null || rawPath.isBlank() || maxDepth <= 0) {
			return;
		}
		try {
			Path parent = Paths.get(rawPath).getParent();
			for (int i = 0; i < maxDepth && parent != null; i++) {
				Path folderName = parent.getFileName();
				if (folderName != null) {
					sb.append(' ').append(folderName.toString());
				}
				parent = parent.getParent();
			}
		} catch (InvalidPathException ignored) {
		}
	}

	/**
	 * Appends only the last path segment. When there is none, as for a bare root, or when the
	 * platform rejects the string, it appends the raw string. The leading space gives the token
	 * pattern a boundary before the first character.
	 */
	private static void appendFileName(StringBuilder sb, String rawPath) {
		if (rawPath == null || rawPath.isBlank()) {
			return;
		}
		try {
			Path p = Paths.get(rawPath);
			Path fileName = p.getFileName();
			if (fileName != null) {
				sb.append(' ').append(fileName.toString());
			} else {
				sb.append(' ').append(rawPath);
			}
		} catch (InvalidPathException ex) {
			sb.append(' ').append(rawPath);
		}
	}

	/**
	 * Uses only the actual path, not the stored one. Missing, invalid or non-regular files and
	 * undecodable images return Other/NONE without being cached, so they are tried again on every
	 * call.
	 */
	private VisualDecision classifyImageFile(Medium m, BooleanSupplier cancelCheck) {
		String resolved = m.getActualPath();
		if (resolved == null || resolved.isBlank()) {
			return new VisualDecision(MediaContent.Other, Source.NONE, null);
		}
		if (isCancelled(cancelCheck)) {
			return new VisualDecision(MediaContent.Other, Source.NONE, null);
		}
		Path filePath;
		try {
			filePath = Paths.get(resolved);
		} catch (InvalidPathException ex) {
			return new VisualDecision(MediaContent.Other, Source.NONE, null);
		}
		if (!Files.isRegularFile(filePath)) {
			return new VisualDecision(MediaContent.Other, Source.NONE, null);
		}
		// The cache lookup comes before decoding, so an unchanged file is decoded at most once per
		// instance unless an Ollama decision must be redone.
		CacheKey key = buildCacheKey(filePath);
		VisualDecision cached = visualCache.get(key);
		if (cached != null) {
			// a cached Ollama decision is only reused while an Ollama model is active
			if (cached.source() != Source.OLLAMA_VISION || activeOllamaModel != null) {
				// Non-Ollama decisions are reused even if the backend state has changed since they
				// were stored.
				return cached;
			}
		}
		// Decoded once near 768 px; the same image is passed to Ollama, the face detector, pixel
		// analysis (which scales it again to 256) and CLIP.
		BufferedImage img = readSubsampledImage(filePath, OLLAMA_MAX_DIM);
		if (isCancelled(cancelCheck)) {
			return new VisualDecision(MediaContent.Other, Source.NONE, null);
		}
		// The failure flag is set only here, and the result is not cached.
		if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0) {
			lastImageDecodeFailed = true;
			return new VisualDecision(MediaContent.Other, Source.NONE, null);
		}
		// 1) optional local Ollama vision model
		if (activeOllamaModel != null) {
			MediaContent ollamaResult = classifyWithOllama(img, m, cancelCheck);
			if (isCancelled(cancelCheck)) {
				return new VisualDecision(MediaContent.Other, Source.NONE, null);
			}
			// A null from Ollama (HTTP error, timeout or unrecognised reply) falls through to the
			// local backends, and nothing is cached under the Ollama source.
			if (ollamaResult != null) {
				VisualDecision decision = new VisualDecision(ollamaResult, Source.OLLAMA_VISION, activeOllamaModel);
				visualCache.put(key, decision);
				return decision;
			}
		}
		// 2) face and pixel cues, used by CLIP as well as by the offline fallback
		OnnxFaceDetector.FaceAnalysis faces = faceDetector.isAvailable()
				? faceDetector.detect(img) : OnnxFaceDetector.FaceAnalysis.empty();
		PixelFeatures pf = extractPixelFeatures(img);
		// 3) ONNX CLIP zero-shot / few-shot classification
		if (clipClassifier.isAvailable()) {
			float[] emb = clipClassifier.embedImageCached(filePath, img);
			if (emb != null) {
				OnnxClipClassifier.ClipDecision dec = clipClassifier.classifyEmbedding(emb, faces, pf);
				// Other always gets NONE; other results are tagged few-shot or zero-shot as the
				// CLIP decision reports.
				Source src = (dec.content() == MediaContent.Other)
						? Source.NONE
						: (dec.usedFewShot() ? Source.ONNX_CLIP_FEW_SHOT : Source.ONNX_CLIP);
				// For example, CLIP Other with profilePreferred, a single face and paperRatio 0.40
				// allows the fallback; paperRatio 0.60 or any document, register, border or card
				// cue blocks it.
				boolean allowFallback = (dec.content() == MediaContent.Other)
						&& dec.profilePreferred()
						&& !faces.isGroupPhoto()
						&& !pf.isDocumentLike()
						&& !pf.isRegisterLike()
						&& !pf.hasMourningBorder()
						&& !pf.isCardWithLowerText()
						&& pf.paperRatio() < 0.55;
				// Cached even when the content is Other, so a later call does not recompute the
				// CLIP embedding.
				VisualDecision decision = new VisualDecision(dec.content(), src, null, allowFallback);
				visualCache.put(key, decision);
				return decision;
			}
		}
		// 4) offline face/pixel decision fallback
		VisualDecision decision = classifyOfflineWithFaceAndPixels(faces, pf);
		visualCache.put(key, decision);
		return decision;
	}

	/**
	 * Offline decision that combines pixel-level cues with face detection.
	 *
	 * <ul>
	 *   <li>A mourning border, a card with lower text, or a small inset face on a document yields DeathCard.</li>
	 *   <li>A large portrait face yields Profile; a group photo yields Other.</li>
	 *   <li>A register-like page without faces yields ParishRegister.</li>
	 * </ul>
	 */
	public static VisualDecision classifyOfflineWithFaceAndPixels(OnnxFaceDetector.FaceAnalysis faces, PixelFeatures pf) {
		// Card cues are tested before faces, so a large face on a card with lower text still
		// yields DeathCard.
		if (pf.hasMourningBorder() || pf.isCardWithLowerText()
				|| (faces.hasSmallInsetFace() && pf.isDocumentLike())) {
			return new VisualDecision(MediaContent.DeathCard, Source.LOCAL_VISION, null);
		}
		// A large portrait face gives Profile before the group-photo check is reached.
		if (faces.hasLargePortraitFace()) {
			return new VisualDecision(MediaContent.Profile, Source.YUNET_FACE, null);
		}
		if (faces.isGroupPhoto()) {
			// The three-argument constructor disallows the primary fallback, so a group photo
			// never becomes a profile through it.
			return new VisualDecision(MediaContent.Other, Source.NONE, null);
		}
		// A register-like page counts only when no face at all was detected.
		if (pf.isRegisterLike() && faces.faceCount() == 0) {
			return new VisualDecision(MediaContent.ParishRegister, Source.LOCAL_VISION, null);
		}
		if (faces.hasSingleClearFace() && !pf.isDocumentLike()) {
			return new VisualDecision(MediaContent.Profile, Source.YUNET_FACE, null);
		}
		// The skin cue is the weakest profile signal and accepts at most one detected face.
		if (pf.hasPortraitSkin() && !pf.isDocumentLike() && faces.faceCount() <= 1) {
			return new VisualDecision(MediaContent.Profile, Source.LOCAL_VISION, null);
		}
		// For example, paperRatio 0.60 blocks the fallback even when no other document cue fired.
		boolean allowFallback = !pf.isDocumentLike()
				&& !pf.isRegisterLike()
				&& !pf.hasMourningBorder()
				&& !pf.isCardWithLowerText()
				&& pf.paperRatio() < 0.55;
		return new VisualDecision(MediaContent.Other, Source.NONE, null, allowFallback);
	}

	/* ========== Helpers: cache key ============================================= */

	private static CacheKey buildCacheKey(Path filePath) {
		// toRealPath resolves links, so two names for one file share a cache entry; when it fails
		// the absolute normalized path is used instead.
		long lastMod = -1L;
		long size = -1L;
		String canonical;
		try {
			canonical = filePath.toRealPath().toString();
		} catch (IOException ex) {
			canonical = filePath.toAbsolutePath().normalize().toString();
		}
		// If reading the attributes fails, lastMod and size stay -1 and the key still identifies
		// the path.
		try {
			lastMod = Files.getLastModifiedTime(filePath).toMillis();
			size = Files.size(filePath);
		} catch (IOException ignored) {
		}
		return new CacheKey(canonical, lastMod, size);
	}

	/* ========== OS-independent pixel feature extraction (no external libs) ====== */

	/**
	 * Extracts low-level visual features using only {@link BufferedImage} pixel iteration
	 * plus a classic YCbCr skin-tone model. Fully OS-independent.
	 */
	public static PixelFeatures extractPixelFeatures(BufferedImage source) {
		// Null or zero-sized input yields neutral features.
		if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
			return PixelFeatures.empty();
		}
		int origW = source.getWidth();
		int origH = source.getHeight();
		// The aspect ratio comes from the original size, before any rounding introduced by
		// scaling.
		double aspectRatio = (double) origW / (double) origH;
		// scaleToRgb always returns a new TYPE_INT_RGB image, so getRGB yields packed RGB; images
		// already within 256 px are copied at the same size.
		BufferedImage img = scaleToRgb(source, ANALYSIS_MAX_DIM);
		int w = img.getWidth();
		int h = img.getHeight();
		int totalPixels = w * h;
		// Too thin to analyse: 2000x40 scales to 256x5 and returns empty features.
		if (w < 8 || h < 8) {
			return PixelFeatures.empty();
		}
		// Per-pixel masks shared by the row, column, border and skin passes below.
		double[] lum = new double[totalPixels];
		boolean[] lowSat = new boolean[totalPixels];
		boolean[] darkInk = new boolean[totalPixels];
		boolean[] paper = new boolean[totalPixels];
		boolean[] skin = new boolean[totalPixels];
		int paperCount = 0;
		int darkInkCount = 0;
		int colorfulCount = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int idx = y * w + x;
				int rgb = img.getRGB(x, y);
				int r = (rgb >> 16) & 0xff;
				int g = (rgb >> 8) & 0xff;
				int b = rgb & 0xff;
				int max = Math.max(r, Math.max(g, b));
				int min = Math.min(r, Math.min(g, b));
				// Luma uses the Rec. 601 weights.
				double luma = 0.299 * r + 0.587 * g + 0.114 * b;
				// Saturation is (max-min)/max as in HSV; pure black gives 0 so there is no
				// division by zero.
				double sat = (max == 0) ? 0.0 : (double) (max - min) / (double) max;
				double val = max / 255.0;
				lum[idx] = luma;
				lowSat[idx] = sat <= 0.35;
				if (sat >= 0.32 && val >= 0.2) {
					colorfulCount++;
				}
				// Bright, low-saturation pixels count as paper: (230,220,200) has luma about 220.7
				// and saturation 0.13, so it is paper.
				if (luma >= 170.0 && sat <= 0.30) {
					paper[idx] = true;
					paperCount++;
				}
				// Dark, low-saturation pixels count as ink; pixels with luma between 95 and 170
				// count as neither paper nor ink.
				if (luma <= 95.0 && sat <= 0.35) {
					darkInk[idx] = true;
					darkInkCount++;
				}
				// Classic YCbCr skin detection
				double cb = 128.0 - 0.168736 * r - 0.331264 * g + 0.5 * b;
				double cr = 128.0 + 0.5 * r - 0.418688 * g - 0.081312 * b;
				if (luma > 60.0 && cb >= 77.0 && cb <= 127.0 && cr >= 133.0 && cr <= 173.0
						&& r > g && r > b && (r - min) > 15) {
					skin[idx] = true;
				}
			}
		}
		double paperRatio = (double) paperCount / (double) totalPixels;
		double darkInkRatio = (double) darkInkCount / (double) totalPixels;
		double colorfulRatio = (double) colorfulCount / (double) totalPixels;
		// analysis region (margins) used by rule-line and text-row detection
		int xStart = Math.max(1, (int) Math.round(w * 0.08));
		int xEnd = Math.min(w - 1, (int) Math.round(w * 0.92));
		int yStart = Math.max(1, (int) Math.round(h * 0.06));
		int yEnd = Math.min(h - 1, (int) Math.round(h * 0.94));
		int spanW = Math.max(1, xEnd - xStart);
		int spanH = Math.max(1, yEnd - yStart);
		// Thirds are taken over the full height, not the margin region, so the top and bottom
		// thirds contain fewer analysed rows.
		int third1End = h / 3;
		int third2End = (2 * h) / 3;
		int[] thirdRowCounts = new int[3];
		int[] thirdTextRows = new int[3];
		int horizontalRuleLines = 0;
		// Starting at -10 guarantees the first solid row counts as a new line.
		int lastHorizLineY = -10;
		for (int y = yStart; y < yEnd; y++) {
			// transitions counts luma jumps of at least 28 between neighbouring low-saturation
			// pixels, which text produces many of and solid lines few of.
			int transitions = 0;
			int rowDark = 0;
			int rowPaper = 0;
			int rowOffset = y * w;
			for (int x = xStart; x < xEnd; x++) {
				int idx = rowOffset + x;
				if (darkInk[idx]) {
					rowDark++;
				}
				if (paper[idx]) {
					rowPaper++;
				}
				if (x > xStart && lowSat[idx] && lowSat[idx - 1]) {
					if (Math.abs(lum[idx] - lum[idx - 1]) >= 28.0) {
						transitions++;
					}
				}
			}
			double darkFrac = (double) rowDark / (double) spanW;
			double paperFrac = (double) rowPaper / (double) spanW;
			if (darkFrac >= 0.45 && transitions <= 6) {
				// Solid rows less than 3 px after the previous one are merged: rows 50, 51 and 52
				// count as one line, and row 55 starts a new one.
				if (y - lastHorizLineY >= 3) {
					horizontalRuleLines++;
				}
				lastHorizLineY = y;
			}
			int bucket = y < third1End ? 0 : (y < third2End ? 1 : 2);
			thirdRowCounts[bucket]++;
			// A text row needs at least 6 transitions, at most 70% ink and at least 25% paper; the
			// last clause rejects near-blank rows with under 2% ink and 90% or more paper.
			if (transitions >= 6 && darkFrac <= 0.70 && paperFrac >= 0.25
					&& (darkFrac >= 0.02 || paperFrac < 0.90)) {
				thirdTextRows[bucket]++;
			}
		}
		// Columns at least 45% dark count as vertical rules, with no transition test and the same
		// 3 px merging.
		int verticalRuleLines = 0;
		int lastVertLineX = -10;
		for (int x = xStart; x < xEnd; x++) {
			int colDark = 0;
			for (int y = yStart; y < yEnd; y++) {
				if (darkInk[y * w + x]) {
					colDark++;
				}
			}
			double colDarkFrac = (double) colDark / (double) spanH;
			if (colDarkFrac >= 0.45) {
				if (x - lastVertLineX >= 3) {
					verticalRuleLines++;
				}
				lastVertLineX = x;
			}
		}
		// Fraction of analysed rows in each third that look like text; Math.max(1, ...) avoids
		// division by zero when a third has no analysed rows.
		double upperTextRows = (double) thirdTextRows[0] / (double) Math.max(1, thirdRowCounts[0]);
		double middleTextRows = (double) thirdTextRows[1] / (double) Math.max(1, thirdRowCounts[1]);
		double lowerTextRows = (double) thirdTextRows[2] / (double) Math.max(1, thirdRowCounts[2]);
		double avgTextRows = (upperTextRows + middleTextRows + lowerTextRows) / 3.0;
		boolean hasMourningBorder = detectMourningBorder(w, h, darkInk, paper,
				colorfulRatio, middleTextRows, lowerTextRows);
		// A mostly grey page with real paper and some ink, which the card and register rules below
		// both require.
		boolean isLowColorDoc = colorfulRatio < 0.22 && paperRatio >= 0.30 && darkInkRatio >= 0.03;
		int totalRuleLines = horizontalRuleLines + verticalRuleLines;
		// Portrait-shaped card with text concentrated low: upper 0.10 and lower 0.25 passes, since
		// 0.25 > 0.14, provided fewer than 3 rule lines were found.
		boolean isCardWithLowerText = isLowColorDoc
				&& aspectRatio >= 0.45 && aspectRatio <= 0.85
				&& lowerTextRows >= 0.20
				&& lowerTextRows > upperTextRows * 1.4
				&& totalRuleLines < 3;
		// Two routes: a ruled tabular page with moderate text, or dense text in all three thirds;
		// a detected mourning border rules out both.
		boolean isRegisterLike = !hasMourningBorder && isLowColorDoc && darkInkRatio >= 0.035
				&& ((totalRuleLines >= 2 && paperRatio >= 0.45 && darkInkRatio <= 0.40 && avgTextRows >= 0.18)
						|| (paperRatio >= 0.52 && darkInkRatio <= 0.35
								&& upperTextRows >= 0.30 && middleTextRows >= 0.30 && lowerTextRows >= 0.30));
		// A page with enough paper and either rule lines or text is document-like; this alone
		// stops skin and primary-fallback profile decisions.
		boolean isDocumentLike = paperRatio >= 0.30
				&& (totalRuleLines >= 2 || avgTextRows >= 0.18 || lowerTextRows >= 0.22);
		// portrait skin cue: center-weighted YCbCr skin ratio, only for non-document images
		boolean hasPortraitSkin = false;
		// The skin check runs only for non-document, not paper-dominated images with near-square
		// aspect between 0.55 and 1.25.
		if (!isDocumentLike && paperRatio < 0.78 && aspectRatio >= 0.55 && aspectRatio <= 1.25) {
			int centerSkin = 0;
			int centerTotal = 0;
			int outerSkin = 0;
			int outerTotal = 0;
			// The centre box covers 22-78% of the width and 10-58% of the height, where a portrait
			// face would sit.
			int cxMin = (int) Math.round(w * 0.22);
			int cxMax = (int) Math.round(w * 0.78);
			int cyMin = (int) Math.round(h * 0.10);
			int cyMax = (int) Math.round(h * 0.58);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					boolean isSkin = skin[y * w + x];
					if (x >= cxMin && x <= cxMax && y >= cyMin && y <= cyMax) {
						centerTotal++;
						if (isSkin) {
							centerSkin++;
						}
					} else {
						outerTotal++;
						if (isSkin) {
							outerSkin++;
						}
					}
				}
			}
			double centerSkinRatio = (double) centerSkin / (double) Math.max(1, centerTotal);
			double outerSkinRatio = (double) outerSkin / (double) Math.max(1, outerTotal);
			// For example, centre 0.12 with outer 0.05 passes, since 0.12 >= 0.09; outer skin of
			// 20% or more, as in a beach photo, fails.
			if (centerSkinRatio >= 0.08 && outerSkinRatio < 0.20
					&& (outerSkinRatio == 0.0 || centerSkinRatio >= outerSkinRatio * 1.8)) {
				hasPortraitSkin = true;
			}
		}
		return new PixelFeatures(hasMourningBorder, isCardWithLowerText, isRegisterLike, isDocumentLike,
				hasPortraitSkin, aspectRatio, paperRatio);
	}

	/**
	 * Detects the characteristic black mourning border (Sterbebild) by looking at the
	 * outer edge bands of the scan. The second-highest dark-ink density per band
	 * (instead of the maximum) keeps a single dark row or column from counting as a border.
	 * A border requires either all four sides or at least three strong sides including
	 * both top and bottom, plus enough paper inside.
	 */
	private static boolean detectMourningBorder(int w, int h, boolean[] darkInk, boolean[] paper,
			double colorfulRatio, double middleTextRows, double lowerTextRows) {
		// Colourful images are rejected before any band scan.
		if (colorfulRatio >= 0.25) {
			return false;
		}
		// A card needs some text in the middle or lower third.
		if (lowerTextRows < 0.10 && middleTextRows < 0.10) {
			return false;
		}
		// Edge bands are probed only across the middle 60%, so dark corners or rounded scan edges
		// do not count.
		int xMidStart = (int) Math.round(w * 0.20);
		int xMidEnd = (int) Math.round(w * 0.80);
		int yMidStart = (int) Math.round(h * 0.20);
		int yMidEnd = (int) Math.round(h * 0.80);
		// Each band is 12% of the dimension, at least 3 px.
		int bandH = Math.max(3, (int) Math.round(h * 0.12));
		int bandW = Math.max(3, (int) Math.round(w * 0.12));
		double topEdge = secondHighestRowDarkDensity(w, darkInk, 0, bandH, xMidStart, xMidEnd);
		double bottomEdge = secondHighestRowDarkDensity(w, darkInk, Math.max(0, h - bandH), h, xMidStart, xMidEnd);
		double leftEdge = secondHighestColDarkDensity(w, darkInk, 0, bandW, yMidStart, yMidEnd);
		double rightEdge = secondHighestColDarkDensity(w, darkInk, Math.max(0, w - bandW), w, yMidStart, yMidEnd);
		// The inner 70% of each dimension must be at least 30% paper, which separates a framed
		// card from a dark photo.
		int innerPaper = 0;
		int innerTotal = 0;
		int ixStart = (int) Math.round(w * 0.15);
		int ixEnd = (int) Math.round(w * 0.85);
		int iyStart = (int) Math.round(h * 0.15);
		int iyEnd = (int) Math.round(h * 0.85);
		for (int y = iyStart; y < iyEnd; y++) {
			for (int x = ixStart; x < ixEnd; x++) {
				innerTotal++;
				if (paper[y * w + x]) {
					innerPaper++;
				}
			}
		}
		double innerPaperRatio = (double) innerPaper / (double) Math.max(1, innerTotal);
		if (innerPaperRatio < 0.30) {
			return false;
		}
		// For example, top 0.70, bottom 0.70, left 0.66 and right 0.40 fail allFourSides but give
		// three strong sides including top and bottom, so the result is true.
		boolean allFourSides = topEdge >= 0.55 && bottomEdge >= 0.55 && leftEdge >= 0.55 && rightEdge >= 0.55;
		int strongSides = (topEdge >= 0.65 ? 1 : 0) + (bottomEdge >= 0.65 ? 1 : 0)
				+ (leftEdge >= 0.65 ? 1 : 0) + (rightEdge >= 0.65 ? 1 : 0);
		return allFourSides || (strongSides >= 3 && topEdge >= 0.55 && bottomEdge >= 0.55);
	}

	/** Second-highest row-wise dark-ink density within a band of rows (noise-robust border probe). */
	private static double secondHighestRowDarkDensity(int w, boolean[] darkInk, int yFrom, int yTo, int xFrom, int xTo) {
		// Densities 0.9, 0.1, 0.1 return 0.1, so a single dark row is ignored; two rows at 0.8
		// return 0.8 because the >= test moves an equal maximum into second.
		double best = 0.0;
		double second = 0.0;
		int span = Math.max(1, xTo - xFrom);
		for (int y = yFrom; y < yTo; y++) {
			int dark = 0;
			int rowOffset = y * w;
			for (int x = xFrom; x < xTo; x++) {
				if (darkInk[rowOffset + x]) {
					dark++;
				}
			}
			double d = (double) dark / (double) span;
			if (d >= best) {
				second = best;
				best = d;
			} else if (d > second) {
				second = d;
			}
		}
		return second;
	}

	/** Second-highest column-wise dark-ink density within a band of columns (noise-robust border probe). */
	private static double secondHighestColDarkDensity(int w, boolean[] darkInk, int xFrom, int xTo, int yFrom, int yTo) {
		// Same as the row variant with the roles of x and y swapped; w is still the row stride.
		double best = 0.0;
		double second = 0.0;
		int span = Math.max(1, yTo - yFrom);
		for (int x = xFrom; x < xTo; x++) {
			int dark = 0;
			for (int y = yFrom; y < yTo; y++) {
				if (darkInk[y * w + x]) {
					dark++;
				}
			}
			double d = (double) dark / (double) span;
			if (d >= best) {
				second = best;
				best = d;
			} else if (d > second) {
				second = d;
			}
		}
		return second;
	}

	/* ========== Backend: local Ollama vision (model preferences) ================= */

	private String detectLocalOllamaVisionModel() {
		try {
			String host = System.getenv("OLLAMA_HOST");
			if (host == null || host.isBlank()) {
				host = DEFAULT_OLLAMA_HOST;
			}
			host = host.trim();
			if (!host.startsWith("http://") && !host.startsWith("https://")) {
				host = "http://" + host;
			}
			while (host.endsWith("/")) {
				host = host.substring(0, host.length() - 1);
			}
			this.ollamaBaseUrl = host;
			this.httpClient = java.net.http.HttpClient.newBuilder()
					.connectTimeout(java.time.Duration.ofMillis(500))
					.build();
			java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
					.uri(java.net.URI.create(host + "/api/tags"))
					.timeout(java.time.Duration.ofMillis(1500))
					.GET()
					.build();
			java.net.http.HttpResponse<String> resp = httpClient.send(req, java.net.http.HttpResponse.BodyHandlers.ofString());
			if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
				// explicit override via OLLAMA_MODEL wins
				String overrideModel = System.getenv("OLLAMA_MODEL");
				if (overrideModel != null && !overrideModel.isBlank()) {
					return overrideModel.trim();
				}
				com.fasterxml.jackson.databind.JsonNode root = JSON.readTree(resp.body());
				com.fasterxml.jackson.databind.JsonNode modelsNode = root.path("models");
				if (modelsNode.isArray()) {
					List<String> installedNames = new ArrayList<>();
					for (com.fasterxml.jackson.databind.JsonNode modelNode : modelsNode) {
						String name = modelNode.path("name").asText("");
						if (!name.isBlank()) {
							installedNames.add(name);
						}
					}
					// The preference list is the outer loop, so preference order decides, not the
					// order the server lists models in.
					for (String pref : OLLAMA_VISION_MODEL_PREFERENCES) {
						for (String installed : installedNames) {
							String lower = installed.toLowerCase(Locale.ROOT);
							if (lower.equals(pref) || lower.startsWith(pref + ":") || lower.contains(pref)) {
								return installed;
							}
						}
					}
				}
			}
		} catch (Exception ignored) {
			// Ollama is optional
		}
		return null;
	}

	private MediaContent classifyWithOllama(BufferedImage img, Medium m, BooleanSupplier cancelCheck) {
		try {
			if (isCancelled(cancelCheck)) {
				return null;
			}
			// Re-encodes as RGB without alpha at most 768 px per edge before JPEG encoding.
			BufferedImage scaled = scaleToRgb(img, OLLAMA_MAX_DIM);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// ImageIO.write returns false when no writer fits, which is treated as no answer.
			if (!ImageIO.write(scaled, "jpg", baos)) {
				return null;
			}
			String b64 = Base64.getEncoder().encodeToString(baos.toByteArray());
			StringBuilder hintBuilder = new StringBuilder();
			// The hint uses the stored path's file name and the notes, not the actual file path.
			appendFileName(hintBuilder, m.getPath());
			if (m.getNotes() != null && !m.getNotes().isBlank()) {
				hintBuilder.append(" | Notes: ").append(m.getNotes().trim());
			}
			String hint = hintBuilder.toString().trim();
			String prompt = "Classify this genealogical media image strictly into ONE category based primarily on what is visible in the image:\n"
					+ "- PROFILE: A portrait, headshot, passport photo, or clear single-person photo (including vintage B&W/sepia studio portraits).\n"
					+ "- DEATH_CARD: German/Bavarian funeral or memorial card ('Sterbebild' / 'Totenzettel' / 'Parte'), including folded booklets, cards with black mourning borders, religious motifs/crosses/prayers, or a small portrait combined with obituary text and '*' / '\u2020' dates.\n"
					+ "- PARISH_REGISTER: Scanned church book / parish register ('Matrikel' / 'Kirchenbuch' / Tauf-/Trauungs-/Sterberegister) or historical handwritten/tabular civil registry page or cropped excerpt.\n"
					+ "- OTHER: Multi-person family/wedding group photos, houses, landscapes, gravestones outdoors, typed modern letters, or unclear subjects.\n"
					+ (hint.isEmpty() ? "" : "Optional metadata hint: " + hint + "\n")
					+ "Reply ONLY with JSON {\"content\": \"PROFILE|DEATH_CARD|PARISH_REGISTER|OTHER\"}.";
			Map<String, Object> msg = Map.of("role", "user", "content", prompt, "images", List.of(b64));
			// A non-streaming chat request with JSON output and temperature 0; Map.of rejects null
			// values, which activeOllamaModel cannot be here.
			Map<String, Object> payload = Map.of(
					"model", activeOllamaModel,
					"messages", List.of(msg),
					"stream", false,
					"format", "json",
					"options", Map.of("temperature", 0));
			String body = JSON.writeValueAsString(payload);
			java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
					.uri(java.net.URI.create(ollamaBaseUrl + "/api/chat"))
					.timeout(java.time.Duration.ofSeconds(45))
					.header("Content-Type", "application/json")
					.POST(java.net.http.HttpRequest.BodyPublishers.ofString(body))
					.build();
			// The request is sent asynchronously and polled in slices of at most 150 ms, so
			// cancelCheck is honoured during the up to 45 s wait; the 46 s deadline lies just
			// beyond the request timeout.
			CompletableFuture<java.net.http.HttpResponse<String>> future =
					httpClient.sendAsync(req, java.net.http.HttpResponse.BodyHandlers.ofString());
			long deadlineNs = System.nanoTime() + TimeUnit.SECONDS.toNanos(46);
			java.net.http.HttpResponse<String> resp = null;
			while (resp == null) {
				if (isCancelled(cancelCheck)) {
					future.cancel(true);
					return null;
				}
				long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadlineNs - System.nanoTime());
				if (remainingMs <= 0) {
					future.cancel(true);
					return null;
				}
				try {
					resp = future.get(Math.min(150L, remainingMs), TimeUnit.MILLISECONDS);
				} catch (TimeoutException continuePolling) {
					// keep polling so cancellation/timeout stays responsive
				}
			}
			if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
				return null;
			}
			com.fasterxml.jackson.databind.JsonNode root = JSON.readTree(resp.body());
			// The chat reply is read from message.content, falling back to a top-level response
			// field.
			String content = root.path("message").path("content").asText("");
			if (content.isBlank()) {
				content = root.path("response").asText("");
			}
			return parseAiResponse(content);
		} catch (Exception ignored) {
			return null;
		}
	}

	/** Tolerant parser for model responses (strict JSON, mixed prose, or synonyms). */
	public static MediaContent parseAiResponse(String raw) {
		// For example, {"content": "PROFILE"} gives Profile, and the prose "looks like a portrait"
		// also gives Profile. Labels are tested in the order death card, register, profile, other,
		// and null (nothing recognised) differs from an explicit Other.
		if (raw == null || raw.isBlank()) {
			return null;
		}
		String candidate = raw.trim();
		try {
			com.fasterxml.jackson.databind.JsonNode node = JSON.readTree(candidate);
			if (node.isObject() && node.has("content")) {
				candidate = node.get("content").asText("");
			}
		} catch (Exception ignored) {
			// fall back to keyword matching on the raw response
		}
		String upper = candidate.toUpperCase(Locale.ROOT);
		if (upper.contains("DEATH_CARD") || upper.contains("DEATH CARD") || upper.contains("STERBEBILD")
				|| upper.contains("MEMORIAL")) {
			return MediaContent.DeathCard;
		}
		if (upper.contains("PARISH_REGISTER") || upper.contains("PARISH REGISTER")
				|| upper.contains("MATRIKEL") || upper.contains("KIRCHENBUCH")) {
			return MediaContent.ParishRegister;
		}
		if (upper.contains("PROFILE") || upper.contains("PROFIL") || upper.contains("PORTRAIT")) {
			return MediaContent.Profile;
		}
		if (upper.contains("OTHER") || upper.contains("SONSTIGES")) {
			return MediaContent.Other;
		}
		return null;
	}

	/* ========== Utilities =========================================================== */

	/** Scales {@code source} down so its longest edge is at most {@code maxDim}, as TYPE_INT_RGB. */
	private static BufferedImage scaleToRgb(BufferedImage source, int maxDim) {
		// Never upscales: 1000x3000 with maxDim 768 becomes 256x768, and smaller images keep their
		// size but are still copied.
		int origW = source.getWidth();
		int origH = source.getHeight();
		int targetW = origW;
		int targetH = origH;
		if (Math.max(origW, origH) > maxDim) {
			double scale = (double) maxDim / (double) Math.max(origW, origH);
			targetW = Math.max(1, (int) Math.round(origW * scale));
			targetH = Math.max(1, (int) Math.round(origH * scale));
		}
		BufferedImage scaled = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = scaled.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(source, 0, 0, targetW, targetH, null);
		g2.dispose();
		return scaled;
	}

	/**
	 * Reads an image with decoder subsampling so the longest decoded edge stays close to
	 * {@code maxDim} (avoids decoding full-resolution scans that are later scaled down anyway).
	 * Falls back to a full read when the subsampled read fails or yields no image.
	 *
	 * @return the decoded image or null when the file cannot be decoded
	 */
	public static BufferedImage readSubsampledImage(Path filePath, int maxDim) {
		// sampleSize doubles while both halved edges stay at least maxDim: 4000x3000 with 768
		// stops at 2 (1000x750 would fall below) and decodes 2000x1500.
		if (filePath == null || !Files.isRegularFile(filePath)) {
			return null;
		}
		File file = filePath.toFile();
		BufferedImage img = null;
		if (maxDim > 0) {
			try (javax.imageio.stream.ImageInputStream iis = ImageIO.createImageInputStream(file)) {
				if (iis != null) {
					Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
					if (readers.hasNext()) {
						ImageReader reader = readers.next();
						try {
							// The stream is read forward only and metadata is ignored, which keeps
							// the subsampled read light.
							reader.setInput(iis, true, true);
							int origW = reader.getWidth(0);
							int origH = reader.getHeight(0);
							int sampleSize = 1;
							while ((origW / (sampleSize * 2)) >= maxDim && (origH / (sampleSize * 2)) >= maxDim) {
								sampleSize *= 2;
							}
							ImageReadParam param = reader.getDefaultReadParam();
							if (sampleSize > 1) {
								param.setSourceSubsampling(sampleSize, sampleSize, 0, 0);
							}
							img = reader.read(0, param);
						} finally {
							// The reader is disposed whether the read succeeded or threw.
							reader.dispose();
						}
					}
				}
			} catch (Throwable ignored) {
				// fall through to the full-resolution read below
				img = null;
			}
		}
		// Also the only path when maxDim is 0 or less; ImageIO.read returns null when no reader
		// handles the file, which the caller treats as a decode failure.
		if (img == null) {
			try {
				img = ImageIO.read(file);
			} catch (IOException ex) {
				return null;
			}
		}
		return img;
	}
}
