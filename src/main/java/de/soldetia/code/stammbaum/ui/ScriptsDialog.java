/*
 * Window that lists the maintenance scripts grouped by category, runs their tests and shows each
 * report's findings in a table, where findings can be selected, applied one at a time, navigated
 * to or ignored. Per-script state lives in three maps (reports, outputs, notes), which showReport
 * reads for the table, log and summary and the tree renderer reads for finding counts; current
 * names the script on display. Every test or execution goes through runScript, which calls the
 * work directly on the event thread or hands it to a SwingWorker; while worker is non-null the
 * controls are disabled, and cancelRequested is the flag the scripts poll. execute checks the
 * licences, confirms risky impacts and takes a backup before it applies the ticked findings or
 * runs the whole script, and restoreBackup closes, restores and reopens the database and clears
 * all three maps. buildUi can run again to rebuild every component while keeping the same script
 * selected.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.ScriptBackupManager;
import de.soldetia.code.stammbaum.persist.ScriptIgnoreStore;
import de.soldetia.code.stammbaum.scripts.AdjustPersonIds;
import de.soldetia.code.stammbaum.scripts.CheckPlausibility;
import de.soldetia.code.stammbaum.scripts.ClassifyMediaContent;
import de.soldetia.code.stammbaum.scripts.CleanTextFields;
import de.soldetia.code.stammbaum.scripts.CompactDatabase;
import de.soldetia.code.stammbaum.scripts.ConsolidateMediaToFolder;
import de.soldetia.code.stammbaum.scripts.ExecutionMode;
import de.soldetia.code.stammbaum.scripts.FindDuplicateMediaContent;
import de.soldetia.code.stammbaum.scripts.FindDuplicateMediaNames;
import de.soldetia.code.stammbaum.scripts.FindDuplicateMediaPaths;
import de.soldetia.code.stammbaum.scripts.FindDuplicatePersons;
import de.soldetia.code.stammbaum.scripts.FindIsolatedPersons;
import de.soldetia.code.stammbaum.scripts.FindSimilarImages;
import de.soldetia.code.stammbaum.scripts.FindUnlinkedMediaFiles;
import de.soldetia.code.stammbaum.scripts.FixFavoritesPositions;
import de.soldetia.code.stammbaum.scripts.FixInvalidDate;
import de.soldetia.code.stammbaum.scripts.FixMediaPositions;
import de.soldetia.code.stammbaum.scripts.InferMissingSex;
import de.soldetia.code.stammbaum.scripts.PersonsWithoutMedia;
import de.soldetia.code.stammbaum.scripts.RemoveInvalidMedia;
import de.soldetia.code.stammbaum.scripts.RemoveNotes;
import de.soldetia.code.stammbaum.scripts.RenameMediaFiles;
import de.soldetia.code.stammbaum.scripts.RepairDatabaseIntegrity;
import de.soldetia.code.stammbaum.scripts.ReplaceName;
import de.soldetia.code.stammbaum.scripts.ResetMediaContent;
import de.soldetia.code.stammbaum.scripts.Script;
import de.soldetia.code.stammbaum.scripts.ScriptCategory;
import de.soldetia.code.stammbaum.scripts.ScriptFinding;
import de.soldetia.code.stammbaum.scripts.ScriptImpact;
import de.soldetia.code.stammbaum.scripts.ScriptReport;
import de.soldetia.code.stammbaum.scripts.StandardizePersonNames;
import de.soldetia.code.stammbaum.scripts.UnifyJobsAndEvents;
import de.soldetia.code.stammbaum.scripts.UnifyPlaceNames;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.ParentEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleScrollPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleTable;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextArea;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The Scripts window (Edit › Scripts…): lists the maintenance scripts by category, runs their tests,
 * shows the findings (select, apply single, navigate, ignore), executes a script behind the licence
 * check with a backup first, and restores such a backup. Non-modal; the constructor shows it.
 */
public class ScriptsDialog extends ScaleDialog {

	private static final long serialVersionUID = 1L;

	/** Outcome of an execution; {@code error} is set when it stopped on an exception. */
	private record ExecOutcome(int count, String text, Throwable error) {
	}

	private final StammbaumFrame frame;
	/**
	 * Built once per dialog, so each Script instance keeps its option fields across UI rebuilds;
	 * these instances are the keys of the three maps below.
	 */
	private final List<Script> scripts = createScripts();
	/** Last test report per script; removed when its options change or the data changed. */
	private final Map<Script, ScriptReport> reports = new HashMap<>();
	/** Output of the last execution per script. */
	private final Map<Script, String> outputs = new HashMap<>();
	/** Status note shown instead of the test summary while a script has no report. */
	private final Map<Script, String> notes = new HashMap<>();

	/**
	 * Script whose card and report are shown; buildUi sets it to null for a moment so that its
	 * tree selection reaches showScript again.
	 */
	private Script current;
	/**
	 * Non-null while a background run is active; updateButtons, updateFindingActions and
	 * FindingsModel.isCellEditable all treat null as idle.
	 */
	private SwingWorker<?, ?> worker;
	/**
	 * Written on the event thread and read by the worker thread through the cancel checker, hence
	 * volatile; runScript clears it at the start of each run.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Set when a language switch arrives during a run; the worker's done() then rebuilds the UI
	 * once the run has ended.
	 */
	private boolean languageRefreshPending;
	/**
	 * Cached by refreshRestoreState, so updateButtons does not have to list the backups on every
	 * call.
	 */
	private boolean backupsAvailable;

	private JTree tree;
	private ScalePanel scriptHolder;
	private UiKit.BadgeLabel badgeImpact;
	private UiKit.BadgeLabel badgeLicense;
	private FindingsModel findingsModel;
	private ScaleTable table;
	private ScaleButton btnGoto;
	private ScaleButton btnApply;
	private ScaleButton btnIgnore;
	private ScaleButton btnUnignore;
	private ScaleButton btnAll;
	private ScaleButton btnNone;
	private ScaleButton btnClearIgnores;
	private ScaleCheckBox chkShowIgnored;
	private ScaleTextArea txtLog;
	private ScaleScrollPane logScroll;
	private ScaleLabel lblSummary;
	private JProgressBar progress;
	private ScaleButton btnCancelRun;
	private ScaleButton btnAudit;
	private ScaleButton btnRestore;
	private ScaleButton btnTest;
	private ScaleButton btnExecute;

	public ScriptsDialog(StammbaumFrame parent) {
		super(parent);
		this.frame = parent;
		setModal(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(true);
		// Escape closes the window the same way the Close button does, by going through dispose.
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		buildUi();
		setMinimumSize(new Dimension(780, 500));
		setSize(1020, 680);
		setLocationRelativeTo(parent);
		App.applyWindowAppearance(this);
		// On a non-modal dialog setVisible returns at once, so the constructor does not block its
		// caller.
		setVisible(true);
	}

	/** The scripts of {@code scripts/}; there is no registry, so they are listed here. */
	private static List<Script> createScripts() {
		// buildUi walks this list once per category, so this order is also the order of the
		// scripts inside each category in the tree.
		return List.of(new AdjustPersonIds(), new CheckPlausibility(), new CleanTextFields(), new FindDuplicatePersons(),
				new FindIsolatedPersons(), new FixInvalidDate(), new InferMissingSex(), new RemoveNotes(), new ReplaceName(),
				new StandardizePersonNames(), new UnifyJobsAndEvents(), new UnifyPlaceNames(), new ClassifyMediaContent(),
				new ConsolidateMediaToFolder(), new FindDuplicateMediaContent(), new FindDuplicateMediaNames(),
				new FindDuplicateMediaPaths(), new FindSimilarImages(), new FindUnlinkedMediaFiles(),
				new PersonsWithoutMedia(), new RemoveInvalidMedia(), new RenameMediaFiles(), new ResetMediaContent(),
				new CompactDatabase(), new FixFavoritesPositions(), new FixMediaPositions(), new RepairDatabaseIntegrity());
	}

	/** Called by StammbaumFrame when the licence changed: badges, execute state, list marks. */
	public void refreshLicenseState() {
		// The tree is refreshed too because its renderer dims scripts whose execute licence is
		// missing.
		updateBadges();
		updateButtons();
		refreshTree();
	}

	/** Called by StammbaumFrame after a language switch: rebuilds the content in the new language. */
	public void refreshLanguage() {
		// A running worker still updates the current components, so the rebuild waits for it.
		if (worker != null) {
			languageRefreshPending = true;
			return;
		}
		// buildUi recreates all components and the content pane; the scripts, the three maps and
		// current are fields and survive the rebuild.
		buildUi();
	}

	@Override
	public void dispose() {
		// A running script stops at its next cancel check.
		cancelRequested = true;
		// The flag goes up before disposing; if a worker is still running, its done() later finds
		// the dialog not displayable, so showError falls back to the frame as owner.
		super.dispose();
	}

	/* ========== Layout ========================================================== */

	private void buildUi() {
		// Runs from the constructor and again on a language switch, so every component field must
		// be assigned anew here.
		setTitle(I18n.t("scriptsDialog.title"));
		ScalePanel root = new ScalePanel(ScaleMode.SCALE);
		root.setLayout(new BorderLayout(0, 0));

		// Left: the scripts grouped by category.
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
		// Categories appear in enum order, and a category that no script belongs to gets no node
		// at all.
		for (ScriptCategory cat : ScriptCategory.values()) {
			DefaultMutableTreeNode catNode = new DefaultMutableTreeNode(cat);
			for (Script s : scripts) {
				if (s.getCategory() == cat) {
					catNode.add(new DefaultMutableTreeNode(s));
				}
			}
			if (catNode.getChildCount() > 0) {
				rootNode.add(catNode);
			}
		}
		tree = new JTree(rootNode);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setCellRenderer(new ScriptTreeRenderer());
		ToolTipManager.sharedInstance().registerComponent(tree);
		// getRowCount is read on each pass, so rows added by expanding a category are reached as
		// the loop goes on.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		tree.addTreeSelectionListener(e -> {
			Object node = e.getPath().getLastPathComponent();
			// The s != current check keeps a reselection of the script already shown from
			// rebuilding its card and report.
			if (node instanceof DefaultMutableTreeNode n && n.getUserObject() instanceof Script s && s != current) {
				showScript(s);
			}
		});
		ScaleScrollPane treeScroll = new ScaleScrollPane(tree);
		treeScroll.setPreferredSize(new Dimension(320, 300));
		UiKit.CardPanel listCard = new UiKit.CardPanel(I18n.t("scriptsDialog.scripts"));
		listCard.setSubtleSurface(true);
		listCard.addFullWidth(treeScroll, true);

		// Right, top: the selected script (name, description, badges, options).
		scriptHolder = new ScalePanel(ScaleMode.SCALE);
		scriptHolder.setLayout(new BorderLayout());
		scriptHolder.setOpaque(false);
		badgeImpact = new UiKit.BadgeLabel();
		badgeLicense = new UiKit.BadgeLabel();

		// Right, centre: the findings of the last test run.
		findingsModel = new FindingsModel();
		table = new ScaleTable(findingsModel) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getToolTipText(MouseEvent e) {
				// The view row is converted to a model row because the sorter may reorder rows; a
				// blank text line gives no tooltip.
				int row = rowAtPoint(e.getPoint());
				if (row < 0) {
					return null;
				}
				String line = findingsModel.get(convertRowIndexToModel(row)).getTextLine();
				return line.isBlank() ? null : line;
			}
		};
		table.setAutoCreateRowSorter(true);
		table.getColumnModel().getColumn(0).setMaxWidth(34);
		// Findings that cannot take part in an execution get no check box.
		TableCellRenderer boxRenderer = table.getDefaultRenderer(Boolean.class);
		TableCellRenderer plainRenderer = table.getDefaultRenderer(Object.class);
		// For findings that cannot take part in an execution the plain renderer gets an empty
		// string instead of the Boolean, so the cell stays blank.
		table.getColumnModel().getColumn(0).setCellRenderer((t, value, sel, focus, row, col) ->
				findingsModel.get(t.convertRowIndexToModel(row)).isBatchSelectable()
						? boxRenderer.getTableCellRendererComponent(t, value, sel, focus, row, col)
						: plainRenderer.getTableCellRendererComponent(t, "", sel, focus, row, col));
		table.getColumnModel().getColumn(5).setPreferredWidth(90);
		table.getSelectionModel().addListSelectionListener(e -> {
			// Waits until the selection has settled, so a drag does not recompute the buttons at
			// every intermediate step.
			if (!e.getValueIsAdjusting()) {
				updateFindingActions();
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Column 0 is left out so that ticking the box with a double-click does not also
				// jump to the finding.
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && table.columnAtPoint(e.getPoint()) != 0) {
					navigateToFinding();
				}
			}
		});

		ScalePanel actions = new ScalePanel(ScaleMode.SCALE);
		actions.setOpaque(false);
		actions.setLayout(new UiKit.WrapFlowLayout(FlowLayout.LEFT, 6, 2));
		btnGoto = addToolbarButton(actions, I18n.t("scriptsDialog.navigate"), e -> navigateToFinding());
		btnApply = addToolbarButton(actions, I18n.t("scriptsDialog.apply"), e -> applySelectedFinding());
		btnIgnore = addToolbarButton(actions, I18n.t("scriptsDialog.ignore"), e -> setSelectedIgnored(true));
		btnUnignore = addToolbarButton(actions, I18n.t("scriptsDialog.unignore"), e -> setSelectedIgnored(false));
		btnAll = addToolbarButton(actions, I18n.t("scriptsDialog.selectAll"), e -> selectAll(true));
		btnNone = addToolbarButton(actions, I18n.t("scriptsDialog.selectNone"), e -> selectAll(false));
		chkShowIgnored = new ScaleCheckBox("", false);
		chkShowIgnored.setOpaque(false);
		chkShowIgnored.addActionListener(e -> {
			// The flag lives on the script itself, so showReport and later visits to the same
			// script read one value.
			current.setIncludeIgnoredFindings(chkShowIgnored.isSelected());
			showReport();
		});
		actions.add(chkShowIgnored);
		btnClearIgnores = addToolbarButton(actions, I18n.t("scriptsDialog.clearIgnores"), e -> clearIgnores());

		txtLog = new ScaleTextArea();
		txtLog.setEditable(false);
		txtLog.setLineWrap(true);
		txtLog.setWrapStyleWord(true);
		logScroll = new ScaleScrollPane(txtLog);
		logScroll.setPreferredSize(new Dimension(200, 96));
		logScroll.setMinimumSize(new Dimension(100, 72));

		// A single space gives the label its height before any text is set.
		lblSummary = new ScaleLabel(" ");
		progress = new JProgressBar(0, 100);
		progress.setVisible(false);
		btnCancelRun = new ScaleButton(I18n.t("common.cancel"));
		UiKit.styleSecondaryButton(btnCancelRun);
		btnCancelRun.setVisible(false);
		btnCancelRun.addActionListener(e -> {
			// Only raises the flag: the run stops at the script's next cancel check or before the
			// next finding in executeWork, and progress reports stop updating the label at once.
			cancelRequested = true;
			lblSummary.setText(I18n.t("scriptsDialog.cancelling"));
		});
		ScalePanel runPanel = new ScalePanel(ScaleMode.SCALE);
		runPanel.setOpaque(false);
		runPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		runPanel.add(progress);
		runPanel.add(btnCancelRun);
		ScalePanel statusRow = new ScalePanel(ScaleMode.SCALE);
		statusRow.setOpaque(false);
		statusRow.setLayout(new BorderLayout(8, 0));
		statusRow.add(BorderLayout.CENTER, lblSummary);
		statusRow.add(BorderLayout.EAST, runPanel);

		UiKit.CardPanel findingsCard = new UiKit.CardPanel(I18n.t("scriptsDialog.findings"), null, UiKit.bindTableCounts(table));
		findingsCard.setSubtleSurface(true);
		findingsCard.addFullWidth(actions, false);
		ScaleScrollPane tableScroll = new ScaleScrollPane(table);
		// A small preferred height, so the card's rows fit and the table takes the spare height.
		tableScroll.setPreferredSize(new Dimension(400, 160));
		findingsCard.addFullWidth(tableScroll, true, new Insets(4, 0, 0, 0));
		findingsCard.addFullWidth(logScroll, false, new Insets(6, 0, 0, 0));
		findingsCard.addFullWidth(statusRow, false, new Insets(6, 0, 0, 0));

		ScalePanel right = new ScalePanel(ScaleMode.SCALE);
		right.setOpaque(false);
		right.setLayout(new BorderLayout(0, 10));
		right.add(BorderLayout.NORTH, scriptHolder);
		right.add(BorderLayout.CENTER, findingsCard);
		right.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Deferred, so the wrapping rows are measured again after the resize layout has
				// finished.
				SwingUtilities.invokeLater(ScriptsDialog.this::relayoutWrapped);
			}
		});

		ScalePanel body = new ScalePanel(ScaleMode.SCALE);
		body.setLayout(new BorderLayout(12, 0));
		body.setBorder(BorderFactory.createEmptyBorder(10, 12, 8, 12));
		body.add(BorderLayout.WEST, listCard);
		body.add(BorderLayout.CENTER, right);
		root.add(BorderLayout.CENTER, body);

		UiKit.DialogFooter footer = new UiKit.DialogFooter();
		btnAudit = footer.addLeftSecondary(I18n.t("scriptsDialog.quickAudit"), e -> runQuickAudit());
		btnRestore = footer.addLeftSecondary(I18n.t("scriptsDialog.restore"), e -> restoreBackup());
		btnTest = new ScaleButton(I18n.t("scriptsDialog.test"));
		UiKit.styleSecondaryButton(btnTest);
		btnTest.addActionListener(e -> runTest());
		footer.getRightPanel().add(btnTest);
		btnExecute = footer.addPrimaryButton(I18n.t("scriptsDialog.execute"), e -> execute());
		footer.addCloseButton(e -> dispose());
		root.add(BorderLayout.SOUTH, footer);

		setContentPane(root);
		// Computed before a script is selected, since selecting one ends in updateButtons, which
		// reads backupsAvailable.
		refreshRestoreState();
		Script select = current != null ? current : scripts.get(0);
		// current is cleared so the selection below passes the listener's s != current check even
		// for the script shown before a rebuild; on first build the first script is chosen.
		current = null;
		selectInTree(select);
		validate();
		repaint();
	}

	/** Node texts change with the reports, so the tree is told to measure them again. */
	private void refreshTree() {
		// Only the script leaves are marked changed, since category texts do not depend on the
		// reports.
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		TreeNode root = (TreeNode) model.getRoot();
		for (int c = 0; c < root.getChildCount(); c++) {
			TreeNode cat = root.getChildAt(c);
			for (int i = 0; i < cat.getChildCount(); i++) {
				model.nodeChanged(cat.getChildAt(i));
			}
		}
	}

	private static ScaleButton addToolbarButton(ScalePanel panel, String text, ActionListener l) {
		ScaleButton b = new ScaleButton(text);
		UiKit.styleToolbarButton(b);
		b.addActionListener(l);
		panel.add(b);
		return b;
	}

	private void selectInTree(Script s) {
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		for (int c = 0; c < root.getChildCount(); c++) {
			DefaultMutableTreeNode cat = (DefaultMutableTreeNode) root.getChildAt(c);
			for (int i = 0; i < cat.getChildCount(); i++) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) cat.getChildAt(i);
				// Compared by identity: the nodes hold the same Script instances as the list.
				if (n.getUserObject() == s) {
					TreePath path = new TreePath(n.getPath());
					tree.setSelectionPath(path);
					// Deferred until the tree is laid out, so a top row keeps its category visible.
					SwingUtilities.invokeLater(() -> tree.scrollPathToVisible(path));
					return;
				}
			}
		}
	}

	/** Shows a script: its card with badges and options, then its last report. */
	private void showScript(Script s) {
		current = s;
		scriptHolder.removeAll();
		ScalePanel badges = new ScalePanel(ScaleMode.SCALE);
		badges.setOpaque(false);
		badges.setLayout(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		badges.add(badgeImpact);
		badges.add(badgeLicense);
		String desc = s.getDescription();
		UiKit.CardPanel card = new UiKit.CardPanel(s.getName(), desc == null || desc.isBlank() ? null : desc, badges);
		card.setSubtleSurface(true);
		// The options panel reads the script's current option fields, so it is built anew each time.
		JComponent options = s.createOptionsPanel(() -> onOptionsChanged(s));
		if (options != null) {
			card.addFullWidth(options, false, new Insets(6, 0, 0, 0));
		}
		scriptHolder.add(BorderLayout.CENTER, card);
		chkShowIgnored.setSelected(s.isIncludeIgnoredFindings());
		updateBadges();
		scale(1.0);
		scriptHolder.revalidate();
		scriptHolder.repaint();
		showReport();
		// Deferred so the second layout pass sees the widths set by the first one.
		SwingUtilities.invokeLater(this::relayoutWrapped);
	}

	/**
	 * Wrapping rows (options, finding actions) know their height only once their width is known,
	 * so the right side is laid out a second time after each layout change.
	 */
	private void relayoutWrapped() {
		Container right = scriptHolder.getParent();
		if (right != null) {
			invalidateTree(right);
			right.validate();
			right.repaint();
		}
	}

	/**
	 * Invalidates depth first down to every leaf, so the next validate recomputes the wrapping
	 * rows' preferred sizes instead of reusing cached ones.
	 */
	private static void invalidateTree(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof Container cc) {
				invalidateTree(cc);
			}
		}
		c.invalidate();
	}

	private void updateBadges() {
		if (current == null) {
			return;
		}
		ScriptImpact impact = current.getImpact();
		// A switch expression over the enum with no default: a new ScriptImpact constant will not
		// compile here until it is given a tone.
		UiKit.BadgeTone impactTone = switch (impact) {
			case READ_ONLY -> UiKit.BadgeTone.NEUTRAL;
			case DATABASE -> UiKit.BadgeTone.ACCENT;
			case FILES, DESTRUCTIVE -> UiKit.BadgeTone.WARNING;
		};
		badgeImpact.setBadge(impact.getLabel(), impactTone, null);
		// Three cases: test-only scripts, admin scripts and all other executable ones; the two
		// latter show the success tone only when hasExecute is true.
		if (!current.supportsExecute()) {
			badgeLicense.setBadge(I18n.t("scriptsDialog.badge.testOnly"), UiKit.BadgeTone.NEUTRAL, null);
		} else if (current.isAdminOnly()) {
			badgeLicense.setBadge(I18n.t("scriptsDialog.badge.admin"),
					current.hasExecute() ? UiKit.BadgeTone.SUCCESS : UiKit.BadgeTone.WARNING, I18n.t("scriptsDialog.badge.adminTip"));
		} else {
			badgeLicense.setBadge(I18n.t("scriptsDialog.badge.premium"),
					current.hasExecute() ? UiKit.BadgeTone.SUCCESS : UiKit.BadgeTone.WARNING, I18n.t("scriptsDialog.badge.premiumTip"));
		}
	}

	/** Fills table, log and summary from the current script's report, output and note. */
	private void showReport() {
		Script s = current;
		ScriptReport r = reports.get(s);
		List<ScriptFinding> visible = new ArrayList<>();
		// Ignored findings are counted instead of shown unless the script includes them, e.g. 10
		// findings with 3 ignored give 7 rows and a note that 3 are hidden.
		int hidden = 0;
		if (r != null) {
			for (ScriptFinding f : r.getFindings()) {
				if (f.getStatus() == ScriptFinding.Status.IGNORED && !s.isIncludeIgnoredFindings()) {
					hidden++;
				} else {
					visible.add(f);
				}
			}
		}
		findingsModel.setFindings(visible);

		StringBuilder log = new StringBuilder();
		if (r != null && !r.getHeaderText().isBlank()) {
			log.append(r.getHeaderText().strip()).append('\n');
		}
		String out = outputs.get(s);
		if (out != null && !out.isBlank()) {
			log.append(out.strip()).append('\n');
		}
		txtLog.setText(log.toString().strip());
		txtLog.setCaretPosition(0);
		// The log area is hidden when neither a report header nor an execution output has text.
		logScroll.setVisible(log.length() > 0);

		if (r != null) {
			StringBuilder sb = new StringBuilder();
			s.appendSummaryTo(sb, r.getSummaryCount(), false);
			// A summary of several lines is flattened into one line for the label.
			String summary = sb.toString().strip().replace('\n', ' ');
			if (hidden > 0) {
				summary += "  \u00b7  " + I18n.t("scriptsDialog.ignoredHidden", hidden);
			}
			lblSummary.setText(summary);
		} else {
			// Without a report the note (options changed, an audit error or the last line of an
			// execution) stands in, with the no-test text as fallback.
			lblSummary.setText(notes.getOrDefault(s, I18n.t("scriptsDialog.noTest")));
		}
		updateButtons();
		// The log and summary may change height, so the right-hand side is laid out again.
		scriptHolder.getParent().revalidate();
	}

	private void updateButtons() {
		// While a worker runs, every control that starts work is disabled, the tree included, so
		// current cannot change during the run.
		boolean idle = worker == null;
		boolean connected = DbManager.isConnected();
		tree.setEnabled(idle);
		btnTest.setEnabled(idle && connected && current != null);
		btnExecute.setEnabled(idle && connected && current != null && current.supportsExecute());
		// The tooltip names the missing licence only for a script that could execute but whose
		// hasExecute is false.
		btnExecute.setToolTipText(current != null && current.supportsExecute() && !current.hasExecute()
				? I18n.t(current.isAdminOnly() ? "scriptsDialog.badge.adminTip" : "scriptsDialog.badge.premiumTip") : null);
		btnAudit.setEnabled(idle && connected);
		btnRestore.setEnabled(idle && connected && backupsAvailable);
		progress.setVisible(!idle);
		btnCancelRun.setVisible(!idle);
		boolean ignorable = current != null && current.supportsIgnoreFindings();
		// Ignores are stored per database title and script id, so the count comes from the store,
		// not from the report.
		int ignoredCount = ignorable ? ScriptIgnoreStore.getInstance().getIgnoredCount(DbManager.getDisplayTitle(), current.getScriptId()) : 0;
		chkShowIgnored.setVisible(ignorable);
		chkShowIgnored.setText(I18n.t("scriptsDialog.showIgnored", ignoredCount));
		btnClearIgnores.setVisible(ignorable);
		btnClearIgnores.setEnabled(idle && ignoredCount > 0);
		btnIgnore.setVisible(ignorable);
		btnUnignore.setVisible(ignorable);
		updateFindingActions();
	}

	private void updateFindingActions() {
		boolean idle = worker == null;
		ScriptFinding lead = leadFinding();
		// Navigate and Apply act on the lead row only, while Ignore and Unignore weigh every
		// selected row.
		btnGoto.setEnabled(idle && lead != null && ScriptNavigator.canNavigate(lead.getTarget()));
		// A fix action may bring its own label, which then replaces the Apply text; otherwise the
		// default text comes back.
		String custom = lead != null && lead.getFixAction() != null ? lead.getFixAction().getCustomActionLabel() : null;
		btnApply.setText(custom != null ? custom : I18n.t("scriptsDialog.apply"));
		btnApply.setEnabled(idle && lead != null && lead.isExecutable());
		boolean canIgnore = false;
		boolean canUnignore = false;
		for (ScriptFinding f : selectedFindings()) {
			canIgnore |= f.isIgnorable() && f.getStatus() == ScriptFinding.Status.OPEN;
			canUnignore |= f.getStatus() == ScriptFinding.Status.IGNORED;
		}
		btnIgnore.setEnabled(idle && canIgnore);
		btnUnignore.setEnabled(idle && canUnignore);
		// Select all and none appear only if at least one shown row can take part in an execution.
		boolean anySelectable = false;
		for (int i = 0; i < findingsModel.getRowCount(); i++) {
			anySelectable |= findingsModel.get(i).isBatchSelectable();
		}
		btnAll.setVisible(anySelectable);
		btnNone.setVisible(anySelectable);
		btnAll.setEnabled(idle);
		btnNone.setEnabled(idle);
	}

	private ScriptFinding leadFinding() {
		// getSelectedRow gives the first selected view row or -1; it is converted because the
		// sorter may reorder rows.
		int row = table.getSelectedRow();
		return row < 0 ? null : findingsModel.get(table.convertRowIndexToModel(row));
	}

	private List<ScriptFinding> selectedFindings() {
		List<ScriptFinding> list = new ArrayList<>();
		for (int row : table.getSelectedRows()) {
			list.add(findingsModel.get(table.convertRowIndexToModel(row)));
		}
		return list;
	}

	private void refreshRestoreState() {
		// False without a connection, so the restore button stays disabled until a database is
		// open.
		backupsAvailable = DbManager.isConnected() && !ScriptBackupManager.listBackupsForActiveDatabase().isEmpty();
	}

	private void onOptionsChanged(Script s) {
		// Fast scripts refresh their findings at once; long ones wait for the next test run, since
		// findings of the old options no longer match.
		if (s == current && worker == null && !s.usesProgressDialog() && DbManager.isConnected()) {
			runTest();
		} else if (reports.remove(s) != null || !notes.containsKey(s)) {
			notes.put(s, I18n.t("scriptsDialog.optionsChanged"));
			if (s == current) {
				showReport();
			}
			refreshTree();
		}
	}

	/* ========== Runs ============================================================ */

	private boolean checkConnected() {
		if (DbManager.isConnected()) {
			return true;
		}
		JOptionPane.showMessageDialog(this, I18n.t("scriptsDialog.noDatabase"), I18n.t("dialog.infoTitle"),
				JOptionPane.INFORMATION_MESSAGE);
		return false;
	}

	/**
	 * Runs {@code work} for a script: scripts with {@link Script#usesProgressDialog()} run in a
	 * SwingWorker with progress bar and cancel button, all others on the event thread (their
	 * reports may read Swing models). {@code onDone} runs on the event thread.
	 */
	private <T> void runScript(Script s, Callable<T> work, Consumer<T> onDone) {
		// The flag is shared by all scripts, so it is cleared for each run; the checker lambda
		// reads the field, so it sees a later cancel.
		cancelRequested = false;
		s.setCancelChecker(() -> cancelRequested);
		// Direct path: the work runs synchronously under a wait cursor; on an exception the error
		// is shown and onDone is skipped.
		if (!s.usesProgressDialog()) {
			s.setProgressReporter(null);
			T result;
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				result = work.call();
			} catch (Exception ex) {
				showError(ex);
				return;
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
			onDone.accept(result);
			return;
		}
		// Indeterminate until the first progress report arrives with a percentage.
		progress.setIndeterminate(true);
		progress.setValue(0);
		lblSummary.setText(I18n.t("scriptsDialog.running"));
		// Reports come from the worker thread and are posted to the event thread; once the run has
		// ended or cancel was pressed they are dropped, so a late one cannot overwrite the final
		// summary or the cancelling text.
		s.setProgressReporter((pct, status) -> SwingUtilities.invokeLater(() -> {
			if (worker == null || cancelRequested) {
				return;
			}
			progress.setIndeterminate(false);
			progress.setValue(pct);
			if (status != null && !status.isBlank()) {
				lblSummary.setText(status);
			}
		}));
		worker = new SwingWorker<T, Void>() {
			@Override
			protected T doInBackground() throws Exception {
				return work.call();
			}

			@Override
			protected void done() {
				// Cleared before onDone, so the views and updateButtons see the idle state.
				worker = null;
				s.setProgressReporter(null);
				try {
					// get() rethrows the work's exception wrapped in ExecutionException, so its
					// cause is what the user sees.
					onDone.accept(get());
				} catch (ExecutionException ex) {
					showError(ex.getCause());
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				} finally {
					updateButtons();
					// A language switch postponed during the run happens here, but only while the
					// dialog is still displayable.
					if (languageRefreshPending && isDisplayable()) {
						languageRefreshPending = false;
						buildUi();
					}
				}
			}
		};
		// Called before execute, so the controls are already disabled when the background run
		// begins.
		updateButtons();
		worker.execute();
	}

	private void showError(Throwable ex) {
		ex.printStackTrace();
		// testReport wraps the script's exception in an IllegalStateException.
		Throwable cause = ex instanceof IllegalStateException && ex.getCause() != null ? ex.getCause() : ex;
		// An exception without a message is shown by its simple class name.
		String msg = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
		// After the dialog has closed, the frame owns the message box.
		JOptionPane.showMessageDialog(isDisplayable() ? this : frame, I18n.t("scriptsDialog.error", msg),
				I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
	}

	private void runTest() {
		Script s = current;
		if (s == null || !checkConnected()) {
			return;
		}
		// The previous execution output is dropped, so the log shows only the new test's header.
		outputs.remove(s);
		runScript(s, s::testReport, r -> {
			// Stored under s, and the view is refreshed only if s is still the script shown.
			reports.put(s, r);
			notes.remove(s);
			if (s == current) {
				showReport();
			}
			refreshTree();
		});
	}

	/** Test runs of every script that is fast enough for a quick audit; counts go to the list. */
	private void runQuickAudit() {
		if (!checkConnected()) {
			return;
		}
		// Runs every fast script directly on the event thread, one after another, with no cancel
		// and no progress; a failing script gets an error note and the rest still run.
		int ran = 0;
		int total = 0;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			for (Script s : scripts) {
				if (!s.isFastForQuickAudit()) {
					continue;
				}
				// Checker and reporter are cleared, since this loop has no worker and no cancel
				// button.
				s.setCancelChecker(null);
				s.setProgressReporter(null);
				try {
					ScriptReport r = s.testReport();
					reports.put(s, r);
					notes.remove(s);
					outputs.remove(s);
					ran++;
					// Sums the summary counts, e.g. three scripts reporting 2, 0 and 5 give ran 3
					// and total 7.
					total += r.getSummaryCount();
				} catch (RuntimeException ex) {
					ex.printStackTrace();
					reports.remove(s);
					// The cause of a wrapping exception is used when there is one; String.valueOf
					// turns a null message into the text "null".
					Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
					notes.put(s, I18n.t("scriptsDialog.error", String.valueOf(cause.getMessage())));
				}
			}
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		refreshTree();
		showReport();
		JOptionPane.showMessageDialog(this, I18n.t("scriptsDialog.auditSummary", ran, total), I18n.t("scriptsDialog.quickAudit"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Executes the current script: licence check (upgrade prompt without one), confirmation for
	 * file and destructive impact, backup, then either the selected findings of the test report or
	 * the whole script, and finally the frame refresh.
	 */
	private void execute() {
		Script s = current;
		if (s == null || !s.supportsExecute() || !checkConnected()) {
			return;
		}
		// The licence checks and the test-report check come before any confirmation, and the
		// backup comes last, so nothing is written for a run that is then refused.
		if (!LicenseHandler.requirePremiumLicense(this)) {
			return;
		}
		if (s.isAdminOnly() && !LicenseHandler.isAdminLicense()) {
			JOptionPane.showMessageDialog(this, I18n.t("scriptsDialog.adminRequired"), I18n.t("scriptsDialog.confirmTitle"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!s.hasExecute()) {
			return;
		}
		ScriptReport report = reports.get(s);
		// ALL_OR_NOTHING scripts run without a test report; every other mode needs a report first.
		boolean whole = s.getExecutionMode() == ExecutionMode.ALL_OR_NOTHING;
		if (!whole && report == null) {
			JOptionPane.showMessageDialog(this, I18n.t("scriptsDialog.testFirst"), I18n.t("scriptsDialog.confirmTitle"),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// With fixable findings only the selected ones are applied; otherwise the script runs as a whole.
		boolean selective = !whole && report.getFindings().stream().anyMatch(f -> f.getFixAction() != null);
		List<ScriptFinding> chosen = new ArrayList<>();
		// E.g. a report with 5 fixable findings of which 2 are ticked applies just those 2; with
		// none ticked a message is shown and nothing runs.
		if (selective) {
			for (ScriptFinding f : report.getFindings()) {
				if (f.isSelected()) {
					chosen.add(f);
				}
			}
			if (chosen.isEmpty()) {
				JOptionPane.showMessageDialog(this, I18n.t("scriptsDialog.nothingSelected"), I18n.t("scriptsDialog.confirmTitle"),
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}
		ScriptImpact impact = s.getImpact();
		if (impact == ScriptImpact.FILES || impact == ScriptImpact.DESTRUCTIVE) {
			String key = impact == ScriptImpact.FILES ? "scriptsDialog.confirmFiles" : "scriptsDialog.confirmDestructive";
			if (JOptionPane.showConfirmDialog(this, I18n.t(key, s.getName()), I18n.t("scriptsDialog.confirmTitle"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
		}
		// The run stops here when ParentEditManager refuses the change, still before any backup is
		// written.
		if (!ParentEditManager.getInstance().canChange(null)) {
			return;
		}
		try {
			// A failed backup ends the method, so the script never starts without one.
			ScriptBackupManager.createBackupBeforeScript(s.getName());
		} catch (IOException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, I18n.t("scriptsDialog.backupFailed", String.valueOf(ex.getMessage())),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// null tells executeWork to run the whole script instead of single findings.
		List<ScriptFinding> toApply = selective ? chosen : null;
		runScript(s, () -> executeWork(s, toApply), out -> executeDone(s, selective, out));
	}

	/**
	 * On the worker thread for progress scripts, so Swing updates go through invokeLater; an
	 * exception is returned in the outcome rather than thrown, so executeDone still records the
	 * output and count gathered up to then.
	 */
	private ExecOutcome executeWork(Script s, List<ScriptFinding> chosen) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		try {
			if (chosen == null) {
				count = s.execute(sb);
			} else {
				for (int i = 0; i < chosen.size() && !cancelRequested; i++) {
					ScriptFinding f = chosen.get(i);
					// The share done before each finding, e.g. 4 findings give 0, 25, 50 and 75;
					// this loop never sets 100.
					int pct = 100 * i / chosen.size();
					SwingUtilities.invokeLater(() -> {
						progress.setIndeterminate(false);
						progress.setValue(pct);
					});
					// Only findings whose applySingle returns true are counted and logged.
					if (f.applySingle()) {
						count++;
						if (!f.getTextLine().isBlank()) {
							sb.append(f.getTextLine().strip()).append('\n');
						}
					}
				}
				// The cancel line comes after the loop, so the count still shows how many findings
				// were applied before stopping.
				if (cancelRequested) {
					sb.append('\n').append(I18n.t("script.summary.cancelled"));
				}
				sb.append('\n').append(count).append(' ').append(s.getResultUnit()).append(I18n.t("script.summary.applied"));
			}
		} catch (Exception ex) {
			return new ExecOutcome(count, sb.toString(), ex);
		}
		return new ExecOutcome(count, sb.toString(), null);
	}

	private void executeDone(Script s, boolean selective, ExecOutcome out) {
		outputs.put(s, out.text());
		// The data changed: other reports are out of date, and so is this one after a whole run.
		reports.keySet().removeIf(k -> k != s || !selective);
		// Notes of every other script are dropped; s keeps its note unless a whole run replaces it
		// below.
		notes.keySet().removeIf(k -> k != s);
		if (!selective) {
			String text = out.text().strip();
			// The last line of the output becomes the note; for single-line text lastIndexOf gives
			// -1, so the whole text is used.
			notes.put(s, text.substring(text.lastIndexOf('\n') + 1));
		}
		// Runs even when the outcome carries an error, so the frame reloads before the error is
		// shown.
		frame.refreshAfterScript(s.modifiesPersonIds());
		// A backup was taken just before the run, so the restore button may now become enabled.
		refreshRestoreState();
		if (s == current) {
			showReport();
		}
		refreshTree();
		if (out.error() != null) {
			showError(out.error());
		}
	}

	/* ========== Findings ======================================================== */

	private void navigateToFinding() {
		ScriptFinding f = leadFinding();
		if (f != null && ScriptNavigator.canNavigate(f.getTarget())) {
			ScriptNavigator.navigate(this, f.getTarget());
		}
	}

	/**
	 * Applies one finding (its fix or custom action); a fix is guarded like an execution, while the
	 * actions of a test-only script (ignore a pair, compare images, assign a file, which checks
	 * premium itself) need only the write licence, as ignoring a pair in the person views does.
	 */
	private void applySelectedFinding() {
		Script s = current;
		ScriptFinding f = leadFinding();
		if (f == null || !f.isExecutable()) {
			return;
		}
		// Executable scripts require premium, test-only ones only the write licence; the ternary
		// picks which of the two checks runs.
		if (s.supportsExecute() ? !LicenseHandler.requirePremiumLicense(this) : !LicenseHandler.requireWriteLicense(this, 0)) {
			return;
		}
		if (s.isAdminOnly() && !LicenseHandler.isAdminLicense()) {
			JOptionPane.showMessageDialog(this, I18n.t("scriptsDialog.adminRequired"), I18n.t("scriptsDialog.confirmTitle"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!ParentEditManager.getInstance().canChange(null)) {
			return;
		}
		try {
			// One session backup covers all single actions on this database.
			ScriptBackupManager.ensureSessionBackup();
			// The frame is refreshed only when the action reports that it changed something.
			if (f.applySingle()) {
				frame.refreshAfterScript(s.modifiesPersonIds());
			}
		} catch (Exception ex) {
			showError(ex);
		}
		// The session backup may have been created just now, so the restore state is read again.
		refreshRestoreState();
		// Math.max keeps the range valid when the table is empty, firing rows 0 to 0.
		findingsModel.fireTableRowsUpdated(0, Math.max(0, findingsModel.getRowCount() - 1));
		updateButtons();
	}

	private void setSelectedIgnored(boolean ignore) {
		ScriptIgnoreStore store = ScriptIgnoreStore.getInstance();
		String dbKey = DbManager.getDisplayTitle();
		// Each change is written to the store first and then mirrored in the finding, so the
		// report agrees with the store without a retest; findings already in the wanted status are
		// skipped.
		for (ScriptFinding f : selectedFindings()) {
			if (!f.isIgnorable()) {
				continue;
			}
			if (ignore && f.getStatus() == ScriptFinding.Status.OPEN) {
				store.setIgnored(dbKey, current.getScriptId(), f.getId(), true);
				f.setStatus(ScriptFinding.Status.IGNORED);
			} else if (!ignore && f.getStatus() == ScriptFinding.Status.IGNORED) {
				store.setIgnored(dbKey, current.getScriptId(), f.getId(), false);
				f.setStatus(ScriptFinding.Status.OPEN);
			}
		}
		// The rebuilt table hides newly ignored findings unless ignored ones are shown.
		showReport();
	}

	/** Empties the script's ignore list: every ignored finding shows again. */
	private void clearIgnores() {
		// The store is cleared for this database and script, then the ignored findings of the held
		// report are reopened, so no retest is needed.
		ScriptIgnoreStore.getInstance().clearIgnored(DbManager.getDisplayTitle(), current.getScriptId());
		ScriptReport r = reports.get(current);
		if (r != null) {
			for (ScriptFinding f : r.getFindings()) {
				if (f.getStatus() == ScriptFinding.Status.IGNORED) {
					f.setStatus(ScriptFinding.Status.OPEN);
				}
			}
		}
		showReport();
	}

	private void selectAll(boolean selected) {
		// Only the rows shown are changed; findings hidden because they are ignored keep their
		// selection.
		for (int i = 0; i < findingsModel.getRowCount(); i++) {
			findingsModel.get(i).setSelected(selected);
		}
		findingsModel.fireTableRowsUpdated(0, Math.max(0, findingsModel.getRowCount() - 1));
	}

	/* ========== Backups ========================================================= */

	/** Restores one of the backups taken before script runs: closes, overwrites and reopens the database. */
	private void restoreBackup() {
		// The backups are listed again instead of relying on backupsAvailable; if none are left,
		// the cached state and buttons are updated.
		List<ScriptBackupManager.BackupEntry> entries = ScriptBackupManager.listBackupsForActiveDatabase();
		if (entries.isEmpty()) {
			JOptionPane.showMessageDialog(this, I18n.t("scriptsDialog.noBackups"), I18n.t("scriptsDialog.restoreTitle"),
					JOptionPane.INFORMATION_MESSAGE);
			refreshRestoreState();
			updateButtons();
			return;
		}
		String[] labels = new String[entries.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = entries.get(i).getDisplayLabel();
		}
		// The labels keep the list order, so the combo box index maps straight back into entries.
		ScaleComboBox<String> cbo = new ScaleComboBox<>(labels);
		Object[] message = { I18n.t("scriptsDialog.restorePrompt"), cbo };
		if (JOptionPane.showConfirmDialog(this, message, I18n.t("scriptsDialog.restoreTitle"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION || cbo.getSelectedIndex() < 0) {
			return;
		}
		ScriptBackupManager.BackupEntry entry = entries.get(cbo.getSelectedIndex());
		// A second confirmation names the chosen backup before anything is closed.
		if (JOptionPane.showConfirmDialog(this, I18n.t("scriptsDialog.restoreConfirm", entry.getDisplayLabel()),
				I18n.t("scriptsDialog.restoreTitle"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		if (!ParentEditManager.getInstance().canChange(null)) {
			return;
		}
		ConfigDatabase db = DbManager.getActiveDatabase();
		if (db == null) {
			return;
		}
		// The database is closed before the backup overwrites it, and reopened below.
		frame.closeDatabase();
		Exception failure = null;
		try {
			ScriptBackupManager.restoreBackup(entry, db);
		} catch (Exception ex) {
			ex.printStackTrace();
			failure = ex;
		}
		// Reopened in any case: after a failure the database is still the unchanged one.
		frame.openDatabase(db);
		// Reports, outputs and notes all describe the replaced data, so they are cleared.
		reports.clear();
		outputs.clear();
		notes.clear();
		refreshRestoreState();
		showReport();
		refreshTree();
		if (failure != null) {
			JOptionPane.showMessageDialog(this, I18n.t("scriptsDialog.restoreFailed", String.valueOf(failure.getMessage())),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this, I18n.t("scriptsDialog.restoreDone", entry.getDisplayLabel()),
					I18n.t("scriptsDialog.restoreTitle"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/* ========== Models and renderers ============================================ */

	/** Findings of the shown report: selection box, subject, check, current, proposed, status. */
	private final class FindingsModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * A null key gives column 0 an empty header; the array length sets the column count, and
		 * getValueAt's switch follows the same order.
		 */
		private static final String[] COLUMN_KEYS = { null, "scriptsDialog.col.subject", "scriptsDialog.col.check",
				"scriptsDialog.col.current", "scriptsDialog.col.proposed", "scriptsDialog.col.status" };

		/**
		 * Starts as an empty list so the table can render before any report; setFindings replaces
		 * the reference instead of copying.
		 */
		private List<ScriptFinding> rows = List.of();

		void setFindings(List<ScriptFinding> findings) {
			rows = findings;
			fireTableDataChanged();
		}

		ScriptFinding get(int modelRow) {
			return rows.get(modelRow);
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMN_KEYS[column] == null ? "" : I18n.t(COLUMN_KEYS[column]);
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Boolean for column 0 makes the table use its check box renderer and editor there.
			return column == 0 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Editable only while idle and for findings that can take part in an execution,
			// matching the blank cells of the renderer.
			return column == 0 && worker == null && rows.get(row).isBatchSelectable();
		}

		@Override
		public Object getValueAt(int row, int column) {
			ScriptFinding f = rows.get(row);
			return switch (column) {
				case 0 -> f.isSelected();
				case 1 -> f.getSubject();
				case 2 -> f.getFieldOrCheck();
				case 3 -> f.getCurrentValue();
				case 4 -> f.getProposedValue();
				// The status text is looked up by the enum constant's name.
				default -> I18n.t("scriptsDialog.status." + f.getStatus().name());
			};
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			if (column == 0) {
				// Boolean.TRUE.equals treats a null value as false.
				rows.get(row).setSelected(Boolean.TRUE.equals(value));
				fireTableCellUpdated(row, column);
			}
		}
	}

	/** Categories in bold; scripts with their finding count and, without an execute licence, dimmed. */
	private final class ScriptTreeRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree t, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(t, value, selected, expanded, leaf, row, hasFocus);
			// The renderer component is reused for every node, so icon and tooltip are reset on
			// each call before being set again.
			setIcon(null);
			setToolTipText(null);
			Object o = value instanceof DefaultMutableTreeNode n ? n.getUserObject() : null;
			if (o instanceof ScriptCategory cat) {
				setText(cat.getTitle());
				setFont(t.getFont().deriveFont(Font.BOLD));
			} else if (o instanceof Script s) {
				ScriptReport r = reports.get(s);
				// E.g. a script whose report counts 4 shows its name followed by "(4)"; without a
				// report only the name is shown.
				setText(r != null ? s.getName() + "  (" + r.getSummaryCount() + ")" : s.getName());
				setFont(t.getFont().deriveFont(Font.PLAIN));
				String desc = s.getDescription();
				setToolTipText(desc == null || desc.isBlank() ? null : desc);
				// Selected rows keep the selection colour; only unselected scripts lacking an
				// execute licence are dimmed.
				if (!selected && s.supportsExecute() && !s.hasExecute()) {
					setForeground(UiKit.subtleTextColor());
				}
			}
			return this;
		}
	}
}
