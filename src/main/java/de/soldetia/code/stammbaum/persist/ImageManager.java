/*
 * Loads image files as size-limited icons, caches them, and renders Swing panels to PNG files.
 * loadIconAsync checks the cache first. Concurrent requests for one path are merged into a single
 * background load through pendingCallbacks, and results are delivered on the Swing event thread.
 * getActualPath finds where a stored media path really lives on disk. The three maps and cacheSize
 * are only touched while holding the imageCache monitor. The per-path counters in pathVersions let
 * evictions and stale-file checks discard loads that are already running.
 */
package de.soldetia.code.stammbaum.persist;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaType;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.comp.StretchIcon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ImageManager {

	/**
	 * Result of one background load, carrying the file length and modification time read just
	 * before decoding, so the cache entry built from it can later notice that the file changed.
	 */
	private static record LoadedIcon(ImageIcon icon, String resolvedPath, long size, long lastModifiedMillis) {}

	/**
	 * Stays null if reading the bundled resource throws IOException, because the static
	 * initializer only prints the stack trace.
	 */
	public static Icon dummyIcon;
	/**
	 * Used only to turn byte counts into whole megabytes for printMemoryStatistics.
	 */
	private static final long MB = 1024 * 1024; //2^20

	/**
	 * Bounds both width and height, so a loaded icon always fits in 400 by 400 with its aspect
	 * ratio kept.
	 */
	private static final int MAX_ICON_DIMENSION = 400;
	private static final long DEFAULT_CACHE_STAT_INTERVAL_MS = 2000;
	/**
	 * Volatile because the test setters write it without taking the imageCache lock.
	 */
	private static volatile long cacheStatIntervalMs = DEFAULT_CACHE_STAT_INTERVAL_MS;

	/**
	 * Only lastCheckedMillis changes after construction; it is updated under the imageCache lock
	 * when a disk check confirms the file is unchanged.
	 */
	private static final class CachedIcon {
		final ImageIcon icon;
		final String resolvedPath;
		final long size;
		final long lastModifiedMillis;
		long lastCheckedMillis;

		CachedIcon(ImageIcon icon, String resolvedPath, long size, long lastModifiedMillis, long lastCheckedMillis) {
			this.icon = icon;
			this.resolvedPath = resolvedPath;
			this.size = size;
			this.lastModifiedMillis = lastModifiedMillis;
			this.lastCheckedMillis = lastCheckedMillis;
		}
	}

	/**
	 * Zero-sized icon that paints nothing and prints as an empty string.
	 */
	public static final ImageIcon emptyIcon = new ImageIcon() {
		private static final long serialVersionUID = 1L;

		@Override public synchronized void paintIcon(Component c, Graphics g, int x, int y) {}
		@Override public int getIconWidth()  { return 0; }
		@Override public int getIconHeight() { return 0; }
		@Override public String toString()   { return ""; }
	};
	//key: media path, value: icon
	private static final Map<String, CachedIcon> imageCache = new LinkedHashMap<>(64, 0.75f, true);
	/**
	 * A key is present exactly while one background task owns the load for that path; later
	 * requesters append to its list instead of starting another load.
	 */
	private static final Map<String, List<Consumer<Icon>>> pendingCallbacks = new HashMap<>();
	/**
	 * Bumped on every eviction or stale detection. Example: a load starts at version 0,
	 * evictCachedIcon raises it to 1, so at completion 1 differs from 0 and the result is neither
	 * cached nor delivered.
	 */
	private static final Map<String, Long> pathVersions = new HashMap<>();
	/**
	 * Estimated bytes of all cached icons as computed by getImageSize, clamped at zero when
	 * entries are removed.
	 */
	private static long cacheSize = 0;

	static {
		try {
			URL url = ClassLoader.getSystemClassLoader().getResource("dummy_picture.png");
			BufferedImage bufferedImage = ImageIO.read(url);
			dummyIcon = new StretchIcon(bufferedImage);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Negative values become 0, which makes every cache lookup re-check the file on disk.
	 */
	public static void setCacheStatIntervalMsForTest(long intervalMs) {
		cacheStatIntervalMs = Math.max(0L, intervalMs);
	}

	public static void resetCacheStatIntervalMsForTest() {
		cacheStatIntervalMs = DEFAULT_CACHE_STAT_INTERVAL_MS;
	}

	/**
	 * Caller must hold the imageCache lock. Inside the stat interval the entry is returned without
	 * disk access. After that, the current length and modification time are compared with the
	 * recorded ones. On a mismatch or a missing file, the entry is dropped, its bytes are
	 * subtracted, and the version is bumped.
	 */
	private static ImageIcon getFreshCachedIconLocked(String path) {
		CachedIcon entry = imageCache.get(path);
		if (entry == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		// With the default 2000 ms, an entry checked at t=10000 is trusted until t=11999; at
		// t=12000 the file is examined again.
		if ((now - entry.lastCheckedMillis) < cacheStatIntervalMs) {
			return entry.icon;
		}

		File f = new File(entry.resolvedPath);
		if (f.isFile() && f.length() == entry.size && f.lastModified() == entry.lastModifiedMillis) {
			entry.lastCheckedMillis = now;
			return entry.icon;
		}

		imageCache.remove(path);
		cacheSize = Math.max(0, cacheSize - getImageSize(entry.icon));
		pathVersions.merge(path, 1L, Long::sum);
		return null;
	}

	/**
	 * Can itself evict a stale entry, since it runs the same freshness check as the async path.
	 */
	public static ImageIcon getCachedIcon(String path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		synchronized (imageCache) {
			return getFreshCachedIconLocked(path);
		}
	}

	/**
	 * Removes a cached icon for the given path (if present) and invalidates any
	 * pending async loads started before this eviction.
	 */
	public static void evictCachedIcon(String path) {
		if (path == null || path.isEmpty()) {
			return;
		}
		synchronized (imageCache) {
			CachedIcon removed = imageCache.remove(path);
			if (removed != null) {
				cacheSize = Math.max(0, cacheSize - getImageSize(removed.icon));
			}
			// Bump the version so in-flight background loads don't repopulate stale content.
			pathVersions.merge(path, 1L, Long::sum);
			// Drop any callbacks bound to the now-invalid path; callers must re-initiate the load if needed.
			pendingCallbacks.remove(path);
		}
	}

	/**
	 * A null or empty path calls onSuccess synchronously on the caller's thread; every other
	 * result, including null for a failed load, arrives through invokeLater.
	 */
	public static void loadIconAsync(String path, Consumer<Icon> onSuccess) {
		if (path == null || path.isEmpty()) {
			onSuccess.accept(null);
			return;
		}

		final long loadVersion;
		final List<Consumer<Icon>> myCallbacks;

		synchronized (imageCache) {
			// Check if an image is already in the cache
			ImageIcon cached = getFreshCachedIconLocked(path);
			if (cached != null) {
				SwingUtilities.invokeLater(() -> onSuccess.accept(cached));
				return;
			}

			// Check if another loading process for the same image is already running
			List<Consumer<Icon>> callbacks = pendingCallbacks.get(path);
			if (callbacks !=  null) {
				// Add callback to the existing list and skip loading in background
				callbacks.add(onSuccess);
				return; // File is already loading, no need for a new thread
			}

			// No existing loading process. So create a new one and add
			// the callback to a new list (this instance's list).
			loadVersion = pathVersions.getOrDefault(path, 0L);
			myCallbacks = new ArrayList<>();
			myCallbacks.add(onSuccess);
			pendingCallbacks.put(path, myCallbacks);
		}

		// Load image
		CompletableFuture.supplyAsync(() -> {
			try {
				String actualPath = ImageManager.getActualPath(path);
				File file = new File(actualPath);

				if (!file.exists() || !file.isFile()) return null;

				long size = file.length();
				long lastModified = file.lastModified();
				BufferedImage image = loadScaledImage(file, MAX_ICON_DIMENSION, MAX_ICON_DIMENSION);
				if (image == null) return null;
				// The resolved path is stored so freshness checks examine the file actually read,
				// which can differ from the key after getActualPath's fallbacks.
				return new LoadedIcon(new StretchIcon(image, path), file.getPath(), size, lastModified);
			} catch (Exception ex) {
				return null;
			}
		}).thenAccept(loaded -> {
			// Get the result background image and save it to cache
			ImageIcon icon = loaded != null ? loaded.icon() : null;

			List<Consumer<Icon>> callbacksToRun = null;
			synchronized (imageCache) {
				boolean current = pathVersions.getOrDefault(path, 0L).longValue() == loadVersion;

				// Insert the image into imageCache if it isn't there yet
				if (current && loaded != null && !imageCache.containsKey(path)) {
					imageCache.put(path, new CachedIcon(loaded.icon(), loaded.resolvedPath(), loaded.size(), loaded.lastModifiedMillis(), System.currentTimeMillis()));
					cacheSize += ImageManager.getImageSize(loaded.icon());
					checkAndCleanCache();
				}

				// Clear pendingCallbackList list (if no other thread has already cleared it)
				if (pendingCallbacks.get(path) == myCallbacks) {
					pendingCallbacks.remove(path);
				}

				// Run callbacks on Swing event dispatch thread
				if (current) {
					callbacksToRun = new ArrayList<>(myCallbacks);
				}
			}
			if (callbacksToRun != null) {
				List<Consumer<Icon>> finalCallbacks = callbacksToRun;
				SwingUtilities.invokeLater(() -> {
					for (Consumer<Icon> cb : finalCallbacks) {
						cb.accept(icon);
					}
				});
			}
		}); // No exception gets thrown, no need for exceptionally()
	}

	/**
	 * Tries a reader with power-of-two subsampling first; any failure there, or no reader, falls
	 * back to a full-size ImageIO.read before the final scaling.
	 */
	private static BufferedImage loadScaledImage(File file, int maxW, int maxH) throws IOException {
		BufferedImage img = null;

		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			if (iis != null) {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
				if (readers.hasNext()) {
					ImageReader reader = readers.next();
					try {
						reader.setInput(iis, true, true);

						int origW = reader.getWidth(0);
						int origH = reader.getHeight(0);

						// Compute subsampling factor (power of two) to keep memory/CPU low
						int sampleSize = 1;
						// Example for a 3000x2000 image with 400 limits: factor 2 gives 1500x1000,
						// factor 4 gives 750x500, factor 8 would give 375, so the image is read at
						// factor 4 as 750x500.
						while ((origW / (sampleSize * 2)) >= maxW && (origH / (sampleSize * 2)) >= maxH) {
							sampleSize *= 2;
						}

						ImageReadParam param = reader.getDefaultReadParam();
						if (sampleSize > 1) {
							param.setSourceSubsampling(sampleSize, sampleSize, 0, 0);
						}
						img = reader.read(0, param);
					} finally {
						reader.dispose();
					}
				}
			}
		} catch (Throwable ignored) {
			// Fall back to generic reader below
			img = null;
		}

		if (img == null) {
			img = ImageIO.read(file);
		}
		if (img == null) {
			return null;
		}

		int w = img.getWidth();
		int h = img.getHeight();

		// Images already inside the bounds are returned as read and never enlarged.
		if (w <= maxW && h <= maxH) {
			return img;
		}

		// Continuing the example: min(400/750, 400/500) = 0.533, giving 400x267.
		double scale = Math.min((double) maxW / w, (double) maxH / h);
		int scaledW = Math.max(1, (int) Math.round(w * scale));
		int scaledH = Math.max(1, (int) Math.round(h * scale));

		// An alpha-capable target keeps transparency from sources that have it.
		int type = img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage scaled = new BufferedImage(scaledW, scaledH, type);
		Graphics2D g2 = scaled.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.drawImage(img, 0, 0, scaledW, scaledH, null);
		g2.dispose();
		return scaled;
	}

	/**
	 * Order of lookup: the path as given if it exists, then relative to the active database file's
	 * folder, then the bare file name in each effective media folder in turn; otherwise the input
	 * is returned unchanged.
	 */
	public static String getActualPath(String path) {
		if (path == null || path.isEmpty()) return path;
		Path originalPath;
		try {
			originalPath = Paths.get(path);
		} catch (InvalidPathException ex) {
			return path; // Unparseable paths pass through; downstream code will still see the original string.
		}
		if (Files.exists(originalPath)) return path;

		Path dbRelative = resolveRelativeToActiveDatabase(originalPath);
		if (dbRelative != null) return dbRelative.toString();

		// Only the last name element is searched for in the media folders, so subfolders in the
		// stored path are ignored there.
		Path fileNamePath = originalPath.getFileName();
		if (fileNamePath == null) return path;
		String filename = fileNamePath.toString();
		for (String folder : DbManager.getEffectiveMediaFolders()) {
			try {
				Path candidate = Paths.get(folder, filename);
				if (Files.exists(candidate)) {
					return candidate.toString();
				}
			} catch (InvalidPathException ignored) {
				// Misconfigured media folder path — skip and try the next folder.
			}
		}
		return path;
	}

	/**
	 * Example: "img/a.jpg" with the database file at /data/tree.db yields /data/img/a.jpg if that
	 * exists. Absolute paths, a missing database name or a nonexistent candidate give null.
	 */
	public static Path resolveRelativeToActiveDatabase(Path originalPath) {
		if (originalPath == null || originalPath.isAbsolute()) return null;

		String dbFile = DbManager.getFileName();
		if (dbFile == null || dbFile.isEmpty()) return null;

		try {
			Path dbParent = Paths.get(dbFile).toAbsolutePath().normalize().getParent();
			if (dbParent == null) return null;

			Path candidate = dbParent.resolve(originalPath).normalize();
			if (!Files.exists(candidate)) return null;
			return candidate;
		} catch (InvalidPathException ignored) {
			return null;
		}
	}

	/**
	 * Only trims the cache against the current configured limit; useful after that limit changes.
	 */
	public static void updateCacheSize() {
		synchronized(imageCache) {
			checkAndCleanCache();
		}
	}

	public static void printMemoryStatistics() {
		// Output happens only when the license type is at most 'B'; cache usage is printed in
		// whole megabytes.
		if (LicenseHandler.getType() > 'B') return;
		Runtime runtime = Runtime.getRuntime();
		System.out.println("MaxMemory: " + runtime.maxMemory()/MB
				+ ", TotalMemory: " + runtime.totalMemory()/MB
				+ ", FreeMemory: " + runtime.freeMemory()/MB
				+ ", MaxImageCache: " + App.config.getImageCacheSize()
				+ ", ImageCache: " + cacheSize/MB
				);
	}

	/**
	 * The lock is reentrant, so callers may already hold it. A limit of zero or less empties the
	 * cache entirely. Trimming starts above 110% of the limit and stops at 90%: with 100 MB it
	 * triggers above 110 MB and removes entries until at most 90 MB remain.
	 */
	private static void checkAndCleanCache() {
		synchronized(imageCache) {
			long maxCacheSize = App.config.getImageCacheSizeInBytes();

			if (maxCacheSize <= 0) {
				imageCache.clear();
				cacheSize = 0;
				return;
			}

			if (cacheSize > maxCacheSize * 1.1) {
				long targetSize = (long) (maxCacheSize * 0.9);

				// imageCache is access-ordered, so iteration starts at the least recently used
				// entries and those are evicted first.
				Iterator<Map.Entry<String,CachedIcon>> it = imageCache.entrySet().iterator();

				while (it.hasNext() && cacheSize > targetSize) {
					Map.Entry<String, CachedIcon> entry = it.next();
					cacheSize -= getImageSize(entry.getValue().icon);
					it.remove();
				}
			}
		}
	}

	private static long getImageSize(ImageIcon icon) {
		BufferedImage image = (BufferedImage) icon.getImage();
		return getImageSize(image);
	}

	/**
	 * Estimate is element count times element width, not file size. Example: a 400x267
	 * TYPE_INT_ARGB image has 106800 ints, so 427200 bytes; unlisted data types count as 4 bytes.
	 */
	private static long getImageSize(BufferedImage img) {
		if (img == null) return 0;

		DataBuffer dataBuffer = img.getRaster().getDataBuffer();

		long totalElements = dataBuffer.getSize();

		long dataTypeSize;

		switch (dataBuffer.getDataType()) {
			case DataBuffer.TYPE_BYTE:
				dataTypeSize = 1;
				break;
			case DataBuffer.TYPE_USHORT:
			case DataBuffer.TYPE_SHORT:
				dataTypeSize = 2;
				break;
			case DataBuffer.TYPE_INT:
				dataTypeSize = 4;
				break;
			default:
				dataTypeSize = 4;
				break;
		}
		return totalElements * dataTypeSize;
	}

	/**
	 * Returns the path of the profile image with the lowest position for this person; ties keep
	 * the first found, and null means data not loaded, unknown person, or no profile image.
	 */
	public static String getPersonIconPath(int personId) {
		if (App.persons == null || App.media == null) return null;
		Person person = App.persons.getById(personId);
		if (person == null) return null;

		String bestPath = null;
		int minPos = Integer.MAX_VALUE;

		for (Medium m : App.media) {
			if (m.getCategoryId() == personId && m.getType() == MediaType.Image && m.getContent() == MediaContent.Profile) {
				int pos = m.getPosition();
				if (pos < minPos) {
					minPos = pos;
					bestPath = m.getPath();
					if (minPos == 1) break; // In diesem Fall ist bestPath schon unser Endergebnis, also brauchen wir nicht länger zu suchen
				}
			}
		}
		return bestPath;
	}

	/**
	 * The panel keeps the preferred size (at least 1x1) after the call. Layout is forced so a
	 * panel that was never shown still paints correctly, and ARGB leaves unpainted areas
	 * transparent in the PNG.
	 */
	public static void savePanel(JPanel panel, File file) throws IOException {
		// Get the preferred size space
		Dimension pref = panel.getPreferredSize();
		int w = Math.max(1, pref.width);
		int h = Math.max(1, pref.height);

		// Only change size if it has to
		if (panel.getWidth() != w || panel.getHeight() != h) {
			panel.setSize(w, h);
		}

		// Recursively layout all visible child containers
		layoutRecursively(panel);

		// Create picture and graphics
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();

		// Paint
		panel.paint(g);
		g.dispose();

		ImageIO.write(bi, "png", file);
	}

	/**
	 * Hidden child containers are not descended into, so their layout stays as it was.
	 */
	private static void layoutRecursively(Container container) {
		container.doLayout();
		for (Component child : container.getComponents()) {
			if (child.isVisible() && child instanceof Container sub) {
				layoutRecursively(sub);
			}
		}
	}

}
