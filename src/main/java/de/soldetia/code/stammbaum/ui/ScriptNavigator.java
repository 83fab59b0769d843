/*
 * Turns a script result target into a jump inside the main window. navigate dispatches on the
 * target's record type, makes the owning person current in the simple view, picks a person-panel
 * tab and then focuses a field, sub-dataset or media row. When no owner can be found, it opens the
 * file with the desktop instead, or shows the two images side by side. Every path goes through the
 * single StammbaumFrame instance and reads the person, media and media-map lists held statically
 * on App. assignUnlinkedFileToPerson lets the user choose one person, then stores the file as a
 * new medium both in the database and in memory.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.MediaContentAutoClassifier;
import de.soldetia.code.stammbaum.scripts.ScriptNavigationTarget;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.ui.media.MediaTablePanel;
import de.soldetia.code.stammbaum.ui.pm.SelectionListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public final class ScriptNavigator {

	/**
	 * Only static methods, so the private constructor prevents instances.
	 */
	private ScriptNavigator() {
	}

	/**
	 * Only checks for null, so any non-null target counts as navigable, even one that navigate
	 * later finds nothing to show for.
	 */
	public static boolean canNavigate(ScriptNavigationTarget target) {
		return target != null;
	}

	/**
	 * Each branch returns after it has handled its target, so at most one branch runs; a target of
	 * any other subtype is ignored.
	 */
	public static void navigate(Window sourceWindow, ScriptNavigationTarget target) {
		if (target == null) {
			return;
		}
		StammbaumFrame frame = StammbaumFrame.getInstance();
		if (frame == null) {
			return;
		}

		if (target instanceof ScriptNavigationTarget.PersonField pf) {
			Person p = selectSinglePerson(frame, pf.personId(), PersonPanelTabs.Overview);
			if (p != null) {
				// Field focus comes only after selectSinglePerson has made the person current,
				// because the overview panel shows the current person.
				frame.getPersonView().getPersonPanel().getOverviewPanel().focusPersonField(pf.fieldIdx());
				bringFrameVisible(frame);
			}
			return;
		}
		if (target instanceof ScriptNavigationTarget.PersonNotes pn) {
			Person p = selectSinglePerson(frame, pn.personId(), PersonPanelTabs.Details);
			if (p != null) {
				bringFrameVisible(frame);
			}
			return;
		}
		if (target instanceof ScriptNavigationTarget.SubDataset sd) {
			Person p = selectSinglePerson(frame, sd.personId(), PersonPanelTabs.Overview);
			if (p != null) {
				frame.getPersonView().getPersonPanel().getOverviewPanel().focusSubDataset(sd.datasetType(), sd.datasetId());
				bringFrameVisible(frame);
			}
			return;
		}
		if (target instanceof ScriptNavigationTarget.PersonPairCompare ppc) {
			// Both ids must resolve to persons. Equal ids open the ordinary single view, and
			// distinct ids open a pair comparison with 0 as both medium ids.
			Person p1 = App.persons != null ? App.persons.getById(ppc.person1Id()) : null;
			Person p2 = App.persons != null ? App.persons.getById(ppc.person2Id()) : null;
			if (p1 == null || p2 == null) {
				return;
			}
			if (p1.getId() == p2.getId()) {
				selectSinglePerson(frame, p1.getId(), PersonPanelTabs.Overview);
			} else {
				frame.getPersonViews().openPairForComparison(p1, p2, PersonPanelTabs.Overview, 0, 0);
			}
			bringFrameVisible(frame);
			return;
		}
		if (target instanceof ScriptNavigationTarget.MediumEntry me) {
			// If the owner cannot be resolved, or selecting that person fails, the branch falls
			// through to opening the file with the desktop application.
			int ownerId = resolveOwnerPersonId(me.personId(), me.mediumId());
			if (ownerId > 0) {
				Person p = selectSinglePerson(frame, ownerId, PersonPanelTabs.MediaTable);
				if (p != null) {
					MediaTablePanel mtp = frame.getPersonView().getPersonPanel().getMediaPanel();
					if (mtp != null && mtp.getTableModel() != null && me.mediumId() > 0) {
						int row = mtp.getTableModel().getRowById(me.mediumId());
						// getRowById gives a negative row when the medium is not in the table, and
						// no row is selected then.
						if (row >= 0) {
							mtp.selectRow(row);
						}
					}
					bringFrameVisible(frame);
					return;
				}
			}
			openExternalFile(sourceWindow, me.filePath());
			return;
		}
		if (target instanceof ScriptNavigationTarget.MediaPairCompare mpc) {
			int p1Id = resolveOwnerPersonId(mpc.person1Id(), mpc.medium1Id());
			int p2Id = resolveOwnerPersonId(mpc.person2Id(), mpc.medium2Id());
			Person p1 = p1Id > 0 && App.persons != null ? App.persons.getById(p1Id) : null;
			Person p2 = p2Id > 0 && App.persons != null ? App.persons.getById(p2Id) : null;
			// The pair view is used only for two distinct known owners. With one owner or none,
			// the first owner's medium row is selected if possible, and the two files are still
			// compared in the image dialog.
			if (p1 == null || p2 == null || p1.getId() == p2.getId()) {
				if (p1 != null) {
					selectSinglePerson(frame, p1.getId(), PersonPanelTabs.MediaTable);
					MediaTablePanel mtp = frame.getPersonView().getPersonPanel().getMediaPanel();
					if (mtp != null && mtp.getTableModel() != null && mpc.medium1Id() > 0) {
						int r = mtp.getTableModel().getRowById(mpc.medium1Id());
						if (r >= 0) {
							mtp.selectRow(r);
						}
					}
				}
				// The dialog is parented to the window that asked for navigation, or to the main
				// frame when none was given.
				showSideBySideImageDialog(sourceWindow != null ? sourceWindow : frame, mpc.path1(), mpc.path2());
				return;
			}
			frame.getPersonViews().openPairForComparison(p1, p2, PersonPanelTabs.MediaTable, mpc.medium1Id(), mpc.medium2Id());
			bringFrameVisible(frame);
			return;
		}
		if (target instanceof ScriptNavigationTarget.UnlinkedFile uf) {
			openExternalFile(sourceWindow, uf.filePath());
		}
	}

	public static boolean assignUnlinkedFileToPerson(Window ownerWindow, String filePath) {
		// The license check runs before any other check, so an unlicensed call returns false
		// before the path or the database is looked at.
		if (!LicenseHandler.requirePremiumLicense(ownerWindow)) {
			return false;
		}
		if (filePath == null || filePath.isBlank() || !DbManager.isConnected()) {
			return false;
		}
		File f = new File(filePath);
		if (!f.isFile()) {
			return false;
		}
		StammbaumFrame frame = StammbaumFrame.getInstance();
		if (frame == null) {
			return false;
		}
		// A one-element array lets the anonymous listener store the chosen id, since it can only
		// capture effectively final locals.
		final int[] chosenPersonId = {0};
		final SelectPersonsDialog dlg = new SelectPersonsDialog(frame,
			frame.getPersonView(),
			I18n.t("scriptsDialog.assignPersonTitle"),
			frame.getPersonView().getPerson(),
			ListSelectionModel.SINGLE_SELECTION);
		dlg.setSelectionListener(new SelectionListener() {
			@Override
			public void doTakeOver(int[] datasetIds) {
				if (datasetIds != null && datasetIds.length > 0) {
					chosenPersonId[0] = datasetIds[0];
				}
			}
			@Override
			public void doOk(int[] datasetIds) {
				// OK records the first selected id the same way a take-over does. Cancel leaves
				// the id at 0, so the method returns false.
				doTakeOver(datasetIds);
				dlg.dispose();
			}
			@Override
			public void doCancel() {
				dlg.dispose();
			}
		});
		if (ownerWindow != null) {
			dlg.setLocationRelativeTo(ownerWindow);
		}
		dlg.setVisible(true);
		// chosenPersonId is read right after setVisible returns, so it holds a person only if a
		// selection was made before that point.
		if (chosenPersonId[0] <= 0 || App.persons == null) {
			return false;
		}
		Person person = App.persons.getById(chosenPersonId[0]);
		if (person == null) {
			return false;
		}
		try {
			// The new id is one above the last used id. The position is one above the highest
			// position among the person's existing media, and at least 1: positions 1, 2 and 5
			// give 6, and no media gives 1.
			int nextId = App.media.getLastId() + 1;
			int nextPos = 1;
			for (Medium existing : App.media.getMedia(person.getId())) {
				nextPos = Math.max(nextPos, existing.getPosition() + 1);
			}
			Medium m = new Medium();
			m.setId(nextId);
			// The person id is stored as the category id. resolveOwnerPersonId reads ids in
			// 1..ID_OFFSET back as person ids.
			m.setCategoryId(person.getId());
			m.setPosition(nextPos);
			m.setPath(f.getAbsolutePath());
			// The database insert comes before the in-memory add, so a failing insert leaves
			// App.media unchanged and ends in the error dialog.
			DbManager.insertMedium(m);
			App.media.add(m);
			MediaContentAutoClassifier.getInstance().enqueueUrgent(List.of(m));
			frame.refreshAfterScript(false);
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(ownerWindow, I18n.t("error.dbUpdate"), I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Returns without a dialog only when neither path is an existing file. If just one exists, the
	 * other card shows placeholders. The dialog is modal.
	 */
	public static void showSideBySideImageDialog(Window parent, String path1, String path2) {
		File f1 = path1 != null ? new File(path1) : null;
		File f2 = path2 != null ? new File(path2) : null;
		if ((f1 == null || !f1.isFile()) && (f2 == null || !f2.isFile())) {
			return;
		}
		ScaleDialog dlg = new ScaleDialog(parent);
		dlg.setTitle(I18n.t("scriptsDialog.imageCompare.title"));
		dlg.setModal(true);
		dlg.setResizable(true);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		ScalePanel root = new ScalePanel(ScaleMode.SCALE);
		root.setLayout(new BorderLayout(0, 0));
		dlg.setContentPane(root);
		ScalePanel grid = new ScalePanel(ScaleMode.SCALE);
		grid.setLayout(new GridLayout(1, 2, 12, 0));
		grid.setBorder(BorderFactory.createEmptyBorder(12, 12, 10, 12));
		grid.add(buildImagePreviewCard(dlg, f1, "A"));
		grid.add(buildImagePreviewCard(dlg, f2, "B"));
		root.add(BorderLayout.CENTER, grid);
		UiKit.DialogFooter footer = new UiKit.DialogFooter();
		ScaleButton btnClose = footer.addCloseButton(e -> dlg.dispose());
		dlg.getRootPane().setDefaultButton(btnClose);
		// Escape closes the dialog like the close button, which is also the default button for
		// Enter.
		dlg.getRootPane().registerKeyboardAction(e -> dlg.dispose(),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		root.add(BorderLayout.SOUTH, footer);
		// The panel is scaled before pack so the packed size includes the scaling. The size is
		// then raised to at least 720 by 460.
		root.scale(1.0);
		dlg.pack();
		dlg.setSize(Math.max(720, dlg.getWidth()), Math.max(460, dlg.getHeight()));
		dlg.setLocationRelativeTo(parent);
		App.applyWindowAppearance(dlg);
		dlg.setVisible(true);
	}

	/**
	 * Builds one preview card: a thumbnail, a size line, the folder and an open button. A null
	 * file yields only a "-" title and a "-" size line.
	 */
	private static UiKit.CardPanel buildImagePreviewCard(Window owner, File file, String badge) {
		String name = file != null ? file.getName() : "-";
		UiKit.CardPanel card = new UiKit.CardPanel(badge + ": " + name);
		card.setSubtleSurface(true);
		JLabel imgLabel = new JLabel("", JLabel.CENTER);
		imgLabel.setPreferredSize(new Dimension(300, 240));
		String metaText = "-";
		if (file != null && file.isFile()) {
			// Adding 512 rounds the size to the nearest KB, with at least 1: 1536 bytes give 2 KB,
			// and 100 bytes give 0, raised to 1.
			long kb = Math.max(1L, (file.length() + 512L) / 1024L);
			try {
				BufferedImage bi = ImageIO.read(file);
				if (bi != null) {
					metaText = bi.getWidth() + " × " + bi.getHeight() + " px  ·  " + kb + " KB";
					// The factor fits the image into 290 by 230, and min(1.0) stops small images
					// from being enlarged. For example, 1000 by 500 gives min(0.29, 0.46), so 290
					// by 145, while 200 by 100 stays 200 by 100.
					double scale = Math.min(290.0 / Math.max(1, bi.getWidth()), 230.0 / Math.max(1, bi.getHeight()));
					int w = Math.max(1, (int)Math.round(bi.getWidth() * Math.min(1.0, scale)));
					int h = Math.max(1, (int)Math.round(bi.getHeight() * Math.min(1.0, scale)));
					Image scaled = bi.getScaledInstance(w, h, Image.SCALE_SMOOTH);
					imgLabel.setIcon(new ImageIcon(scaled));
				}
				else {
					metaText = kb + " KB";
				}
			}
			catch (Exception ex) {
				metaText = kb + " KB";
			}
		}
		card.addFullWidth(imgLabel, true);
		ScaleLabel lblMeta = new ScaleLabel(metaText);
		card.addFullWidth(lblMeta, false);
		if (file != null) {
			// Shows the containing folder, or the path itself when it has no parent.
			ScaleLabel lblPath = new ScaleLabel(file.getParent() != null ? file.getParent() : file.getPath());
			lblPath.setForeground(UiKit.subtleTextColor());
			card.addFullWidth(lblPath, false);
			ScaleButton btnOpen = new ScaleButton(I18n.t("common.open"));
			UiKit.styleSecondaryButton(btnOpen);
			// The button is still shown for a file that no longer exists, but it is disabled.
			btnOpen.setEnabled(file.isFile());
			btnOpen.addActionListener(e -> openExternalFile(owner, file.getAbsolutePath()));
			card.addFullWidth(btnOpen, false);
		}
		return card;
	}

	/**
	 * Returns null, with nothing focused, when the id is not positive, the person is unknown, the
	 * switch to the simple view is refused, or the view does not take the person.
	 */
	private static Person selectSinglePerson(StammbaumFrame frame, int personId, PersonPanelTabs tab) {
		if (personId <= 0 || App.persons == null) {
			return null;
		}
		Person p = App.persons.getById(personId);
		if (p == null) {
			return null;
		}
		if (!frame.isSimpleView() && !frame.changeView(true)) {
			return null;
		}
		PersonView pv = frame.getPersonView();
		pv.setPerson(p);
		if (pv.getPerson() != p) {
			return null;
		}
		int row = App.persons.getRow(p);
		if (row >= 0) {
			pv.getTablePanel().selectRow(row);
		}
		if (tab != null && pv.getPersonPanel() != null) {
			// The tab enum's ordinal is used directly as the tab index, so the enum order must
			// match the panel's tab order.
			pv.getPersonPanel().setSelectedIndex(tab.ordinal());
		}
		return p;
	}

	private static int resolveOwnerPersonId(int explicitPersonId, int mediumId) {
		// An explicit id wins if that person exists. Otherwise the owner is derived from the
		// medium's category, and 0 means no owner was found.
		if (explicitPersonId > 0 && App.persons != null && App.persons.getById(explicitPersonId) != null) {
			return explicitPersonId;
		}
		if (mediumId <= 0 || App.media == null) {
			return 0;
		}
		Medium found = null;
		for (Medium m : App.media) {
			if (m != null && m.getId() == mediumId) {
				found = m;
				break;
			}
		}
		if (found == null) {
			return 0;
		}
		int catId = found.getCategoryId();
		// Only category ids from 1 up to ID_OFFSET are taken as person ids. Other ids are looked
		// up in the media maps, and the first map that leads to an existing person wins.
		if (catId > 0 && catId <= MediaCategoryTableModel.ID_OFFSET && App.persons != null && App.persons.getById(catId) != null) {
			return catId;
		}
		if (App.mediaMaps != null) {
			for (MediaMap mm : App.mediaMaps) {
				if (mm != null && mm.getCategoryId() == catId && mm.getPersonId() > 0 && App.persons != null && App.persons.getById(mm.getPersonId()) != null) {
					return mm.getPersonId();
				}
			}
		}
		return 0;
	}

	public static void openExternalFile(Window parent, String filePath) {
		if (filePath == null || filePath.isBlank()) {
			return;
		}
		File f = new File(filePath);
		// A missing file gets an information dialog. When the desktop cannot open files, nothing
		// happens and no message is shown.
		if (!f.exists()) {
			JOptionPane.showMessageDialog(parent,
				I18n.t("script.removeInvalidMedia.notFound", filePath).trim(),
				I18n.t("dialog.infoTitle"),
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
			try {
				java.awt.Desktop.getDesktop().open(f);
			}
			catch (Exception ex) {
				// An open failure is only printed, and the user sees no message.
				ex.printStackTrace();
			}
		}
	}

	private static void bringFrameVisible(StammbaumFrame frame) {
		if (frame == null || !frame.isDisplayable()) {
			return;
		}
		if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
			// Only the ICONIFIED bit is cleared, so other state bits stay as they were:
			// MAXIMIZED_BOTH together with ICONIFIED becomes MAXIMIZED_BOTH.
			frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
		}
		frame.repaint();
	}
}
