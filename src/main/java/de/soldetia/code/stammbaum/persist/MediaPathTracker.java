package de.soldetia.code.stammbaum.persist;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Maintains the SHA-256 fingerprint store for media files referenced by the
 * current database.
 *
 * <p>Indexing runs on a single daemon worker thread.  A volatile
 * {@code activeSessionId} gates every queued task: starting or stopping
 * the tracker bumps the counter, and stale queued tasks for the previous
 * session self-cancel.
 */
public class MediaPathTracker {
	private static volatile MediaPathTracker instance;

	private final MediaFingerprintStore store;
	private final ExecutorService worker;

	/**
	 * Immutable snapshot of the inputs needed to index media for a session.
	 * Captured on the caller thread so the worker does not have to read
	 * {@code App.media} itself.
	 */
	private record SessionSnapshot(long sessionId, List<MediumSnapshot> media, List<String> defaultFolders) {}

	private record MediumSnapshot(String storedPath, String actualPath, boolean unpersisted) {}

	/**
	 * Each start or stop increments the counter. Tasks compare the id they captured with
	 * activeSessionId, and 0 means no session.
	 */
	private final AtomicLong sessionCounter = new AtomicLong(0L);
	private volatile long activeSessionId = 0L;

	private MediaPathTracker() {
		this(new MediaFingerprintStore());
	}

	private MediaPathTracker(final MediaFingerprintStore store) {
		this.store = store;
		this.worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "stammbaum-media-tracker");
			t.setDaemon(true);
			// Lowers the thread priority so hashing competes less with the UI thread.
			if (t.getPriority() > Thread.MIN_PRIORITY) {
				t.setPriority(Thread.NORM_PRIORITY - 1);
			}
			return t;
		});
	}

	public static MediaPathTracker getInstance() {
		MediaPathTracker current = instance;
		if (current == null) {
			synchronized (MediaPathTracker.class) {
				current = instance;
				if (current == null) {
					current = new MediaPathTracker();
					instance = current;
				}
			}
		}
		return current;
	}

	/** Returns the underlying fingerprint store. */
	public MediaFingerprintStore getFingerprintStore() {
		return store;
	}

	/**
	 * Snapshot the database inputs on the caller thread, prime the fingerprint
	 * index for the database on a background task.
	 */
	public void startForCurrentDatabase() {
		if (!DbManager.isConnected() || worker.isShutdown()) {
			return;
		}
		// Invalidates tasks still queued from the previous session before the new id is published.
		// No flush here, because the new session's indexing saves at its end.
		stopInternal(/* flush */ false);
		final long sid = sessionCounter.incrementAndGet();
		activeSessionId = sid;
		final SessionSnapshot snap = captureSnapshot(sid);
		try {
			worker.execute(() -> indexSessionSnapshot(snap));
		} catch (final RejectedExecutionException ignored) {
			// Worker shutting down.
		}
	}

	/** Stops any running indexing and flushes pending fingerprint changes. */
	public void stop() {
		stopInternal(/* flush */ true);
	}

	public void shutdown() {
		stopInternal(/* flush */ false);
		if (worker.isShutdown()) {
			return;
		}
		try {
			// The flush runs on the worker itself, after any task already queued and never at the
			// same time as indexing. The wait is capped at 2 s, and shutdownNow interrupts
			// whatever remains.
			final Future<?> flush = worker.submit(store::saveIfDirty);
			flush.get(2000L, TimeUnit.MILLISECONDS);
		} catch (final InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch (final ExecutionException | TimeoutException | RejectedExecutionException ignored) {
			// Shutdown must not hang the application.
		} finally {
			worker.shutdownNow();
		}
	}

	/**
	 * Re-primes the index when settings change (e.g. the default media folder
	 * list).  No-op when no session is active.
	 */
	public void onConfigUpdated() {
		// Keeps the current session id instead of starting a new one, so a re-index already
		// running is not cancelled; both runs go through the synchronized store.
		final long sid = activeSessionId;
		if (!DbManager.isConnected() || sid == 0L || worker.isShutdown()) {
			return;
		}
		final SessionSnapshot snap = captureSnapshot(sid);
		try {
			worker.execute(() -> indexSessionSnapshot(snap));
		} catch (final RejectedExecutionException ignored) {
			// ignore
		}
	}

	/**
	 * Queues fingerprinting of a just-saved medium on the worker thread.
	 */
	public void onMediumSaved(final String rawPath) {
		final long sid = activeSessionId;
		if (sid == 0L || rawPath == null || rawPath.isBlank() || worker.isShutdown()) {
			return;
		}
		final List<String> defaultFolders = copyDefaultFolders();
		try {
			worker.execute(() -> indexSavedMedium(sid, rawPath, defaultFolders));
		} catch (final RejectedExecutionException ignored) {
			// ignore
		}
	}

	public void refreshWatches() {
		// Intentionally a no-op.
	}

	// === Internal ===

	private void stopInternal(final boolean flushStore) {
		// Incremented even though the result is unused, so the next start gets an id that no
		// queued task holds.
		sessionCounter.incrementAndGet();
		activeSessionId = 0L;
		if (flushStore && !worker.isShutdown()) {
			try {
				worker.execute(store::saveIfDirty);
			} catch (final RejectedExecutionException ignored) {
				// ignore
			}
		}
	}

	private List<String> copyDefaultFolders() {
		return new ArrayList<>(DbManager.getEffectiveMediaFolders());
	}

	/**
	 * Must run on the caller thread. The worker only ever sees these copies, never the live media
	 * list or the frame.
	 */
	private SessionSnapshot captureSnapshot(final long sid) {
		final List<String> folders = copyDefaultFolders();
		final List<MediumSnapshot> mediaList = new ArrayList<>();
		if (App.media != null) {
			final StammbaumFrame frame = StammbaumFrame.getInstance();
			for (final Medium m : App.media) {
				if (m == null) {
					continue;
				}
				final boolean unpersisted = frame != null && frame.isMediumPathUnpersisted(m);
				mediaList.add(new MediumSnapshot(m.getPath(), m.getActualPath(), unpersisted));
			}
		}
		return new SessionSnapshot(sid, mediaList, folders);
	}

	private void indexSessionSnapshot(final SessionSnapshot snap) {
		if (snap == null || snap.sessionId != activeSessionId) {
			return;
		}
		store.loadIfNeeded();
		for (final MediumSnapshot ms : snap.media) {
			// Checked before each medium, so a stop or a restart cancels a long indexing run
			// between files.
			if (snap.sessionId != activeSessionId) {
				return;
			}
			if (ms.unpersisted || ms.storedPath == null || ms.storedPath.isBlank()) {
				continue;
			}
			final Path targetFile = resolveExistingForSnapshot(ms, snap.defaultFolders);
			if (targetFile == null) {
				continue;
			}
			try {
				// Hashes are keyed by the real path, so symlinks or different spellings of one
				// file share one entry. The stored path is added as an alias to that entry.
				final Path real = toRealPathOrNull(targetFile);
				final Path canonicalTarget = real != null ? real : targetFile;
				final MediaFingerprintStore.Entry entry = store.getOrCompute(canonicalTarget);
				if (entry != null) {
					store.putAlias(ms.storedPath, entry);
				}
			} catch (final IOException ignored) {
				// Unreadable file: skip silently.
			}
		}
		// A cancelled run does not save. Its changes stay dirty and are written by the next save.
		if (snap.sessionId == activeSessionId) {
			store.saveIfDirty();
		}
	}

	/**
	 * Snapshot-based variant of {@link #resolveExistingRegularFile}.  Does NOT
	 * read {@code App.config} or {@code App.media} – all inputs come from the
	 * pre-captured snapshot.
	 */
	private static Path resolveExistingForSnapshot(final MediumSnapshot ms, final List<String> defaultFolders) {
		// Lookup order: stored path, then actual path, then the stored path relative to the
		// database, then the file name in each default folder.
		final Path stored = parsePathOrNull(ms.storedPath);
		if (stored != null && Files.isRegularFile(stored)) {
			return stored;
		}
		final Path actual = parsePathOrNull(ms.actualPath);
		if (actual != null && Files.isRegularFile(actual)) {
			return actual;
		}
		return resolveExistingRegularFile(ms.storedPath, defaultFolders);
	}

	private void indexSavedMedium(final long sid, final String rawPath, final List<String> defaultFolders) {
		if (sid != activeSessionId) {
			return;
		}
		store.loadIfNeeded();
		final Path targetFile = resolveExistingRegularFile(rawPath, defaultFolders);
		if (targetFile == null) {
			return;
		}
		try {
			final Path real = toRealPathOrNull(targetFile);
			final Path canonicalTarget = real != null ? real : targetFile;
			final MediaFingerprintStore.Entry entry = store.getOrCompute(canonicalTarget);
			if (entry != null) {
				store.putAlias(rawPath, entry);
			}
		} catch (final IOException ex) {
			System.err.println("Konnte Fingerabdruck für Medium nicht berechnen: " + targetFile);
		}
		store.saveIfDirty();
	}

	/**
	 * Resolves {@code rawPath} to an existing regular file (path resolution
	 * only – hash fingerprinting is separate).
	 */
	private static Path resolveExistingRegularFile(final String rawPath, final List<String> defaultFolders) {
		final Path original = parsePathOrNull(rawPath);
		if (original == null) {
			return null;
		}
		if (Files.isRegularFile(original)) {
			return original;
		}
		// A relative or moved path is tried against the active database location before falling
		// back to a search by file name.
		final Path dbRelative = ImageManager.resolveRelativeToActiveDatabase(original);
		if (dbRelative != null && Files.isRegularFile(dbRelative)) {
			return dbRelative;
		}
		final Path fileNamePath = original.getFileName();
		if (fileNamePath == null || defaultFolders == null) {
			return null;
		}
		final String fileName = fileNamePath.toString();
		// The first folder that holds a file with the same name wins. The contents are not
		// compared here.
		for (final String folder : defaultFolders) {
			try {
				final Path candidate = Paths.get(folder, fileName);
				if (Files.isRegularFile(candidate)) {
					return candidate;
				}
			} catch (final InvalidPathException ignored) {
				// try next folder
			}
		}
		return null;
	}

	private static Path parsePathOrNull(final String rawPath) {
		if (rawPath == null || rawPath.isBlank()) {
			return null;
		}
		try {
			return Paths.get(rawPath);
		} catch (final InvalidPathException ex) {
			return null;
		}
	}

	private static Path toRealPathOrNull(final Path path) {
		try {
			return path.toRealPath();
		} catch (final IOException ignored) {
			return null;
		}
	}
}
