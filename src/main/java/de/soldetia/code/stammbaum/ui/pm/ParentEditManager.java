package de.soldetia.code.stammbaum.ui.pm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Registry of edit managers that is consulted before a change of the current
 * view, so that unsaved modifications can be saved or discarded in one place.
 * <p>
 * Each registered {@link EditManager} carries a description (used in dialog
 * messages) and optionally an associated subject object. Queries via
 * {@link #canChange(Object)} only consider entries whose subject is currently
 * active.
 * </p>
 */
public class ParentEditManager {

    /** The single, lazily created registry instance. */
    private static ParentEditManager theInstance = null;

    /** Registered edit managers, keyed by instance, in insertion order. */
    private final Map<EditManager, Entry> entries = new LinkedHashMap<>();

    /**
     * Dialogs and view synchronization are injected so the registry can run without Swing; both
     * are checked for null once here and never reassigned.
     */
    private final EditDialogs dialogs;
    private final ViewSyncContext viewSyncContext;

    private ParentEditManager() {
        this(SwingEditDialogs.INSTANCE, DefaultViewSyncContext.INSTANCE);
    }

    public ParentEditManager(EditDialogs dialogs, ViewSyncContext viewSyncContext) {
        this.dialogs = Objects.requireNonNull(dialogs, "dialogs");
        this.viewSyncContext = Objects.requireNonNull(viewSyncContext, "viewSyncContext");
    }

    /** @return the global registry instance, creating it lazily on first access. */
    public static ParentEditManager getInstance() {
        // Lazy creation without synchronization; two threads reaching this check together could
        // each build an instance, so callers are expected to stay on one thread.
        if (theInstance == null) {
            theInstance = new ParentEditManager();
        }
        return theInstance;
    }

    /**
     * Registers an edit manager along with an optional subject and a
     * human-readable description for use in prompts.
     * <p>Calling this multiple times with the same {@code em} is a no-op.</p>
     * <p>No-op if {@code em} is {@code null}.</p>
     *
     * @param em          the edit manager to track
     * @param subject     optional identifier used by {@link #canChange(Object)}
     * @param description human-readable label used in dialog messages
     */
    public void addEM(EditManager em, Object subject, String description) {
        if (em == null) {
            return;
        }
        // putIfAbsent keeps the first subject and description; a second registration of the same
        // manager with new values is ignored rather than overwriting.
        entries.putIfAbsent(em, new Entry(em, subject, description));
    }

    /**
     * Unregisters the given edit manager. No-op if not registered.
     *
     * @param em the edit manager to remove (may be {@code null})
     */
    public void removeEM(EditManager em) {
        if (em != null) {
            entries.remove(em);
        }
    }

    /**
     * Removes all entries bound to the given subject.
     *
     * @param subject the subject whose entries should be removed (may be {@code null})
     */
    public void removeBySubject(Object subject) {
        if (subject == null) {
            return;
        }
        // Subjects are compared by identity, not equals, so only entries registered with this
        // exact object are dropped.
        entries.values().removeIf(e -> e.subject() == subject);
    }

    /** @return number of registered edit managers */
    public int size() {
        return entries.size();
    }

    /** Removes all registered edit managers. */
    public void clear() {
        entries.clear();
    }

    /**
     * Walks the registered edit managers and, for each modified one whose
     * subject matches and is active, asks the user whether to save, discard,
     * or cancel the change.
     * <p>
     * If the user cancels (or refuses to discard changes that cannot be saved),
     * the walk stops and no further entries are consulted.
     * </p>
     *
     * @param subject the subject to restrict the check to, or {@code null}
     *                to consider all managers regardless of their bound subject
     * @return {@code true} if no registered manager vetoed the change,
     *         {@code false} otherwise
     */
    public boolean canChange(Object subject) {
        // Before the frame is ready no dialog can be shown, so every change is allowed without
        // asking.
        if (!viewSyncContext.isFrameReady()) {
            return true;
        }

        // Iterates over a snapshot because save or reset may register or remove managers while the
        // loop runs.
        for (Entry entry : new ArrayList<>(entries.values())) {
            // Only entries for the given subject whose subject is still active
            if ((subject == null || entry.subject() == subject) && viewSyncContext.isSubjectActive(entry.subject())) {
                // Entries whose subject is no longer active are skipped even when they are
                // modified, so their changes are neither saved nor reset here.
                EditManager em = entry.em();
                if (em.changed()) {
                    if (em.canSave()) {
                        EditDialogs.SaveDecision decision = dialogs.confirmSaveBeforeChange(em.getParent(), entry.description());
                        switch (decision) {
                        case SAVE:
                            em.save();
                            break;
                        case DISCARD:
                            em.reset();
                            break;
                        case CANCEL:
                            // Managers already saved or reset earlier in this walk stay that way;
                            // cancelling only stops the remaining ones.
                            return false;
                        default:
                            break;
                        }
                    } else {
                        // A manager that cannot save offers only discard or abort, so its changes
                        // can never be kept while the view changes.
                        if (dialogs.confirmDiscardChanges(em.getParent(), entry.description())) {
                            em.reset();
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private record Entry(EditManager em, Object subject, String description) { }

}
