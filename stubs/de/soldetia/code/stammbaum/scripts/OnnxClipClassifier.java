/*
 * Plain stand-in for the ONNX CLIP classifier. Its ONNX models cannot be had on this machine
 * (nothing is downloaded) and no ONNX runtime is served here, so this class is never available:
 * prepare() returns false, no reference is loaded and no embedding is made. MediaContentClassifier
 * then decides by its own metadata and pixel rules.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.Medium;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

public class OnnxClipClassifier {

	/** Outcome of a CLIP classification. */
	public record ClipDecision(MediaContent content, boolean usedFewShot, boolean profilePreferred) {}

	private final Path modelsDir;
	private final boolean allowDownload;
	private final int threads;

	public OnnxClipClassifier(Path modelsDir, boolean allowDownload, int threads) {
		this.modelsDir = modelsDir;
		this.allowDownload = allowDownload;
		this.threads = Math.max(1, threads);
	}

	/** No model can be had and no runtime runs one: always false, nothing is downloaded. */
	public boolean prepare(BiConsumer<Integer, String> progressReporter, BooleanSupplier cancelCheck) {
		return false;
	}

	/** @return the number of reference embeddings loaded: none without a model */
	public int loadDatabaseReferences(List<Medium> classifiedMedia, BiConsumer<Integer, String> progressReporter,
			BooleanSupplier cancelCheck) {
		return 0;
	}

	public boolean isAvailable() {
		return false;
	}

	/** @return null: no embedding without a model */
	public float[] embedImageCached(Path filePath, BufferedImage img) {
		return null;
	}

	/** Without a model nothing is recognised. */
	public ClipDecision classifyEmbedding(float[] embedding, OnnxFaceDetector.FaceAnalysis faces,
			MediaContentClassifier.PixelFeatures pixelFeatures) {
		return new ClipDecision(MediaContent.Other, false, false);
	}

	public void flushCache() {
		// no cache without embeddings
	}

	public void close() {
		// nothing was loaded
	}

	@Override
	public String toString() {
		return "OnnxClipClassifier[unavailable, modelsDir=" + modelsDir + ", download=" + allowDownload
				+ ", threads=" + threads + "]";
	}
}
