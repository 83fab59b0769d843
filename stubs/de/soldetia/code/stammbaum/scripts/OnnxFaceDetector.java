/*
 * Plain stand-in for the ONNX face detector. Its ONNX model cannot be had on this machine and no
 * ONNX runtime is served here, so this class never detects anything: prepare() fails,
 * isAvailable() is false and detect() returns an empty analysis. MediaContentClassifier then
 * decides by its own metadata and pixel rules.
 */
package de.soldetia.code.stammbaum.scripts;

import java.awt.image.BufferedImage;

public class OnnxFaceDetector {

	/** Result of a face detection; the stand-in only ever yields {@link #empty()}. */
	public record FaceAnalysis(int faceCount, boolean isGroupPhoto, boolean hasSmallInsetFace,
			boolean hasLargePortraitFace, boolean hasSingleClearFace) {

		public static FaceAnalysis empty() {
			return new FaceAnalysis(0, false, false, false, false);
		}
	}

	private final int threads;

	public OnnxFaceDetector(int threads) {
		this.threads = Math.max(1, threads);
	}

	/** No model and no runtime: nothing can be loaded. */
	public boolean prepare() {
		return false;
	}

	public boolean isAvailable() {
		return false;
	}

	public FaceAnalysis detect(BufferedImage img) {
		return FaceAnalysis.empty();
	}

	public void close() {
		// nothing was loaded
	}

	@Override
	public String toString() {
		return "OnnxFaceDetector[unavailable, threads=" + threads + "]";
	}
}
