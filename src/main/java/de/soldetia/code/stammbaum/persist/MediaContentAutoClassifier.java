/*
 * Classifies the content of the current database's media in the background, on one worker thread,
 * and writes the results back on the UI thread. Public calls run on the Swing event thread: they
 * copy each medium into an immutable snapshot, file it under a session id and put it in an urgent
 * or a normal queue, with all queue state guarded by stateLock. The worker takes one candidate per
 * executor task, resolves its file, classifies it and queues the result. A UI flush then checks
 * each result against the live medium and the table buffers, and either stores it in a buffer or
 * writes it to the database in one batch. Starting, stopping or shutting down changes the session
 * id, so any snapshot or result from an older session is dropped.
 */
package de.soldetia.code.stammbaum.persist;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.MediaType;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.scripts.MediaContentClassifier;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.CellBuffer;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.ui.media.MediaTableModel;
import de.soldetia.code.stammbaum.ui.media.MediaTablePanel;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Asynchroner Hintergrunddienst für die automatische Klassifizierung der Medien der aktuellen DB.
 *
 * <p>Eigenschaften der aktuellen Variante:
 * <ul>
 *   <li>Single-worker, best-effort</li>
 *   <li>priorisierte Reihenfolge: sofort sichtbare Personen vor der übrigen DB</li>
 * </ul>
 *
 * Der Worker arbeitet nur auf Snapshots, die auf dem EDT erstellt werden, nicht auf den Live-Modellen.
 */
public class MediaContentAutoClassifier {

  /**
   * Once this many classified items with an existing file have piled up, the classifier's caches
   * are written out, so with 20 the caches are flushed after every 20th such item.
   */
  private static final int CACHE_FLUSH_BATCH_SIZE = 20;
  /**
   * After a reported UI interaction, the normal queue waits until this much time has passed: an
   * interaction 100 ms ago means a further wait of about 150 ms.
   */
  private static final long INTERACTION_QUIET_MS = 250L;
  /**
   * Pause between two normal-queue items, taken only after real image work, so a long background
   * run leaves the CPU some gaps.
   */
  private static final long NORMAL_ITEM_PAUSE_MS = 15L;

  // Zeitpunkt der zuletzt gemeldeten UI-Interaktion (System.nanoTime()).
  private static volatile long lastUserInteractionNanos = 0L;

  /**
   * Shared instance used by the app; it is volatile so that a swap made in a test is seen by every
   * thread.
   */
  private static volatile MediaContentAutoClassifier INSTANCE = new MediaContentAutoClassifier();

  public static MediaContentAutoClassifier getInstance() {
    return INSTANCE;
  }

  /**
   * Tauscht die globale Instanz für Tests aus. Nur für Testzwecke.
   *
   * @param replacement Test-Ersatz-Instanz (z. B. mit Testfactories)
   * @return vorherige Instanz, damit sie nach dem Test wiederhergestellt werden kann
   */
  public static MediaContentAutoClassifier swapInstanceForTest(MediaContentAutoClassifier replacement) {
    // The previous instance is neither stopped nor shut down here, so its worker and session go on
    // running until the caller puts it back or shuts it down.
    Objects.requireNonNull(replacement, "replacement");
    final MediaContentAutoClassifier prev = INSTANCE;
    INSTANCE = replacement;
    return prev;
  }

  /**
   * Meldet eine UI-Interaktion; die Hintergrundverarbeitung der normalen Queue pausiert danach kurz.
   */
  public static void notifyUserInteraction() {
    // Static, so one interaction pauses the normal queue of every instance; zero means no
    // interaction has been reported yet.
    lastUserInteractionNanos = System.nanoTime();
  }

  /**
   * Returns true when the system property is set, a config directory override is active, or
   * LOCALAPPDATA contains "test-appdata"; the default factory passes the negation of this as the
   * classifier's second constructor argument.
   */
  private static boolean isIsolatedTestEnvironment() {
    if (Boolean.getBoolean("stammbaum.disableAutoClassifierNetwork")) {
      return true;
    }
    if (JsonPersistManager.getConfigDirOverride() != null) {
      return true;
    }
    final String localAppData = System.getenv("LOCALAPPDATA");
    return localAppData != null && localAppData.contains("test-appdata");
  }

  /**
   * Source of session ids; it only ever counts up, so a stopped session's id is never reused and
   * stale snapshots cannot match a newer session.
   */
  private final AtomicLong sessionCounter = new AtomicLong();

  /**
   * Id of the running session, where 0 means none; every snapshot carries the id it was made
   * under, and worker and UI code drop anything whose id no longer matches.
   */
  private volatile long activeSessionId = 0L;
  /**
   * Set once by shutdown and never reset; after that every public entry point returns early.
   */
  private volatile boolean shutdownRequested = false;

  /**
   * Guards both queues, the id index, the signature sets, the pending UI results, the reference
   * list and the scheduling counters; it is also the monitor for the worker's timed waits and for
   * awaitIdle.
   */
  private final Object stateLock = new Object();
  /**
   * Work that is taken before anything in the normal queue; callers add to its front, so the
   * newest urgent request runs first.
   */
  private final ArrayDeque<CandidateSnapshot> urgentQueue = new ArrayDeque<>();
  private final ArrayDeque<CandidateSnapshot> normalQueue = new ArrayDeque<>();
  /**
   * Maps a medium id to the one snapshot queued for it; the enqueue methods remove an older entry
   * before adding a new one, so each id sits in at most one queue.
   */
  private final Map<Integer, CandidateSnapshot> queuedById = new HashMap<>();
  /**
   * Full signatures of inputs already classified in this session, each being the enqueue key plus
   * resolved path and file-exists flag, so the same unchanged input is not classified twice.
   */
  private final Set<String> processedSignatures = new HashSet<>();
  /**
   * Base signatures of media set to Other by hand; candidates with an equal base signature are
   * skipped, but once path, notes or category change the signature differs and the marker stops
   * matching.
   */
  private final Set<String> manualOtherBaseSignatures = new HashSet<>();
  /**
   * Ids whose content was set by this service and not yet persisted by it, so a later result may
   * still overwrite that value although it is no longer Other.
   */
  private final Set<Integer> autoQualifiedIds = new HashSet<>();
  /**
   * Results waiting to be applied on the UI thread, drained in batches by
   * flushPendingResultsOnUiThread.
   */
  private final ArrayDeque<PendingUiResult> pendingUiResults = new ArrayDeque<>();
  /**
   * Classified images of the session, passed to the classifier when it is prepared; the list is
   * replaced as a whole and never changed in place, so a reference the worker holds stays stable.
   */
  private List<Medium> sessionReferenceSnapshots = List.of();
  /**
   * True while a worker step is queued or running, which keeps at most one step chain alive.
   */
  private boolean workerStepScheduled = false;
  /**
   * True while a UI flush is dispatched and not finished, so the worker does not dispatch a second
   * one.
   */
  private boolean uiFlushScheduled = false;
  /**
   * Number of candidates the worker has taken from a queue and not yet finished; isIdleLocked
   * needs it to be zero.
   */
  private int activeInFlightCount = 0;
  /**
   * Number of threads inside awaitIdle; while it is above zero the worker skips its interaction
   * waits and item pauses.
   */
  private int awaitingIdleCount = 0;

  /**
   * Created lazily and used only on the worker thread, like preparedForSessionId and
   * unflushedItems below, which is why these fields are not guarded by stateLock.
   */
  private MediaContentClassifier activeClassifier;
  /**
   * Session for which prepareRun was last called on activeClassifier; 0 forces a new prepare.
   */
  private long preparedForSessionId = 0L;
  private int unflushedItems = 0;
  private final Supplier<MediaContentClassifier> classifierFactory;
  private final Consumer<Runnable> uiDispatcher;
  private final ExecutorService worker;

  public MediaContentAutoClassifier() {
    this(() -> {
      // Uses half the available processors, clamped to between 1 and 2: 8 processors give 4 and so
      // 2 threads, a single processor gives 0 and so 1 thread.
      int threads = Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 2));
      return new MediaContentClassifier(false, !isIsolatedTestEnvironment(),
          Paths.get(App.APP_DATA_DIR, "models"), threads);
    }, SwingUtilities::invokeLater);
  }

  /**
   * Konstruktor mit injizierter Factory und UI-Dispatcher.
   * @param classifierFactory Lieferant des Klassifizierers
   * @param uiDispatcher UI-Dispatcher
   */
  public MediaContentAutoClassifier(Supplier<MediaContentClassifier> classifierFactory, Consumer<Runnable> uiDispatcher) {
    this.classifierFactory = Objects.requireNonNull(classifierFactory, "classifierFactory");
    this.uiDispatcher = Objects.requireNonNull(uiDispatcher, "uiDispatcher");
    // The single thread runs every worker task in submission order, so cache flushes and
    // classifier close queued by stop and shutdown run between classification steps and never in
    // parallel with them.
    this.worker = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "stammbaum-media-content-classifier");
      // Daemon thread, so a pending step does not keep the JVM alive on exit.
      t.setDaemon(true);
      // With the standard constants this gives priority 4; if the thread is already at the minimum
      // it is left there.
      if (t.getPriority() > Thread.MIN_PRIORITY) {
        t.setPriority(Thread.NORM_PRIORITY - 1); // etwas unter normal, damit der UI-Thread Vorrang hat
      }
      return t;
    });
  }

  /** Startet eine neue Session für die aktuelle Datenbank und befüllt die initiale Queue. */
  public void startForCurrentDatabase() {
    if (shutdownRequested) {
      return;
    }
    if (!DbManager.isConnected()) {
      stop();
      return;
    }
    if (App.media == null) {
      stop();
      return;
    }

    // The new id is made active before the queues are cleared, so a worker step still running for
    // the previous session sees the change and drops its result.
    final long newSession = sessionCounter.incrementAndGet();
    activeSessionId = newSession;

    synchronized (stateLock) {
      urgentQueue.clear();
      normalQueue.clear();
      queuedById.clear();
      processedSignatures.clear();
      manualOtherBaseSignatures.clear();
      autoQualifiedIds.clear();
      pendingUiResults.clear();
      sessionReferenceSnapshots = List.of();
    }

    // Path context and primary images are captured once here and shared by every snapshot of this
    // start.
    final PathResolutionContext pathCtx = PathResolutionContext.captureOnEdt();
    final Set<Integer> primaryIds = computePrimaryPersonImageIdsOnEdt();
    final List<Medium> classifiedRefs = new ArrayList<>();
    final List<CandidateSnapshot> initialCandidates = new ArrayList<>();
    for (Medium m : App.media) {
      if (m == null) {
        continue;
      }
      final boolean isPrimary = primaryIds.contains(m.getId());
      // Media with no content or Other become candidates; classified images become reference
      // snapshots for the classifier, and other classified media are ignored.
      if (m.getContent() == null || m.getContent() == MediaContent.Other) {
        initialCandidates.add(createCandidateSnapshot(m, isPrimary, false, newSession, pathCtx));
      } else if (m.getType() == MediaType.Image) {
        classifiedRefs.add(createSnapshotMedium(m, pathCtx));
      }
    }

    synchronized (stateLock) {
      // Snapshots are built outside the lock; if another start or a stop changed the session
      // meanwhile, the now stale list is discarded.
      if (newSession != activeSessionId) {
        return;
      }
      sessionReferenceSnapshots = List.copyOf(classifiedRefs);
      for (CandidateSnapshot cs : initialCandidates) {
        normalQueue.addLast(cs);
        queuedById.put(cs.id, cs);
      }
      scheduleWorkerIfNeededLocked();
    }
  }

  /** Startet bei aktiver Session eine neue Session für die aktuelle Datenbank. */
  public void restartForCurrentDatabase() {
    // Only restarts a session that is already running; with no active session this does nothing,
    // unlike startForCurrentDatabase.
    if (shutdownRequested)
      return;
    if (activeSessionId == 0L)
      return;
    if (!DbManager.isConnected() || App.media == null)
      return;
    startForCurrentDatabase();
  }

  /** Reiht alle aktuell unklassifizierten Medien der laufenden Session in die normale Queue ein. */
  public void enqueueAllUnclassified() {
    final long session = activeSessionId;
    if (shutdownRequested || session == 0L)
      return;
    if (!DbManager.isConnected() || App.media == null)
      return;

    final PathResolutionContext pathCtx = PathResolutionContext.captureOnEdt();
    final Set<Integer> primaryIds = computePrimaryPersonImageIdsOnEdt();
    final List<CandidateSnapshot> additions = new ArrayList<>();
    for (Medium m : App.media) {
      // Only media whose content is exactly Other are taken here; media with null content are not.
      if (m == null || m.getContent() != MediaContent.Other)
        continue;
      additions.add(createCandidateSnapshot(m, primaryIds.contains(m.getId()), false, session, pathCtx));
    }
    if (additions.isEmpty())
      return;

    synchronized (stateLock) {
      if (session != activeSessionId)
        return;
      for (CandidateSnapshot cs : additions) {
        if (manualOtherBaseSignatures.contains(cs.baseSignature))
          continue;
        CandidateSnapshot queued = queuedById.get(cs.id);
        // An entry already queued with the same key is kept if it is forced or was built with the
        // same path context; a different path context means the file may resolve elsewhere, so it
        // is replaced.
        boolean sameInputs = queued != null && cs.enqueueKey.equals(queued.enqueueKey) && (queued.forceReclassify || Objects.equals(queued.snapshotMedium.pathCtx, pathCtx));
        if (sameInputs)
          continue;
        // Replaces an older snapshot of the same id wherever it sits, then appends the new one to
        // the normal queue.
        removeQueuedByIdLocked(cs.id);
        normalQueue.addLast(cs);
        queuedById.put(cs.id, cs);
      }
      scheduleWorkerIfNeededLocked();
    }
  }

  /**
   * Reiht Medien, deren Dateien sich geändert haben, zur erneuten Klassifikation ein.
   * Medien sichtbarer Personen kommen an den Anfang der dringenden Queue, die übrigen ans Ende der normalen.
   * @param media Liste der Medien
   */
  public void onMediaFilesChanged(Collection<Medium> media) {
    final long session = activeSessionId;
    if (shutdownRequested || session == 0L)
      return;
    if (!DbManager.isConnected() || media == null || media.isEmpty() || App.media == null)
      return;

    final PathResolutionContext pathCtx = PathResolutionContext.captureOnEdt();
    final Set<Integer> primaryIds = computePrimaryPersonImageIdsOnEdt();
    final Set<Integer> visibleCategoryIds = collectVisiblePersonCategoryIdsOnEdt();
    final List<CandidateSnapshot> urgentAdditions = new ArrayList<>();
    final List<CandidateSnapshot> normalAdditions = new ArrayList<>();
    for (Medium m : media) {
      if (m == null || m.getContent() != MediaContent.Other)
        continue;
      // Built with forceReclassify set, so the worker ignores processedSignatures for these and
      // classifies the changed file again.
      final CandidateSnapshot cs = createCandidateSnapshot(m, primaryIds.contains(m.getId()), true, session, pathCtx);
      if (visibleCategoryIds.contains(cs.categoryId)) {
        urgentAdditions.add(cs);
      } else {
        normalAdditions.add(cs);
      }
    }
    if (urgentAdditions.isEmpty() && normalAdditions.isEmpty())
      return;

    synchronized (stateLock) {
      if (session != activeSessionId)
        return;
      // Walking the list backwards while adding to the front keeps the given order: for [A, B, C]
      // the urgent queue starts with A, B, C.
      for (int i = urgentAdditions.size() - 1; i >= 0; i--) { // sichtbare Kategorien in die Warteschlange stellen
        final CandidateSnapshot cs = urgentAdditions.get(i);
        if (manualOtherBaseSignatures.contains(cs.baseSignature))
          continue;
        // Also forgets this id's processed signatures, so later unforced snapshots with the same
        // inputs are not skipped either.
        clearProcessedSignaturesForIdLocked(cs.id);
        removeQueuedByIdLocked(cs.id);
        urgentQueue.addFirst(cs);
        queuedById.put(cs.id, cs);
      }
      for (CandidateSnapshot cs : normalAdditions) {
        if (manualOtherBaseSignatures.contains(cs.baseSignature))
          continue;
        clearProcessedSignaturesForIdLocked(cs.id);
        removeQueuedByIdLocked(cs.id);
        normalQueue.addLast(cs);
        queuedById.put(cs.id, cs);
      }
      scheduleWorkerIfNeededLocked();
    }
  }

  /** Reiht die übergebenen Medien mit sofortiger Priorität ein. */
  public void enqueueUrgent(Medium... media) {
    if (media == null || media.length == 0)
      return;
    enqueueUrgent(Arrays.asList(media));
  }

  /**
   * Reiht Medien zur sofortigen Klassifikation ein.
   * Diese Medien werden vor anderen Medien verarbeitet.
   * @param media Liste der Medien
   */
  public void enqueueUrgent(Collection<Medium> media) {
    if (shutdownRequested || media == null || media.isEmpty() || App.media == null)
      return;
    // May open a session without filling the queues, so an explicit request still works when no
    // session was started.
    final long session = ensureActiveSessionForUiAction();
    if (session == 0L)
      return;

    final PathResolutionContext pathCtx = PathResolutionContext.captureOnEdt();
    final Set<Integer> primaryIds = computePrimaryPersonImageIdsOnEdt();
    final List<CandidateSnapshot> urgentSnapshots = new ArrayList<>();
    for (Medium m : media) {
      if (m == null || m.getContent() != MediaContent.Other)
        continue;
      urgentSnapshots.add(createCandidateSnapshot(m, primaryIds.contains(m.getId()), true, session, pathCtx));
    }
    if (urgentSnapshots.isEmpty())
      return;

    synchronized (stateLock) {
      if (session != activeSessionId)
        return;
      // Reverse walk with addFirst keeps the caller's order at the head of the urgent queue, just
      // as in onMediaFilesChanged.
      for (int i = urgentSnapshots.size() - 1; i >= 0; i--) {
        final CandidateSnapshot cs = urgentSnapshots.get(i);
        // Unlike the other enqueue paths this also drops the manual-Other markers of the id and
        // does not check them, so an explicit urgent request overrides a manual Other.
        clearSignaturesForIdLocked(cs.id);
        removeQueuedByIdLocked(cs.id);
        urgentQueue.addFirst(cs);
        queuedById.put(cs.id, cs);
      }
      scheduleWorkerIfNeededLocked();
    }
  }

  /**
   * Reagiert auf ein neu eingefügtes Medienobjekt.
   * Unklassifizierte Medien werden dringend eingereiht, klassifizierte Bilder
   * als Referenzen übernommen.
   *
   * @param medium Referenz auf das neue Medienobjekt
   */
  public void onMediumInserted(Medium medium) {
    if (shutdownRequested || medium == null)
      return;

    // Off the event thread only the id is passed on; the live medium is looked up again on the UI
    // thread, and if it is gone by then nothing happens.
    if (!SwingUtilities.isEventDispatchThread()) {
      int id = medium.getId();
      uiDispatcher.accept(() -> {
        Medium live = findLiveMediumById(id);
        if (live != null) {
          onMediumInserted(live);
        }
      });
      return;
    }

    final long session = activeSessionId;
    if (session == 0L || !DbManager.isConnected() || App.media == null)
      return;

    synchronized (stateLock) {
      // Dropping the auto mark means a value now present is treated as set by hand unless this
      // service sets it again.
      autoQualifiedIds.remove(medium.getId());
    }

    // A medium that already has content leaves no queued work and is only added to the
    // classifier's references if it is an image.
    if (medium.getContent() != MediaContent.Other) {
      recordClassifiedReferencesIfImages(List.of(medium));
      return;
    }
    enqueueIfUnseen(medium, session, true);
  }

  /**
   * Reagiert auf ein geändertes Medienobjekt.
   * Unklassifizierte Medien werden dringend eingereiht, klassifizierte aus der Queue
   * entfernt und als Referenzen übernommen.
   *
   * @param medium Referenz auf das geänderte Medienobjekt
   */
  public void onMediumUpdated(Medium medium) {
    if (shutdownRequested || medium == null)
      return;

    if (!SwingUtilities.isEventDispatchThread()) {
      int id = medium.getId();
      uiDispatcher.accept(() -> {
        Medium live = findLiveMediumById(id);
        if (live != null) {
          onMediumUpdated(live);
        }
      });
      return;
    }

    final long session = activeSessionId;
    if (session == 0L || !DbManager.isConnected() || App.media == null)
      return;

    synchronized (stateLock) {
      autoQualifiedIds.remove(medium.getId());
    }

    // A medium that now has content is taken out of the queues so a pending classification cannot
    // overwrite it.
    if (medium.getContent() != MediaContent.Other) {
      synchronized (stateLock) {
        removeQueuedByIdLocked(medium.getId());
      }
      recordClassifiedReferencesIfImages(List.of(medium));
      return;
    }
    enqueueIfUnseen(medium, session, true);
  }

  /**
   * Reagiert auf eine Änderung der Medienreihenfolge innerhalb einer Person und reiht
   * deren unklassifizierte Medien dringend neu ein.
   * @param categoryId ID der Kategorie
   */
  public void onCategoryOrderChanged(int categoryId) {
    final long session = activeSessionId;
    if (shutdownRequested || session == 0L)
      return;
    // Only ids from 1 to ID_OFFSET are handled, the range the rest of this class treats as person
    // categories; others return without work.
    if (!DbManager.isConnected() || App.media == null || categoryId <= 0 || categoryId > MediaCategoryTableModel.ID_OFFSET)
      return;

    final PathResolutionContext pathCtx = PathResolutionContext.captureOnEdt();
    final Set<Integer> primaryIds = computePrimaryPersonImageIdsOnEdt();
    final List<CandidateSnapshot> additions = new ArrayList<>();
    for (Medium m : App.media) {
      if (m == null)
        continue;
      if (m.getCategoryId() != categoryId)
        continue;
      if (m.getContent() != MediaContent.Other)
        continue;
      // Not forced, yet still reclassified when the primary-image state changed, because isPrimary
      // is part of the enqueue key and so of the processed signature.
      additions.add(createCandidateSnapshot(m, primaryIds.contains(m.getId()), false, session, pathCtx));
    }
    if (additions.isEmpty())
      return;

    synchronized (stateLock) {
      if (session != activeSessionId)
        return;
      for (int i = additions.size() - 1; i >= 0; i--) {
        final CandidateSnapshot cs = additions.get(i);
        if (manualOtherBaseSignatures.contains(cs.baseSignature))
          continue;
        CandidateSnapshot queued = queuedById.get(cs.id);
        // A same-key entry is only left alone when it is already in the urgent queue; one waiting
        // in the normal queue is moved to the urgent front.
        boolean sameInputs = queued != null && cs.enqueueKey.equals(queued.enqueueKey) && urgentQueue.contains(queued);
        if (sameInputs)
          continue;
        removeQueuedByIdLocked(cs.id);
        urgentQueue.addFirst(cs);
        queuedById.put(cs.id, cs);
      }
      scheduleWorkerIfNeededLocked();
    }
  }

  /**
   * Prüft, ob das Medium durch die automatische Klassifizierung gesetzt wurde.
   * @param mediumId ID des Mediums
   * @return <code>true</code>, wenn das Medium automatisch klassifiziert wurde
   */
  public boolean isAutoQualified(int mediumId) {
    synchronized (stateLock) {
      return autoQualifiedIds.contains(mediumId);
    }
  }

  /**
   * Entfernt die Markierung als automatisch klassifiziert.
   * @param mediumId ID des Mediums
   */
  public void clearAutoQualified(int mediumId) {
    synchronized (stateLock) {
      autoQualifiedIds.remove(mediumId);
    }
  }

  /**
   * Merkt sich, dass das Medium manuell auf Other gesetzt wurde; es wird dann nicht mehr automatisch klassifiziert.
   * @param medium zu markierendes Medium
   */
  public void markManualOther(Medium medium) {
    if (medium == null)
      return;
    // The base signature is built from the current path, notes and category, so the marker only
    // holds while these stay the same.
    final String baseSig = buildBaseSignature(
        medium.getId(),
        medium.getPath(),
        medium.getNotes(),
        medium.getCategoryId(),
        resolveCategoryLabel(medium));
    synchronized (stateLock) {
      autoQualifiedIds.remove(medium.getId());
      manualOtherBaseSignatures.add(baseSig);
      removeQueuedByIdLocked(medium.getId());
    }
  }

  /**
   * Hebt die Markierung für das Medium auf.
   * @param medium zu markierendes Medium
   */
  public void clearManualOther(Medium medium) {
    if (medium == null)
      return;
    // The bar after the id keeps the prefix from matching other ids: "42|" does not match "421|…".
    String prefix = medium.getId() + "|";
    synchronized (stateLock) {
      autoQualifiedIds.remove(medium.getId());
      manualOtherBaseSignatures.removeIf(sig -> sig.startsWith(prefix));
      removeQueuedByIdLocked(medium.getId());
    }
  }

  /** Beendet aktuelle Session und leert die Warteschlangen; Dienst bleibt nutzbar. */
  public void stop() {
    // A fresh counter value invalidates the running session even though the active id is set to 0,
    // so a later start cannot reuse the old id.
    sessionCounter.incrementAndGet();
    activeSessionId = 0L;
    synchronized (stateLock) {
      urgentQueue.clear();
      normalQueue.clear();
      queuedById.clear();
      processedSignatures.clear();
      manualOtherBaseSignatures.clear();
      autoQualifiedIds.clear();
      pendingUiResults.clear();
      sessionReferenceSnapshots = List.of();
      // Wakes the worker from a timed wait and wakes awaitIdle callers so they recheck idleness.
      stateLock.notifyAll();
    }
    if (!shutdownRequested) {
      try {
        // Cache flush runs on the worker because the classifier is only touched there; after
        // executor shutdown the submit is rejected and that is ignored.
        worker.execute(this::flushCachesOnWorker);
      } catch (RuntimeException ignored) {
      }
    }
  }

  /** Dauerhaft herunterfahren inklusive Worker-Shutdown. */
  public void shutdown() {
    shutdownRequested = true;
    sessionCounter.incrementAndGet();
    activeSessionId = 0L;
    synchronized (stateLock) {
      urgentQueue.clear();
      normalQueue.clear();
      queuedById.clear();
      processedSignatures.clear();
      manualOtherBaseSignatures.clear();
      autoQualifiedIds.clear();
      pendingUiResults.clear();
      sessionReferenceSnapshots = List.of();
      stateLock.notifyAll();
    }
    try {
      // Close is queued before shutdown so it runs after any step already queued; awaitTermination
      // then waits at most 2 seconds and the result is not checked.
      worker.execute(this::closeClassifierOnWorker);
    } catch (RuntimeException ignored) {
    }
    worker.shutdown();
    try {
      worker.awaitTermination(2, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Wartet bis alle bisher eingereihten Aufgaben verarbeitet sind (Queue leer/inaktiv + UI-Flush erledigt).
   *
   * @param timeoutMs maximale Wartezeit in ms
   * @return {@code true} wenn Leerlauf erreicht wurde, sonst {@code false} bei Timeout
   * @throws InterruptedException wenn der aufrufende Thread unterbrochen wurde
   */
  public boolean awaitIdle(long timeoutMs) throws InterruptedException {
    // A negative timeout counts as 0, so the call then returns at once with whether the service is
    // already idle.
    final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMs));
    synchronized (stateLock) {
      // Raising the count and notifying at once makes a worker in an interaction wait or item
      // pause stop waiting, so awaitIdle is not slowed by those pauses.
      awaitingIdleCount++;
      stateLock.notifyAll();
      try {
        while (!isIdleLocked()) {
          long remainingNanos = deadline - System.nanoTime();
          if (remainingNanos <= 0L) {
            return false;
          }
          // timedWait releases stateLock while waiting; the loop rechecks idleness after every
          // wakeup, including spurious ones, and recomputes the time left.
          TimeUnit.NANOSECONDS.timedWait(stateLock, remainingNanos);
        }
      } finally {
        awaitingIdleCount--;
      }
      return true;
    }
  }

  /**
   * Prüft, ob die automatische Klassifizierung für die Datenbank aktiv ist.
   *
   * @return <code>true</code>, wenn die automatische Klassifizierung für die Datenbank aktiv ist,
   *         andernfalls <code>false</code>
   *
   * @see #startForCurrentDatabase()
   * @see #stop()
   */
  public boolean isSessionActive() {
    return activeSessionId != 0L && !shutdownRequested;
  }

  // ─── Interne Verarbeitung ─────────────────────────────────────────────

  private boolean isIdleLocked() {
    // Idle means no queued work, no scheduled or running step, no candidate in flight and no UI
    // result waiting or being applied.
    return urgentQueue.isEmpty()
        && normalQueue.isEmpty()
        && !workerStepScheduled
        && activeInFlightCount == 0
        && pendingUiResults.isEmpty()
        && !uiFlushScheduled;
  }

  // Legt, falls nicht vorhanden, eine frische Session für das aktuelle Modell an.
  private long ensureActiveSessionForUiAction() {
    // An active session is reused as is; only when none is active is a new one opened and filled
    // with reference images, without queuing candidates.
    final long current = activeSessionId;
    if (current != 0L) {
      return current;
    }
    if (App.media == null) {
      return 0L;
    }
    final long newSession = sessionCounter.incrementAndGet();
    activeSessionId = newSession;
    // The session id is set before the references are gathered; the references are stored without
    // checking whether the session changed in the meantime.
    final PathResolutionContext pathCtx = PathResolutionContext.captureOnEdt();
    final List<Medium> classifiedRefs = new ArrayList<>();
    for (Medium m : App.media) {
      if (m == null || m.getContent() == null || m.getContent() == MediaContent.Other) {
        continue;
      }
      if (m.getType() == MediaType.Image) {
        classifiedRefs.add(createSnapshotMedium(m, pathCtx));
      }
    }
    synchronized (stateLock) {
      sessionReferenceSnapshots = List.copyOf(classifiedRefs);
    }
    return newSession;
  }

  // Reiht das Medium ein, sofern es nicht schon mit gleichem Schlüssel eingereiht ist.
  private void enqueueIfUnseen(Medium medium, long session, boolean urgent) {
    // Builds the snapshot unforced, so the worker can still skip it when processedSignatures
    // already holds its full signature.
    final PathResolutionContext pathCtx = PathResolutionContext.captureOnEdt();
    final Set<Integer> primaryIds = computePrimaryPersonImageIdsOnEdt();
    final CandidateSnapshot cs = createCandidateSnapshot(medium, primaryIds.contains(medium.getId()), false, session, pathCtx);
    synchronized (stateLock) {
      if (session != activeSessionId)
        return;
      if (manualOtherBaseSignatures.contains(cs.baseSignature))
        return;
      CandidateSnapshot queued = queuedById.get(cs.id);
      // Kept when queued with the same key and the request is either normal or the entry is
      // already urgent; an urgent request for an entry in the normal queue moves it to the urgent
      // front.
      if (queued != null && cs.enqueueKey.equals(queued.enqueueKey) && (!urgent || urgentQueue.contains(queued))) {
        return;
      }
      removeQueuedByIdLocked(cs.id);
      if (urgent) {
        urgentQueue.addFirst(cs);
      } else {
        normalQueue.addLast(cs);
      }
      queuedById.put(cs.id, cs);
      scheduleWorkerIfNeededLocked();
    }
  }

  // Übernimmt klassifizierte Bilder als Referenzsnapshots; vorhandene Snapshots derselben IDs werden ersetzt.
  private void recordClassifiedReferencesIfImages(List<Medium> mediaList) {
    if (mediaList == null || mediaList.isEmpty()) {
      return;
    }
    final PathResolutionContext pathCtx = PathResolutionContext.captureOnEdt();
    final List<Medium> newSnaps = new ArrayList<>();
    final Set<Integer> replacedIds = new HashSet<>();
    for (Medium m : mediaList) {
      if (m == null || m.getType() != MediaType.Image) {
        continue;
      }
      newSnaps.add(createSnapshotMedium(m, pathCtx));
      replacedIds.add(m.getId());
    }
    if (newSnaps.isEmpty()) {
      return;
    }
    synchronized (stateLock) {
      // Rebuilds the list: old snapshots of the replaced ids are left out and the new ones
      // appended, then an immutable copy takes its place.
      List<Medium> updated = new ArrayList<>(sessionReferenceSnapshots.size() + newSnaps.size());
      for (Medium existing : sessionReferenceSnapshots) {
        if (!replacedIds.contains(existing.getId())) {
          updated.add(existing);
        }
      }
      updated.addAll(newSnaps);
      sessionReferenceSnapshots = List.copyOf(updated);
    }
  }

  // Plant höchstens einen Worker-Durchlauf ein und weckt ggf. wartende Threads auf.
  private void scheduleWorkerIfNeededLocked() {
    // Without an active session nothing is scheduled and no one is notified.
    if (shutdownRequested || activeSessionId == 0L) {
      return;
    }
    if (!workerStepScheduled && (!urgentQueue.isEmpty() || !normalQueue.isEmpty())) {
      workerStepScheduled = true;
      // Notifies before submitting so a worker in a timed wait rechecks its conditions; new urgent
      // work ends an interaction wait or item pause early.
      stateLock.notifyAll();
      try {
        worker.execute(this::processNextWorkerStep);
      } catch (RuntimeException rejectedExecutionException) {
        workerStepScheduled = false;
        if (isIdleLocked()) {
          stateLock.notifyAll();
        }
      }
    } else {
      // When a step is already scheduled, this only wakes the worker so it sees the new queue
      // contents.
      stateLock.notifyAll();
    }
  }

  // Entfernt den Eintrag mit dieser ID aus queuedById und aus allen Queues.
  private void removeQueuedByIdLocked(int id) {
    queuedById.remove(id);
    removeMatchingById(urgentQueue, id);
    removeMatchingById(normalQueue, id);
  }

  private static void removeMatchingById(ArrayDeque<CandidateSnapshot> deque, int id) {
    // Linear scan that removes every entry with the id, not just the first.
    Iterator<CandidateSnapshot> it = deque.iterator();
    while (it.hasNext()) {
      if (it.next().id == id) {
        it.remove();
      }
    }
  }

  // Erlaubt die erneute Verarbeitung eines Mediums, indem seine verarbeiteten Signaturen vergessen werden.
  private void clearProcessedSignaturesForIdLocked(int id) {
    String prefix = id + "|";
    processedSignatures.removeIf(sig -> sig.startsWith(prefix));
  }

  // Vergisst verarbeitete und manuell-Other-Signaturen eines Mediums.
  private void clearSignaturesForIdLocked(int id) {
    String prefix = id + "|";
    processedSignatures.removeIf(sig -> sig.startsWith(prefix));
    manualOtherBaseSignatures.removeIf(sig -> sig.startsWith(prefix));
  }

  /**
   * Hält das Hintergrund-Klassifizieren kurz zurück, wenn gerade eine UI-Interaktion gemeldet wurde.
   * Bei dringender Arbeit, wartendem awaitIdle oder Session-Ende wird nicht gewartet.
   */
  private void waitWhileUserInteractingLocked() {
    final long quietNanos = TimeUnit.MILLISECONDS.toNanos(INTERACTION_QUIET_MS);
    // Loops because each new interaction pushes the window forward; it stops waiting for urgent
    // work, an awaitIdle caller, session end or shutdown, all of which are signalled through
    // stateLock.
    while (!shutdownRequested && activeSessionId != 0L && urgentQueue.isEmpty() && awaitingIdleCount == 0) {
      long last = lastUserInteractionNanos;
      if (last == 0L) {
        return;
      }
      long elapsed = System.nanoTime() - last;
      if (elapsed >= quietNanos) {
        return;
      }
      try {
        // Waits only for the rest of the quiet window; timedWait releases stateLock, so other
        // threads can enqueue and notify meanwhile.
        TimeUnit.NANOSECONDS.timedWait(stateLock, quietNanos - elapsed);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /*
   * Kurze Pause zwischen normalen Einträgen, nachdem tatsächlich Bildarbeit geleistet wurde.
   * Dringende Arbeit beendet die Pause sofort.
   */
  private void pauseBetweenNormalItemsLocked() {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(NORMAL_ITEM_PAUSE_MS);
    // Ends early once urgent work arrives, the normal queue empties, awaitIdle is waiting or the
    // session ends.
    while (!shutdownRequested && activeSessionId != 0L && urgentQueue.isEmpty() && !normalQueue.isEmpty() && awaitingIdleCount == 0) {
      long remaining = deadline - System.nanoTime();
      if (remaining <= 0L) {
        return;
      }
      try {
        TimeUnit.NANOSECONDS.timedWait(stateLock, remaining);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /* Verarbeitet genau einen Kandidaten auf dem Worker; dringende Arbeit hat Vorrang vor der normalen Queue.
   */
  private void processNextWorkerStep() {
    // One step has three phases: pick a candidate under the lock, classify it outside the lock,
    // then under the lock decide whether to chain another step.
    CandidateSnapshot candidate = null;
    boolean isUrgentCandidate = false;
    List<Medium> refsForPrepare = null;
    boolean shouldFlushOnEmpty = false;
    synchronized (stateLock) {
      // A stale step for an ended session empties what is left and clears the scheduled flag, and
      // flushes caches below if classified items are unflushed.
      if (shutdownRequested || activeSessionId == 0L) {
        urgentQueue.clear();
        normalQueue.clear();
        queuedById.clear();
        pendingUiResults.clear();
        workerStepScheduled = false;
        shouldFlushOnEmpty = unflushedItems > 0;
        stateLock.notifyAll();
      } else {
        candidate = urgentQueue.pollFirst();
        if (candidate != null) {
          isUrgentCandidate = true;
        } else if (!normalQueue.isEmpty()) {
          // The interaction wait runs only for normal work and releases the lock while waiting, so
          // the state is checked again after it.
          waitWhileUserInteractingLocked();
          if (shutdownRequested || activeSessionId == 0L) {
            urgentQueue.clear();
            normalQueue.clear();
            queuedById.clear();
            pendingUiResults.clear();
            workerStepScheduled = false;
            shouldFlushOnEmpty = unflushedItems > 0;
            stateLock.notifyAll();
          } else {
            // Urgent work that came in during the wait is taken ahead of the normal queue.
            candidate = urgentQueue.pollFirst();
            if (candidate != null) {
              isUrgentCandidate = true;
            } else {
              candidate = normalQueue.pollFirst();
            }
          }
        }

        if (candidate == null) {
          workerStepScheduled = false;
          shouldFlushOnEmpty = unflushedItems > 0;
          if (isIdleLocked()) {
            stateLock.notifyAll();
          }
        } else {
          // Removes the id entry only if it still maps to this candidate, so a newer snapshot for
          // the same id queued meanwhile stays indexed.
          queuedById.remove(candidate.id, candidate);
          activeInFlightCount++;
          // The reference list is read under the lock only when the classifier must be prepared
          // for a new session.
          if (preparedForSessionId != candidate.sessionId) {
            refsForPrepare = sessionReferenceSnapshots;
          }
        }
      }
    }

    if (candidate == null) {
      if (shouldFlushOnEmpty) {
        flushCachesOnWorker();
      }
      return;
    }

    boolean scheduleAnother = false;
    boolean needUiFlush = false;
    boolean didVisualWork = false;
    boolean shouldFlushNow = false;
    try {
      // Session changed after the candidate was taken; the in-flight count is still decremented in
      // the finally block.
      if (shutdownRequested || candidate.sessionId != activeSessionId) {
        // Session revoked after assignment; nothing to do.
      } else {
        // Resolving the path touches the file system and so runs here outside the lock; storing
        // the result in the snapshot lets the classifier's later getActualPath calls reuse it.
        ResolvedMediaPath resolved = resolveMediaPathOnWorker(candidate.rawPath, candidate.snapshotMedium.pathCtx);
        candidate.snapshotMedium.setResolvedActualPath(resolved.actualPath());
        // Example: with enqueue key "42|img/a.jpg|x|7||true", resolved path "/data/img/a.jpg" and
        // an existing file, the full signature is "42|img/a.jpg|x|7||true|/data/img/a.jpg|true".
        final String fullSig = candidate.enqueueKey + "|" + resolved.actualPath() + "|" + resolved.fileExists();
        boolean skipAlreadyHandled = false;
        if (!candidate.forceReclassify) {
          synchronized (stateLock) {
            // Unforced candidates are skipped when the session ended, the medium was marked manual
            // Other, or the same full signature was already classified.
            if (candidate.sessionId != activeSessionId || manualOtherBaseSignatures.contains(candidate.baseSignature) || processedSignatures.contains(fullSig)) {
              skipAlreadyHandled = true;
            }
          }
        }

        if (!skipAlreadyHandled) {
          ClassificationOutcome outcome = classifySnapshotOnWorker(candidate, resolved.fileExists(), refsForPrepare);
          didVisualWork = outcome.didVisualWork();
          // Bilder, deren Dekodierung fehlgeschlagen ist, nicht als verarbeitet merken,
          // damit sie später erneut klassifiziert werden können.
          final boolean skipProcessedCache =
              (outcome.content() == null || outcome.content() == MediaContent.Other)
                  && candidate.snapshotMedium.getType() == MediaType.Image
                  && activeClassifier != null
                  && activeClassifier.wasLastImageDecodeFailed();
          // Results are only recorded for the current session; queued UI results end up in
          // pendingUiResults, and only the step that sets uiFlushScheduled dispatches a flush.
          synchronized (stateLock) {
            if (candidate.sessionId == activeSessionId && !skipProcessedCache) {
              processedSignatures.add(fullSig);
            }
            // Null and Other results are never sent to the UI; an item stays unclassified rather
            // than being set to Other.
            if (outcome.content() != null
                && outcome.content() != MediaContent.Other
                && !shutdownRequested
                && candidate.sessionId == activeSessionId) {
              pendingUiResults.addLast(new PendingUiResult(candidate, outcome.content()));
              if (!uiFlushScheduled) {
                uiFlushScheduled = true;
                needUiFlush = true;
              }
            }
          }
        }
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    } finally {
      synchronized (stateLock) {
        activeInFlightCount--;
        // Work left and session alive: chain another step, possibly after a short pause.
        if (!shutdownRequested && activeSessionId != 0L && (!urgentQueue.isEmpty() || !normalQueue.isEmpty())) {
          // Nur nach tatsächlicher Bildarbeit eine Pause zwischen normalen Einträgen einlegen.
          if (!isUrgentCandidate && didVisualWork && urgentQueue.isEmpty() && awaitingIdleCount == 0) {
            pauseBetweenNormalItemsLocked();
          }
          // Rechecked because the pause released the lock and a stop or shutdown may have come in
          // during it.
          if (!shutdownRequested && activeSessionId != 0L && (!urgentQueue.isEmpty() || !normalQueue.isEmpty())) {
            workerStepScheduled = true;
            scheduleAnother = true;
          } else {
            workerStepScheduled = false;
            shouldFlushNow = unflushedItems > 0;
          }
        } else {
          workerStepScheduled = false;
          shouldFlushNow = unflushedItems > 0;
        }
        if (!scheduleAnother && isIdleLocked()) {
          stateLock.notifyAll();
        }
      }

      // The UI flush, cache flush and next submit happen after the lock is released, so the UI
      // thread and awaitIdle are not blocked by them.
      if (needUiFlush) {
        dispatchUiFlush();
      }
      if (shouldFlushNow) {
        flushCachesOnWorker();
      }
      if (scheduleAnother) {
        try {
          // Each step is its own executor task, so tasks queued by stop or shutdown on the single
          // worker thread run between steps.
          worker.execute(this::processNextWorkerStep);
        } catch (RuntimeException rejectedExecutionException) {
          synchronized (stateLock) {
            workerStepScheduled = false;
            if (isIdleLocked()) {
              stateLock.notifyAll();
            }
          }
        }
      }
    }
  }

  // Klassifiziert einen Kandidaten: zuerst über Metadaten, bei Bildern sonst mit dem Klassifizierer.
  private ClassificationOutcome classifySnapshotOnWorker(CandidateSnapshot candidate, boolean fileExists, List<Medium> refsForPrepare) {
    // Metadata decides first without touching the file; any result other than Other ends the work
    // with no image work done.
    final MediaContent byMeta = MediaContentClassifier.classifyByMetadata(candidate.snapshotMedium);
    if (byMeta != MediaContent.Other) {
      return new ClassificationOutcome(byMeta, false);
    }
    if (candidate.snapshotMedium.getType() != MediaType.Image) {
      return new ClassificationOutcome(MediaContent.Other, false);
    }
    // The classifier is created and prepared lazily, only once an image actually needs it.
    ensureClassifierPreparedOnWorker(candidate.sessionId, refsForPrepare);
    // Rechecked after preparing, which can take a while, so a session ended meanwhile gives Other
    // and no result is applied.
    if (activeClassifier == null || shutdownRequested || candidate.sessionId != activeSessionId) {
      return new ClassificationOutcome(MediaContent.Other, false);
    }
    final MediaContentClassifier.ClassificationResult res =
        activeClassifier.classify(candidate.snapshotMedium, candidate.isPrimaryPersonImage);
    // Only items with an existing file count as image work and toward the cache flush batch of 20.
    if (fileExists) {
      unflushedItems++;
      if (unflushedItems >= CACHE_FLUSH_BATCH_SIZE) {
        flushCachesOnWorker();
      }
    }
    return new ClassificationOutcome(res != null ? res.content() : MediaContent.Other, fileExists);
  }

  // Erzeugt den Klassifizierer bei Bedarf und bereitet ihn einmal pro Session mit den Referenzsnapshots vor.
  private void ensureClassifierPreparedOnWorker(long sessionId, List<Medium> refsForPrepare) {
    if (activeClassifier == null) {
      // A fresh classifier is never prepared, so preparedForSessionId is reset to force prepareRun
      // below.
      activeClassifier = classifierFactory.get();
      preparedForSessionId = 0L;
    }
    if (preparedForSessionId != sessionId) {
      List<Medium> refs = refsForPrepare;
      // A null list means the reference list was not captured at pick time, so the current one is
      // read under the lock.
      if (refs == null) {
        synchronized (stateLock) {
          refs = sessionReferenceSnapshots;
        }
      }
      activeClassifier.prepareRun(refs != null ? refs : List.of(), null);
      preparedForSessionId = sessionId;
    }
  }

  // Schreibt die Caches des Klassifizierers, sofern seit dem letzten Flush klassifiziert wurde.
  private void flushCachesOnWorker() {
    if (activeClassifier == null || unflushedItems <= 0) {
      return;
    }
    // Counter is reset before flushing, so a failing flush is not retried until new items are
    // classified.
    unflushedItems = 0;
    try {
      activeClassifier.flushCaches();
    } catch (Exception ex) {
      // Best effort.
    }
  }

  // Schließt den Klassifizierer beim Herunterfahren.
  private void closeClassifierOnWorker() {
    // Pending caches are written before close so classified items are not lost.
    flushCachesOnWorker();
    if (activeClassifier != null) {
      try {
        activeClassifier.close();
      } catch (Exception ex) {
        // Best effort.
      }
      activeClassifier = null;
      preparedForSessionId = 0L;
    }
  }

  // Übergibt das Anwenden der anstehenden Ergebnisse an den UI-Thread.
  private void dispatchUiFlush() {
    try {
      uiDispatcher.accept(this::flushPendingResultsOnUiThread);
    } catch (RuntimeException ex) {
      // If the dispatcher rejects the task, the pending results are dropped and the flag cleared
      // so the service can still become idle.
      synchronized (stateLock) {
        pendingUiResults.clear();
        uiFlushScheduled = false;
        if (isIdleLocked()) {
          stateLock.notifyAll();
        }
      }
    }
  }

  // Holt die anstehenden Ergebnisse, wendet sie auf dem UI-Thread an und plant bei Bedarf erneut.
  private void flushPendingResultsOnUiThread() {
    final List<PendingUiResult> batch;
    synchronized (stateLock) {
      if (pendingUiResults.isEmpty()) {
        uiFlushScheduled = false;
        if (isIdleLocked()) {
          stateLock.notifyAll();
        }
        return;
      }
      // Takes the whole queue in one go under the lock; the results are applied afterwards without
      // holding the lock.
      batch = new ArrayList<>(pendingUiResults.size());
      while (!pendingUiResults.isEmpty()) {
        batch.add(pendingUiResults.pollFirst());
      }
    }

    try {
      applyResultsBatchOnUiThread(batch);
    } finally {
      boolean reschedule = false;
      synchronized (stateLock) {
        // Results that came in while the batch was being applied trigger another dispatch;
        // uiFlushScheduled stays true in between, so the worker does not dispatch a second flush.
        if (pendingUiResults.isEmpty() || shutdownRequested) {
          pendingUiResults.clear();
          uiFlushScheduled = false;
          if (isIdleLocked()) {
            stateLock.notifyAll();
          }
        } else {
          reschedule = true;
        }
      }
      if (reschedule) {
        dispatchUiFlush();
      }
    }
  }

  // Prüft die Ergebnisse gegen den aktuellen Modell- und UI-Zustand und schreibt sie in Buffer oder DB.
  private void applyResultsBatchOnUiThread(List<PendingUiResult> batch) {
    if (batch == null || batch.isEmpty() || shutdownRequested || App.media == null) return;

    // Later results for the same id replace earlier ones, while the map keeps the order in which
    // each id first appeared.
    final Map<Integer, PendingUiResult> latestById = new LinkedHashMap<>(batch.size());
    for (PendingUiResult item : batch) latestById.put(item.candidate.id, item);

    final StammbaumFrame frame = StammbaumFrame.getInstance();
    final List<DbUpdateTarget> dbTargets = new ArrayList<>();
    final Map<Integer, Integer> dbContentCodes = new LinkedHashMap<>();
    final List<Medium> appliedMedia = new ArrayList<>();
    final Set<Integer> iconAffectedPersonIds = new HashSet<>();

    for (PendingUiResult item : latestById.values()) {
      if (shutdownRequested || item.candidate.sessionId != activeSessionId || App.media == null) continue;
      final Medium live = findLiveMediumById(item.candidate.id);
      if (live == null) continue;

      final boolean wasAutoQualified;
      synchronized (stateLock) {
        wasAutoQualified = autoQualifiedIds.contains(live.getId());
      }
      // Überspringe, wenn der Wert bereits dem Ergebnis entspricht.
      if (live.getContent() == item.detected) continue;
      // Manuell gesetzte Inhalte werden nicht überschrieben.
      if (live.getContent() != null && live.getContent() != MediaContent.Other && !wasAutoQualified)
        continue;

      final String currentCatLabel = resolveCategoryLabel(live);
      // The result is dropped if path, notes, category id or label changed since the snapshot,
      // because it was computed for other inputs.
      if (!Objects.equals(nonNull(live.getPath()), item.candidate.rawPath)
          || !Objects.equals(nonNull(live.getNotes()), item.candidate.notes)
          || live.getCategoryId() != item.candidate.categoryId
          || !Objects.equals(currentCatLabel, item.candidate.categoryLabel)) {
        continue;
      }
      // Überspringe, wenn das Medium inzwischen manuell auf Other gesetzt wurde.
      final String currentBaseSig = buildBaseSignature(live.getId(), live.getPath(), live.getNotes(), live.getCategoryId(), currentCatLabel);
      synchronized (stateLock) {
        if (manualOtherBaseSignatures.contains(currentBaseSig)) continue;
      }
      // A content cell currently being edited is left alone so the editor value is not
      // overwritten.
      if (isContentCellCurrentlyEditing(frame, live)) {
        continue;
      }
      // A content change the user left in a table buffer wins, unless that buffered value was set
      // by this service.
      if (isContentModifiedInAnyBuffer(frame, live) && !wasAutoQualified) {
        continue;
      }

      final boolean isNewUnsaved = isNewDatasetInAnyBuffer(frame, live);
      final boolean hasPendingRowEdits = !isNewUnsaved && hasAnyModifiedColumnInBuffers(frame, live);
      final MediaContent oldContent = live.getContent();

      // A new row not yet saved only gets its model value set and the auto mark, so the value is
      // written when the row itself is saved.
      if (isNewUnsaved) {
        live.setContent(item.detected);
        synchronized (stateLock) {
          autoQualifiedIds.add(live.getId());
        }
        appliedMedia.add(live);
        recordIconAffectedPersonIfNeeded(iconAffectedPersonIds, live, oldContent, item.detected);
        continue;
      }
      // A row with unsaved edits gets the change entered in its buffers too, so it is saved
      // together with the user's edits.
      if (hasPendingRowEdits) {
        recordContentChangeInBuffers(frame, live, oldContent, item.detected);
        live.setContent(item.detected);
        synchronized (stateLock) {
          autoQualifiedIds.add(live.getId());
        }
        appliedMedia.add(live);
        recordIconAffectedPersonIfNeeded(iconAffectedPersonIds, live, oldContent, item.detected);
        continue;
      }

      // Keine offenen Änderungen im Buffer: direkt in die DB schreiben.
      dbTargets.add(new DbUpdateTarget(live, oldContent, item.detected));
      // Keyed by medium id with the numeric code of the detected content, for the batch update
      // below.
      dbContentCodes.put(live.getId(), item.detected.getCode());
    }

    // Ergebnisse gesammelt in die DB schreiben.
    if (!dbTargets.isEmpty() && DbManager.isConnected() && !shutdownRequested) {
      try {
        // Model values are only changed after the database write succeeds; media written here lose
        // their auto mark because their value is now stored.
        DbManager.updateMediaContentsInternal(dbContentCodes);
        synchronized (stateLock) {
          for (DbUpdateTarget target : dbTargets) {
            autoQualifiedIds.remove(target.medium().getId());
            target.medium().setContent(target.detected());
            appliedMedia.add(target.medium());
            recordIconAffectedPersonIfNeeded(iconAffectedPersonIds, target.medium(), target.oldContent(), target.detected());
          }
        }
      } catch (SQLException batchEx) {
        // Bei mehreren Zielen einzeln erneut versuchen.
        if (dbTargets.size() == 1) {
          batchEx.printStackTrace();
        } else {
          for (DbUpdateTarget target : dbTargets) {
            try {
              DbManager.updateMediumContentInternal(target.medium().getId(), target.detected().getCode());
              synchronized (stateLock) {
                autoQualifiedIds.remove(target.medium().getId());
              }
              target.medium().setContent(target.detected());
              appliedMedia.add(target.medium());
              recordIconAffectedPersonIfNeeded(iconAffectedPersonIds, target.medium(), target.oldContent(), target.detected());
            } catch (SQLException ex) {
              ex.printStackTrace();
            }
          }
        }
      }
    }

    if (!appliedMedia.isEmpty()) {
      // Applied images become classifier references for the rest of the session.
      recordClassifiedReferencesIfImages(appliedMedia);

      if (frame != null && frame.isInitialized()) {
        frame.refreshAfterMediaQualificationChanged(appliedMedia, iconAffectedPersonIds);
      }

      // Wurde ein Medium als ParishRegister oder DeathCard erkannt, ändert sich ggf. das Primärbild
      // der Person; deren Medien werden daher neu eingereiht.
      final Set<Integer> recheckCategoryIds = new HashSet<>();
      for (Medium m : appliedMedia) {
        MediaContent mc = m.getContent();
        // These two contents exclude an image from being primary, so the person's primary image
        // may move and the person's media are queued again with the new primary flag.
        if ((mc == MediaContent.ParishRegister || mc == MediaContent.DeathCard) && m.getCategoryId() > 0 && m.getCategoryId() <= MediaCategoryTableModel.ID_OFFSET) {
          recheckCategoryIds.add(m.getCategoryId());
        }
      }
      for (int catId : recheckCategoryIds) {
        onCategoryOrderChanged(catId);
      }
    }
  }

  // Merkt Personen vor, deren Icon sich durch eine Profile-Änderung eines Bildes ändern kann.
  private static void recordIconAffectedPersonIfNeeded(Set<Integer> iconAffectedPersonIds, Medium m, MediaContent oldContent, MediaContent newContent) {
    // Only images of person categories, ids from 1 to ID_OFFSET, can change a person icon.
    if (m == null || m.getType() != MediaType.Image) {
      return;
    }
    if (m.getCategoryId() <= 0 || m.getCategoryId() > MediaCategoryTableModel.ID_OFFSET) {
      return;
    }
    // Both directions count: an image that becomes Profile and one that stops being Profile both
    // change the person's icon.
    if (oldContent == MediaContent.Profile || newContent == MediaContent.Profile) {
      iconAffectedPersonIds.add(m.getCategoryId());
    }
  }

  // Findet das Live-Medium in App.media nach ID.
  private static Medium findLiveMediumById(int id) {
    if (App.media == null)
      return null;
    // Linear search over App.media; returns null when the medium was removed in the meantime.
    for (Medium m : App.media) {
      if (m != null && m.getId() == id)
        return m;
    }
    return null;
  }

  // Liefert die Medien-Tabellenmodelle der sichtbaren Personenansichten (zweite Ansicht nur außerhalb der einfachen Ansicht).
  private static List<MediaTableModel> getActiveMediaTableModels(StammbaumFrame frame) {
    if (frame == null || !frame.isInitialized()) {
      return List.of();
    }
    final List<MediaTableModel> models = new ArrayList<>(2);
    addMediaTableModel(models, frame.getPersonView());
    // The second person view is only checked outside the simple view, matching what is shown.
    if (!frame.isSimpleView()) {
      addMediaTableModel(models, frame.getPersonView2());
    }
    return models;
  }

  private static void addMediaTableModel(List<MediaTableModel> out, PersonView pv) {
    if (pv == null || pv.getPersonPanel() == null || pv.getPersonPanel().getMediaPanel() == null) {
      return;
    }
    AdvancedTableModel tableModel = pv.getPersonPanel().getMediaPanel().getTableModel();
    if (tableModel instanceof MediaTableModel mtm) {
      out.add(mtm);
    }
  }

  // Prüft, ob die Inhalts-Zelle dieses Mediums gerade in einer Medientabelle bearbeitet wird.
  private static boolean isContentCellCurrentlyEditing(StammbaumFrame frame, Medium m) {
    if (frame == null || !frame.isInitialized()) {
      return false;
    }
    if (m == null) {
      return false;
    }

    // The array holds null for the second view in simple view, and the loop skips it like any
    // missing panel.
    for (PersonView pv : new PersonView[] { frame.getPersonView(), frame.isSimpleView() ? null : frame.getPersonView2() }) {
      if (pv == null || pv.getPersonPanel() == null || pv.getPersonPanel().getMediaPanel() == null) {
        continue;
      }
      final MediaTablePanel mediaPanel = pv.getPersonPanel().getMediaPanel();
      final JTable table = mediaPanel.getTable();
      if (table == null || !table.isEditing()) {
        continue;
      }
      final int edViewRow = table.getEditingRow();
      final int edViewCol = table.getEditingColumn();
      if (edViewRow < 0 || edViewCol < 0) {
        continue;
      }
      // Editor indices are in view space; converting to model space handles reordered columns and
      // sorted rows before comparing with CONTENT_IDX.
      final int edModelCol = table.convertColumnIndexToModel(edViewCol);
      if (edModelCol != MediaTableModel.CONTENT_IDX) {
        continue;
      }
      final int edModelRow = table.convertRowIndexToModel(edViewRow);
      AdvancedTableModel tableModel = mediaPanel.getTableModel();
      if (!(tableModel instanceof MediaTableModel mtm)) {
        continue;
      }
      if (edModelRow < 0 || edModelRow >= mtm.getRowCount()) {
        continue;
      }

      final Medium editing = mtm.getDatasetAt(edModelRow);
      // Compared by id, because the row object and the live medium need not be the same instance.
      if (editing.getId() == m.getId()) {
        return true;
      }
    }
    return false;
  }

  // Prüft, ob die Inhalts-Spalte dieses Mediums in einem Buffer der sichtbaren Tabellen geändert wurde.
  private static boolean isContentModifiedInAnyBuffer(StammbaumFrame frame, Medium m) {
    for (MediaTableModel mtm : getActiveMediaTableModels(frame)) {
      var buf = mtm.getBuffer();
      if (buf != null && buf.isColumnModified(m, MediaTableModel.CONTENT_IDX)) {
        return true;
      }
    }
    return false;
  }

  // Prüft, ob das Medium in einem Buffer als neuer, noch nicht gespeicherter Datensatz vorliegt.
  private static boolean isNewDatasetInAnyBuffer(StammbaumFrame frame, Medium m) {
    for (MediaTableModel mtm : getActiveMediaTableModels(frame)) {
      var buf = mtm.getBuffer();
      if (buf != null && buf.isNewDataset(m)) {
        return true;
      }
    }
    return false;
  }

  // Prüft, ob irgendeine Spalte des Mediums im Buffer geändert ist.
  private static boolean hasAnyModifiedColumnInBuffer(CellBuffer<Medium> buf, Medium m) {
    if (buf == null) return false;
    // Checks every model column from 0 to COL_COUNT - 1 for a buffered change.
    for (int col = 0; col < MediaTableModel.COL_COUNT; col++) {
      if (buf.isColumnModified(m, col)) {
        return true;
      }
    }
    return false;
  }

  // Prüft, ob irgendeine Spalte des Mediums in einem der Buffer geändert ist.
  private static boolean hasAnyModifiedColumnInBuffers(StammbaumFrame frame, Medium m) {
    for (MediaTableModel mtm : getActiveMediaTableModels(frame)) {
      var buf = mtm.getBuffer();
      if (hasAnyModifiedColumnInBuffer(buf, m)) {
        return true;
      }
    }
    return false;
  }

  // Trägt die Inhaltsänderung in jeden Buffer ein, der bereits Änderungen an der Zeile des Mediums hält.
  private static void recordContentChangeInBuffers(StammbaumFrame frame, Medium m, MediaContent oldVal, MediaContent newVal) {
    for (MediaTableModel mtm : getActiveMediaTableModels(frame)) {
      var buf = mtm.getBuffer();
      // Only buffers already holding edits for this row and containing the row get the change, so
      // clean buffers stay unmodified.
      if (!hasAnyModifiedColumnInBuffer(buf, m)) {
        continue;
      }
      if (mtm.getRowById(m.getId()) < 0) {
        continue;
      }
      // The old value is passed along with the new one, presumably so the buffer can track the
      // change against it.
      buf.setValue(m, MediaTableModel.CONTENT_IDX, oldVal, newVal);
    }
  }

  // Ermittelt je Person das Bild mit der kleinsten Position (bei Gleichstand kleinste ID) als Primärbild.
  private Set<Integer> computePrimaryPersonImageIdsOnEdt() {
    if (App.media == null) {
      return Set.of();
    }
    final Set<String> manualSnapshot;
    synchronized (stateLock) {
      // Works on a copy of the manual-Other markers so the lock is not held while building
      // signatures.
      manualSnapshot = new HashSet<>(manualOtherBaseSignatures);
    }
    final Map<Integer, Medium> bestByPersonCat = new HashMap<>();
    for (Medium m : App.media) {
      if (m == null) {
        continue;
      }
      final int catId = m.getCategoryId();
      if (catId <= 0 || catId > MediaCategoryTableModel.ID_OFFSET) {
        continue;
      }
      if (m.getType() != MediaType.Image) {
        continue;
      }
      // Kirchenbuch-Einträge und Sterbebilder kommen als Primärbild nicht in Frage.
      final MediaContent mc = m.getContent();
      if (mc == MediaContent.ParishRegister || mc == MediaContent.DeathCard) {
        continue;
      }
      // Manuell auf Other gesetzte Medien ebenfalls nicht.
      if (!manualSnapshot.isEmpty()) {
        final String baseSig = buildBaseSignature(
            m.getId(), m.getPath(), m.getNotes(), catId, resolveCategoryLabel(m));
        if (manualSnapshot.contains(baseSig)) {
          continue;
        }
      }
      final Medium prev = bestByPersonCat.get(catId);
      // Example: a person with images at position 2 id 10, position 1 id 12 and position 1 id 11
      // gets id 11, the lowest position and, among equals, the lowest id.
      if (prev == null
          || m.getPosition() < prev.getPosition()
          || (m.getPosition() == prev.getPosition() && m.getId() < prev.getId())) {
        bestByPersonCat.put(catId, m);
      }
    }
    final Set<Integer> primaryIds = new HashSet<>(bestByPersonCat.size());
    for (Medium m : bestByPersonCat.values()) {
      primaryIds.add(m.getId());
    }
    return primaryIds;
  }

  /**
   * Sammelt die Kategorie-IDs der sichtbaren Personen: deren eigene ID plus die Kategorien ihrer MediaMaps.
   */
  private static Set<Integer> collectVisiblePersonCategoryIdsOnEdt() {
    final StammbaumFrame frame = StammbaumFrame.getInstance();
    if (frame == null || !frame.isInitialized()) {
      return Set.of();
    }
    final Set<Integer> catIds = new HashSet<>();
    addVisiblePersonCategories(catIds, frame.getPersonView());
    if (!frame.isSimpleView()) {
      addVisiblePersonCategories(catIds, frame.getPersonView2());
    }
    return catIds;
  }

  private static void addVisiblePersonCategories(Set<Integer> out, PersonView pv) {
    if (pv == null) return;
    final Person person = pv.getPerson();
    // The person's own id is added as a category id, since in this class media with a category
    // from 1 to ID_OFFSET belong to the person with that id.
    if (person == null || person.getId() <= 0) return;
    out.add(person.getId());
    if (person.getMediaMaps() == null) return;
    for (MediaMap mm : person.getMediaMaps()) {
      if (mm != null && mm.getCategoryId() > 0) {
        out.add(mm.getCategoryId());
      }
    }
  }

  // Ermittelt den tatsächlichen Dateipfad: Originalpfad, relativ zur DB-Datei oder per Dateiname in den Medienordnern.
  private static String resolveActualPath(String rawPath, PathResolutionContext ctx) {
    // Null or empty paths resolve to the empty string, which resolveMediaPathOnWorker treats as a
    // missing file.
    if (rawPath == null || rawPath.isEmpty()) return "";
    final Path originalPath;
    try {
      originalPath = Paths.get(rawPath);
    } catch (InvalidPathException ignored) {
      // A path the platform cannot parse is returned unchanged and later counts as not found.
      return rawPath;
    }
    if (Files.exists(originalPath)) return rawPath;
    // A relative path is tried against the folder of the database file: "img/a.jpg" with database
    // "/data/tree.db" gives "/data/img/a.jpg".
    if (!originalPath.isAbsolute() && ctx != null && ctx.dbFile() != null && !ctx.dbFile().isEmpty()) {
      try {
        final Path dbParent = Paths.get(ctx.dbFile()).toAbsolutePath().normalize().getParent();
        if (dbParent != null) {
          final Path candidate = dbParent.resolve(originalPath).normalize();
          if (Files.exists(candidate)) return candidate.toString();
        }
      } catch (InvalidPathException ignored) {
        // ignorieren
      }
    }
    // As a last step only the file name is looked up in each media folder in order, and the first
    // existing hit wins.
    final Path fileNamePath = originalPath.getFileName();
    if (fileNamePath == null || ctx == null || ctx.effectiveFolders() == null) {
      return rawPath;
    }
    final String fileName = fileNamePath.toString();
    for (String folder : ctx.effectiveFolders()) {
      try {
        final Path candidate = Paths.get(folder, fileName);
        if (Files.exists(candidate)) return candidate.toString();
      } catch (InvalidPathException ignored) {
        // next
      }
    }
    return rawPath;
  }

  private static ResolvedMediaPath resolveMediaPathOnWorker(String rawPath, PathResolutionContext ctx) {
    final String actualPath = resolveActualPath(rawPath, ctx);
    boolean fileExists = false;
    // A file only counts as existing if it is a regular file; a directory at that path gives
    // false.
    if (!actualPath.isBlank()) {
      try {
        fileExists = Files.isRegularFile(Path.of(actualPath));
      } catch (InvalidPathException | SecurityException ignored) {
        fileExists = false;
      }
    }
    return new ResolvedMediaPath(actualPath, fileExists);
  }

  private static String resolveCategoryLabel(Medium m) {
    // Person categories, ids up to ID_OFFSET, have no label and give the empty string, as does a
    // setup with no categories loaded.
    if (m == null || m.getCategoryId() <= MediaCategoryTableModel.ID_OFFSET || App.mediaCategories == null) {
      return "";
    }
    Category cat = m.getCategory();
    return cat != null && cat.getLabel() != null ? cat.getLabel() : "";
  }

  private static SnapshotMedium createSnapshotMedium(Medium m, PathResolutionContext pathCtx) {
    // Snapshot-Instanzierung auf dem EDT: pathCtx wird gefangen.
    // getActualPath() wird danach auf dem Worker aufgerufen.
    final String rawPath = nonNull(m.getPath());
    final String notes = nonNull(m.getNotes());
    final MediaType type = m.getType();
    final String catLabel = resolveCategoryLabel(m);
    return new SnapshotMedium(
        m.getId(),
        m.getCategoryId(),
        m.getPosition(),
        rawPath,
        pathCtx,
        notes,
        m.getContent(),
        type,
        catLabel);
  }

  private static CandidateSnapshot createCandidateSnapshot(
      Medium m,
      boolean isPrimary,
      boolean forceReclassify,
      long sessionId,
      PathResolutionContext pathCtx) {
    // Snapshot-Erstellung auf dem EDT, ohne Datei-I/O.
    final SnapshotMedium snapMedium = createSnapshotMedium(m, pathCtx);
    final String rawPath = snapMedium.getPath();
    final String notes = snapMedium.getNotes();
    // The label comes from the snapshot's category, which exists only for a non-blank label, so a
    // blank label gives "".
    final String catLabel = snapMedium.getCategory() != null ? nonNull(snapMedium.getCategory().getLabel()) : "";
    // Example: id 42, path "img/a.jpg", notes " x ", category 7 and no label give
    // "42|img/a.jpg|x|7|", and a primary image gets the enqueue key "42|img/a.jpg|x|7||true".
    final String baseSig = buildBaseSignature(m.getId(), rawPath, notes, m.getCategoryId(), catLabel);
    final String enqueueKey = baseSig + "|" + isPrimary;
    return new CandidateSnapshot(
        m.getId(),
        m.getCategoryId(),
        catLabel,
        rawPath,
        notes,
        baseSig,
        enqueueKey,
        isPrimary,
        forceReclassify,
        sessionId,
        snapMedium);
  }

  // Baut die Basis-Signatur aus ID, Pfad, Notizen, Kategorie-ID und Kategorie-Label.
  private static String buildBaseSignature(int id, String rawPath, String notes, int categoryId, String categoryLabel) {
    // Notes and label are trimmed but the path is not, so a change in the path's spacing counts as
    // a different input.
    return id + "|" + nonNull(rawPath) + "|" + nonNull(notes).trim() + "|" + categoryId + "|" + nonNull(categoryLabel).trim();
  }

  // Liefert einen leeren String statt null.
  private static String nonNull(String s) {
    return s != null ? s : "";
  }

  // Unveränderliche Kopie eines Mediums für den Worker; Typ und Kategorie werden beim Erstellen festgehalten,
  // der tatsächliche Pfad wird über den gefangenen PathResolutionContext aufgelöst.
  private static final class SnapshotMedium extends Medium {
    /**
     * Type and category are captured at creation and returned by the overrides below, so the
     * worker never needs the live model to answer them.
     */
    private final PathResolutionContext pathCtx;
    private final MediaType capturedType;
    private final Category capturedCategory;
    // Vom Worker gesetzter Cache des aufgelösten Pfades.
    private volatile String resolvedActualPath;

    SnapshotMedium(int id, int categoryId, int position, String rawPath, PathResolutionContext pathCtx,
                   String notes, MediaContent content, MediaType type, String categoryLabel) {
      setId(id);
      setCategoryId(categoryId);
      setPosition(position);
      setPath(rawPath);
      setNotes(notes);
      setContent(content);
      this.pathCtx = pathCtx;
      // A null type is stored as Document, so classifySnapshotOnWorker treats the medium as not an
      // image.
      this.capturedType = type != null ? type : MediaType.Document;
      // A category object is only built for a non-blank label, which keeps person categories
      // without a category object.
      this.capturedCategory = (categoryLabel != null && !categoryLabel.isBlank())
          ? new Category(categoryId, 0, 0, categoryLabel)
          : null;
    }

    /** Vom Worker nach dem Auflösen des Pfades gesetzt. */
    void setResolvedActualPath(String actualPath) {
      this.resolvedActualPath = actualPath != null ? actualPath : "";
    }

    @Override
    public String getActualPath() {
      // Once the worker has set the path it is returned as is; otherwise it is resolved lazily
      // from the captured context, which touches the file system.
      String cached = resolvedActualPath;
      if (cached != null) return cached;
      // Noch nicht aufgelöst: jetzt auflösen und merken.
      cached = MediaContentAutoClassifier.resolveActualPath(getPath(), pathCtx);
      resolvedActualPath = cached;
      return cached;
    }

    @Override
    public MediaType getType() {
      return capturedType;
    }

    @Override
    public Category getCategory() {
      return capturedCategory;
    }
  }

  /**
   * Everything the worker and the UI flush need about one queued medium; id, category, label, path
   * and notes are compared with the live medium before a result is applied.
   */
  private record CandidateSnapshot(
      int id,
      int categoryId,
      String categoryLabel,
      String rawPath,
      String notes,
      String baseSignature,
      String enqueueKey,
      boolean isPrimaryPersonImage,
      boolean forceReclassify,
      long sessionId,
      SnapshotMedium snapshotMedium) {
  }

  private record PathResolutionContext(String dbFile, List<String> effectiveFolders) {
    /**
     * Read on the event thread so the worker uses the database file and media folders as they were
     * when the snapshot was made; the database file is null when not connected.
     */
    static PathResolutionContext captureOnEdt() {
      String dbFile = DbManager.isConnected() ? DbManager.getFileName() : null;
      List<String> folders = List.copyOf(DbManager.getEffectiveMediaFolders());
      return new PathResolutionContext(dbFile, folders);
    }
  }

  private record ResolvedMediaPath(String actualPath, boolean fileExists) {
  }

  /**
   * didVisualWork is true only when the classifier ran on an existing file; it decides whether the
   * worker pauses before the next normal item.
   */
  private record ClassificationOutcome(MediaContent content, boolean didVisualWork) {
  }

  // Ein auf dem UI-Thread anzuwendendes Klassifikationsergebnis.
  record PendingUiResult(CandidateSnapshot candidate, MediaContent detected) {
  }
}
