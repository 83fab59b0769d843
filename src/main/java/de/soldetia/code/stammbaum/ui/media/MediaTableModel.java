/*
 * Presents the media of the current person as an eleven-column Swing table and keeps each medium's
 * position within its category gap-free. Rows are read straight from getPerson().getMedia(), while
 * new ids, inserts and removals go through the global App.media store. Preview cells are filled
 * lazily from a per-model icon cache, with image files loaded asynchronously. Edits reach the
 * Medium in setValueAtInternal, then afterSetValueAt renumbers positions and tells
 * MediaContentAutoClassifier which media to reclassify or which category order changed, recording
 * changes in the inherited buffer unless the medium is a new dataset.
 */
package de.soldetia.code.stammbaum.ui.media;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.MediaType;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.persist.MediaContentAutoClassifier;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.io.File;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

public class MediaTableModel extends AdvancedTableModel<Medium> {
	private static final long serialVersionUID = 1L;
	/**
	 * Model column numbers; they double as view column ids and sort keys, and COL_COUNT must stay
	 * one past the highest index.
	 */
	public static final int ID_IDX 		= 0;
	public static final int CATEGORY_ID_IDX = 1;
	public static final int CATEGORY_POSITION_IDX = 2;
	public static final int CATEGORY_IDX 	= 3;
	public static final int POSITION_IDX 	= 4;
	public static final int BLOB_IDX 		= 5;
	public static final int STORED_PATH_IDX = 6;
	public static final int ACTUAL_PATH_IDX = 7;
	public static final int TYPE_IDX 		= 8;
	public static final int NOTES_IDX 		= 9;
	public static final int CONTENT_IDX 	= 10;

	public static final int COL_COUNT 		= 11;

	/**
	 * One shared "Standard" view showing five columns, sorted first by the category's position and
	 * then by the medium's position; getDefaultViews returns this same list instance.
	 */
	private static final List<View> DEFAULT_VIEWS = new ArrayList<>();
	static {
		View view = new View("Standard");
		view.addColumn(createColumn(CATEGORY_IDX));
		view.addColumn(createColumn(TYPE_IDX));
		view.addColumn(createColumn(BLOB_IDX));
		view.addColumn(createColumn(CONTENT_IDX));
		view.addColumn(createColumn(NOTES_IDX));
		view.addColumnSort(new ColumnSort(CATEGORY_POSITION_IDX, 0));
		view.addColumnSort(new ColumnSort(POSITION_IDX, 0));
		DEFAULT_VIEWS.add(view);
	}
	/**
	 * Keys are the stored path for image previews and "sys:" plus the actual path for system icons
	 * of other file types.
	 */
	private Map<String, Icon> imageCache;
	/**
	 * True only while reset() runs, so restoring a category value does not renumber positions or
	 * write to the buffer.
	 */
	private boolean resetting = false;

	public MediaTableModel() {
		imageCache = new HashMap<>();
	}

	/** Ensures the next call to {@link #getValueAt(int,int)} loads a fresh icon for this {@code stored} path. */
	public void evictCachedIcon(String stored) {
		if (stored != null) {
			imageCache.remove(stored);
			// Both key forms are removed because the caller may not know which kind of icon was
			// cached for the path.
			imageCache.remove("sys:" + stored);
		}
	}

	/**
	 * Drops all cached preview icons so table cells do not keep drawing stale in-memory icons.
	 */
	public void clearImageCache() {
		imageCache.clear();
	}

	@Override
	public DatasetType getDatasetType() {
		return DatasetType.Medium;
	}

	@Override
	protected void setPersonInternal(Person person) {
		super.setPersonInternal(person);
		// Icons of the previous person's media are discarded so their cells cannot be matched by
		// path later.
		imageCache.clear();
	}

	@Override
	public int getPositionIndex() {
		return POSITION_IDX;
	}

	@Override
	public String getColumnName(int col) {
		return switch (col) {
			case ID_IDX         -> I18n.t("media.col.id");
			case CATEGORY_ID_IDX -> I18n.t("media.col.catId");
			case CATEGORY_POSITION_IDX -> I18n.t("media.col.catPos");
			case CATEGORY_IDX   -> I18n.t("media.col.category");
			case POSITION_IDX   -> I18n.t("media.col.position");
			case BLOB_IDX       -> I18n.t("media.col.object");
			case STORED_PATH_IDX -> I18n.t("media.col.storedPath");
			case ACTUAL_PATH_IDX -> I18n.t("media.col.actualPath");
			case TYPE_IDX       -> I18n.t("media.col.type");
			case NOTES_IDX      -> I18n.t("media.col.notes");
			case CONTENT_IDX    -> I18n.t("media.col.content");
			default -> null;
		};
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return switch (col) {
			case ID_IDX -> Integer.class;
			case CATEGORY_ID_IDX -> Integer.class;
			case CATEGORY_POSITION_IDX -> Integer.class;
			case CATEGORY_IDX -> Category.class;
			case POSITION_IDX -> Integer.class;
			case BLOB_IDX -> Icon.class;
			case TYPE_IDX -> MediaType.class;
			case CONTENT_IDX -> MediaContent.class;
			default -> String.class;
		};
	}

	@Override
	public int getRowCount() {
		// Requires a current person; with none set this call fails.
		return getPerson().getMedia().size();
	}

	@Override
	public int getColumnCount() {
		return COL_COUNT;
	}

	public int getLastId() {
		// Ids come from the global media store, so a new id is unique across all persons, not only
		// within this table.
		return App.media.getLastId();
	}

	@Override
	public Medium getDatasetAt(int row) {
		return getPerson().getMedia().get(row);
	}

	@Override
	public Object getValueAt(int row, int col) {
		Medium medium = getDatasetAt(row);
		return getValueAt(medium, col);
	}

	@Override
	public Object getValueAt(Medium medium, int col) {
		switch (col) {
			case ID_IDX:
				return medium.getId();
			case CATEGORY_ID_IDX:
				return medium.getCategoryId();
			case CATEGORY_POSITION_IDX: {
				MediaMap mm = getPerson().getMediaMapByCategoryId(medium.getCategoryId());
				// Media whose category has no map entry get Integer.MAX_VALUE, so they sort after
				// every mapped category.
				return mm != null ? mm.getPosition() : Integer.MAX_VALUE;
			}
			case CATEGORY_IDX:
				return medium.getCategory();
			case POSITION_IDX:
				return medium.getPosition();
			case BLOB_IDX:
				// Non-image files show the platform's 32x32 file icon for the actual path, cached
				// under the "sys:" key.
				if (medium.getType() != MediaType.Image) {
					String actualPath = medium.getActualPath();
					if (actualPath == null || actualPath.isBlank()) {
						return ImageManager.emptyIcon;
					}
					String cacheKey = "sys:" + actualPath;
					Icon cachedSysIcon = imageCache.get(cacheKey);
					if (cachedSysIcon != null) {
						return cachedSysIcon;
					}
					File file = new File(actualPath);
					// A missing file is not cached, so the icon appears once the file exists and
					// the cell is repainted.
					if (!file.exists()) {
						return ImageManager.emptyIcon;
					}
					Icon systemIcon = FileSystemView.getFileSystemView().getSystemIcon(file, 32, 32);
					if (systemIcon != null) {
						imageCache.put(cacheKey, systemIcon);
						return systemIcon;
					}
					return ImageManager.emptyIcon;
				}
				// Images return dummyIcon until the async load finishes; the callback stores the
				// icon only if the person is unchanged, then finds the row again by id because
				// rows may have moved, and fires a cell update so the table asks again and hits
				// the cache.
				var path = medium.getPath();
				var image = imageCache.get(path);
				if (image != null) {
					return image;
				}
				Person p = getPerson();
				ImageManager.loadIconAsync(path, icon -> {
					if (icon != null && p == getPerson()) {
						imageCache.put(path, icon);
						int row = getRowById(medium.getId());
						if (row >= 0) {
							fireTableCellUpdated(row, col);
						}
					}
				});
				return ImageManager.dummyIcon;
			case STORED_PATH_IDX:
				return medium.getPath();
			case ACTUAL_PATH_IDX:
				return medium.getActualPath();
			case TYPE_IDX:
				return medium.getType();
			case NOTES_IDX:
				return medium.getNotes();
			case CONTENT_IDX:
				return medium.getContent();
			default:
				// Any column outside 0..10 is rejected rather than answered with null.
				throw new InvalidParameterException("" + col);
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		switch (col) {
			case CATEGORY_IDX:
			case CONTENT_IDX:
			case NOTES_IDX:
				return true;
		}
		return false;
	}

	@Override
	public void reset() {
		// The finally block keeps a failing reset from leaving the flag set and blocking later
		// renumbering.
		resetting = true;
		try {
			super.reset();
		}
		finally {
			resetting = false;
		}
	}

	@Override
	protected void afterReset() {
		// Unsaved persons (id 0 or less) are skipped; otherwise all auto-qualified flags are
		// dropped and the person's id is passed as a category id, the same fallback
		// configNewDataset uses.
		Person p = getPerson();
		if (p == null || p.getId() <= 0) {
			return;
		}
		for (Medium m : p.getMedia()) {
			if (m != null) {
				MediaContentAutoClassifier.getInstance().clearAutoQualified(m.getId());
			}
		}
		MediaContentAutoClassifier.getInstance().onCategoryOrderChanged(p.getId());
	}

	@Override
	protected void afterAddDataset(Medium medium, int row) {
		if (medium == null) {
			return;
		}
		// Neue Dateien sofort zur Klassifizierung einreihen.
		if (medium.getContent() == MediaContent.Other
				&& medium.getPath() != null && !medium.getPath().isBlank()) {
			MediaContentAutoClassifier.getInstance().enqueueUrgent(medium);
		}
	}

	@Override
	protected void afterSetValueAt(Object value, Medium medium, int row, int col) {
		if (medium == null) {
			return;
		}
		MediaContentAutoClassifier autoClassifier = MediaContentAutoClassifier.getInstance();
		// A manual content choice replaces any automatic one; choosing Other is remembered as
		// manual so it is not overwritten.
		if (col == CONTENT_IDX) {
			autoClassifier.clearAutoQualified(medium.getId());
			if (medium.getContent() == MediaContent.Other) {
				autoClassifier.markManualOther(medium);
			}
			else {
				autoClassifier.clearManualOther(medium);
			}
			if (medium.getContent() == MediaContent.ParishRegister
					|| medium.getContent() == MediaContent.DeathCard
					|| medium.getContent() == MediaContent.Other) {
				autoClassifier.onCategoryOrderChanged(medium.getCategoryId());
			}
		}
		else if (col == ACTUAL_PATH_IDX || col == NOTES_IDX || col == CATEGORY_IDX) {
			if (col == ACTUAL_PATH_IDX) {
				evictCachedIcon(medium.getPath());
				evictCachedIcon(medium.getActualPath());
			}
			// If the current content was set automatically, it goes back to Other and any buffered
			// content change is dropped, so the classifier decides again from the changed
			// category, path or notes.
			if (autoClassifier.isAutoQualified(medium.getId())) {
				// Besonderheit: Beim Ändern von Kategorie, Pfad oder Beschreibung sofort klassifizieren.
				autoClassifier.clearAutoQualified(medium.getId());
				medium.setContent(MediaContent.Other);
				if (!getBuffer().isNewDataset(medium)) {
					getBuffer().clearColumn(medium, CONTENT_IDX);
				}
				fireTableCellUpdated(row, CONTENT_IDX);
			}
			// Queued only when the user has no pending content change of their own for this
			// medium.
			if (medium.getContent() == MediaContent.Other && !getBuffer().isColumnModified(medium, CONTENT_IDX)) {
				autoClassifier.enqueueUrgent(medium);
			}
			if (col == CATEGORY_IDX) {
				autoClassifier.onCategoryOrderChanged(medium.getCategoryId());
			}
		}
		else if (col == POSITION_IDX) {
			autoClassifier.onCategoryOrderChanged(medium.getCategoryId());
		}
	}

	@Override
	public void setValueAtInternal(Object value, Medium medium, int col) {
		switch (col) {
			case CATEGORY_IDX: {
				// Picking the same category, or a value that is not a Category, changes nothing.
				if (value instanceof Category c && c.getId() != medium.getCategoryId()) {
					int oldCategoryId = medium.getCategoryId();
					// neue Position definieren, bevor das Medium der Kategorie angehört (es zählt sich
					// sonst selbst mit)
					int position = getNewPosition(c.getId());
					medium.setCategoryId(c.getId());
					if (!resetting) {
						if (position != medium.getPosition()) {
							if (!getBuffer().isNewDataset(medium)) {
								// Example: a medium at position 2 of category A (1, 2, 3) moves to
								// B, whose highest position is 4; it gets 5 with the change
								// buffered, and A is compacted to 1, 2.
								getBuffer().setValue(medium, POSITION_IDX, medium.getPosition(), position);
							}
							medium.setPosition(position);
						}
						compactCategoryPositionsInMemory(oldCategoryId);
					}
				}
			} break;
			case POSITION_IDX: {
				// Accepts a Number or its text form; non-numeric text throws
				// NumberFormatException.
				medium.setPosition(value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString()));
			} break;
			case ACTUAL_PATH_IDX: {
				// Keys are evicted before the path changes, since afterwards the old keys can no
				// longer be derived.
				evictCachedIcon(medium.getPath());
				evictCachedIcon(medium.getActualPath());
				// Null is stored as an empty string, which the preview code treats as having no
				// file.
				medium.setPath(value != null ? value.toString() : "");
			} break;
			case NOTES_IDX: {
				medium.setNotes(value != null ? value.toString() : "");
			} break;
			case CONTENT_IDX: {
				// Any value that is not a MediaContent becomes Other.
				medium.setContent(value instanceof MediaContent mc ? mc : MediaContent.Other);
			} break;
			default:
				throw new InvalidParameterException("" + col);
		}
	}

	@Override
	protected void addDatasetInternal(Medium medium) {
		App.media.add(medium);
	}

	@Override
	public Medium createDefaultDataset() {
		return new Medium();
	}

	@Override
	public void configNewDataset(Medium medium) {
		// When the category is unset or not mapped for this person, the person's own id serves as
		// the category id; the position is then appended after that category's current maximum.
		medium.setId(getLastId() + 1);
		int catId = medium.getCategoryId();
		if (catId <= 0 || getPerson().getMediaMapByCategoryId(catId) == null) {
			catId = getPerson().getId();
		}
		medium.setCategoryId(catId);
		int position = getNewPosition(catId);
		medium.setPosition(position);
	}

	@Override
	protected Medium removeDatasetAtInternal(int row) {
		Medium medium = getDatasetAt(row);
		// Removal works on the global store; the row leaves the table only if the person's media
		// list reflects that store.
		App.media.remove(medium);
		return medium;
	}

	@Override
	protected void afterRemoveDataset(Medium medium) {
		removePosition(medium);
	}

	/**
	 * Berechnet die nächste freie Position innerhalb einer Kategorie.
	 *
	 * @param categoryId  Kategorie-ID
	 * @return            Position
	 */
	public int getNewPosition(int categoryId) {
		// Scans all media of the category in App.media, not just this table: positions 1, 2 and 5
		// give 6, and an empty category gives 1.
		int position = 0;
		for (Medium m : App.media.categoryMedia(categoryId)) {
			position = Math.max(position, m.getPosition());
		}
		return position + 1;
	}

	/**
	 * Lückenloses POSITION_IDX 1..n in der Tabelle setzen — sofort sichtbar, ohne DB-Positions-Update bis OK.
	 */
	private void compactCategoryPositionsInMemory(int categoryId) {
		// Row indices are collected, sorted by current position and numbered 1..n; positions 1, 3,
		// 4 become 1, 2, 3, each change is buffered for saved media and its cell repainted, and
		// nothing goes to the database yet.
		List<Integer> rows = new ArrayList<>();
		for (int r = 0; r < getRowCount(); r++) {
			if (getDatasetAt(r).getCategoryId() == categoryId) {
				rows.add(r);
			}
		}
		rows.sort((r1, r2) -> Integer.compare(getDatasetAt(r1).getPosition(), getDatasetAt(r2).getPosition()));
		int expectedPos = 1;
		for (int r : rows) {
			Medium m = getDatasetAt(r);
			if (m.getPosition() != expectedPos) {
				int oldPos = m.getPosition();
				m.setPosition(expectedPos);
				if (!getBuffer().isNewDataset(m)) {
					getBuffer().setValue(m, POSITION_IDX, oldPos, expectedPos);
				}
				fireTableCellUpdated(r, POSITION_IDX);
			}
			expectedPos++;
		}
	}

	/**
	 * Nummeriert die verbleibenden Medien der Kategorie eines gelöschten Mediums lückenlos neu.
	 *
	 * @param deletedMedium	gelöschtes Medium
	 */
	private void removePosition(Medium deletedMedium) {
		// Unlike the in-memory compaction, saved media get their new position written to the
		// database at once and their buffered position cleared, and media with a pending position
		// edit are rewritten even when already in place.
		List<Medium> categoryMedia = new ArrayList<>();
		for (Medium m : getPerson().getMedia()) {
			if (m.getCategoryId() == deletedMedium.getCategoryId()) {
				categoryMedia.add(m);
			}
		}
		categoryMedia.sort((m1, m2) -> Integer.compare(m1.getPosition(), m2.getPosition()));
		boolean updated = false;
		int expectedPos = 1;
		for (Medium m : categoryMedia) {
			boolean dirtyPos = getBuffer().isColumnModified(m, POSITION_IDX);
			if (m.getPosition() != expectedPos || dirtyPos) {
				m.setPosition(expectedPos);
				updated = true;
				if (!getBuffer().isNewDataset(m)) {
					// Position direkt in der DB aktualisieren
					try {
						DbManager.updateMediumPosition(m.getId(), expectedPos);
						getBuffer().clearColumn(m, POSITION_IDX);
					}
					catch (SQLException e) {
						// On an SQL error only the stack trace is printed; the in-memory position
						// stays changed and its buffer entry is kept, and the loop continues.
						e.printStackTrace();
					}
				}
			}
			expectedPos++;
		}
		if (updated) {
			// Repainting is deferred to the event thread and skipped when the table has become
			// empty.
			SwingUtilities.invokeLater(() -> {
				if (getRowCount() > 0) {
					fireColumnUpdate(POSITION_IDX);
				}
			});
		}
		// The classifier is notified even if no position changed.
		MediaContentAutoClassifier.getInstance().onCategoryOrderChanged(deletedMedium.getCategoryId());
	}

	@Override
	public List<View> getDefaultViews() {
		return DEFAULT_VIEWS;
	}

	private static Column createColumn(int col) {
		return new Column(col, getColumnDefaultWidthInternal(col));
	}

	@Override
	public int getColumnDefaultWidth(int col) {
		return getColumnDefaultWidthInternal(col);
	}

	/**
	 * Stored and actual path share the widest column; any unknown index gets 100.
	 */
	public static int getColumnDefaultWidthInternal(int col) {
		switch (col) {
			case CATEGORY_ID_IDX:			return 40;
			case CATEGORY_POSITION_IDX:		return 40;
			case CATEGORY_IDX:				return 80;
			case POSITION_IDX:				return 40;
			case BLOB_IDX:					return 150;
			case STORED_PATH_IDX:
			case ACTUAL_PATH_IDX:			return 200;
			case TYPE_IDX:					return 80;
			case NOTES_IDX:					return 100;
			case CONTENT_IDX: 				return 110;
			case ID_IDX:					return 40;
			default:						return 100;
		}
	}
}
