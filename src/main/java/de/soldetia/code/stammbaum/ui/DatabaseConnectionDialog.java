/*
 * Builds a Swing dialog where the user picks a database type and then either a local file or
 * server connection details, and turns those inputs into a ConfigDatabase. The constructor lays
 * out a file/type card, a server card and a footer, fills them from the last used configuration,
 * and only then attaches the type listener, which toggles the server fields and repacks the
 * window. Test and OK both go through buildConfigDatabase. OK also validates or creates the file,
 * stores the result and disposes, so callers read getResult once a modal dialog returns. IMPORT
 * mode drops the New button and the media-folder row, requires an existing file and rejects the
 * database that is already open.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.persist.DatabaseSchema;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.comp.PersonEditPanel;
import de.soldetia.code.stammbaum.ui.comp.SafeFileChooser;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScalePasswordField;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.NameUtil;
import de.soldetia.code.stammbaum.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Dialog for connecting to or importing from a file-based or server database.
 */
public class DatabaseConnectionDialog extends ScaleDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * CONNECT adds the New button and the media-folder row and creates a missing file on confirm;
	 * IMPORT needs an existing file and refuses the active database.
	 */
	public enum Mode {
		CONNECT,
		IMPORT
	}

	/**
	 * A null constructor argument falls back to CONNECT, so this is never null.
	 */
	private final Mode mode;

	private JComboBox<DatabaseType> cboType;
	private ScaleLabel lblDatabaseOrFile;
	private ScaleTextField txtHost;
	private ScaleTextField txtPort;
	private ScaleTextField txtDatabase;
	private ScaleButton cmdOpenFile;
	private ScaleButton cmdNewFile;
	private ScalePanel fileButtonsPanel;
	private ScaleTextField txtUser;
	private ScalePasswordField txtPassword;
	private ScaleCheckBox chkSavePassword;
	private ScaleTextField txtJdbcUrl;
	private ScaleTextField txtMediaFolder;
	private ScaleButton cmdChooseMediaFolder;

	private UiKit.CardPanel serverCard;
	private UiKit.BadgeLabel lblTestBadge;

	/**
	 * Set only by a successful onConfirm; Cancel, Escape and closing the window leave it null.
	 */
	private ConfigDatabase result;

	public DatabaseConnectionDialog(JFrame parent, Mode mode) {
		this(parent, mode, true);
	}

	public DatabaseConnectionDialog(JFrame parent, Mode mode, boolean showModal) {
		super(parent);
		this.mode = mode != null ? mode : Mode.CONNECT;
		this.result = null;

		String title = this.mode == Mode.IMPORT
				? I18n.t("dbConn.titleImport") : I18n.t("dbConn.titleConnect");
		setTitle(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(true);
		setModal(showModal);
		HelpLinkHandler.registerWindow(this,
				this.mode == Mode.IMPORT ? "#dbimport" : "#dbconn");

		ScalePanel root = new ScalePanel(ScaleMode.SCALE);
		root.setLayout(new BorderLayout(0, 0));
		setContentPane(root);

		ScalePanel cardsContainer = new ScalePanel(ScaleMode.SCALE);
		cardsContainer.setLayout(new GridBagLayout());
		cardsContainer.setBorder(BorderFactory.createEmptyBorder(12, 12, 10, 12));

		// === Card 1: Database type + file ===
		String mainCardTitle = this.mode == Mode.IMPORT
				? I18n.t("dbConn.cardSourceDatabase") : I18n.t("dbConn.cardDatabase");
		UiKit.CardPanel mainCard = new UiKit.CardPanel(mainCardTitle);
		mainCard.setSubtleSurface(true);

		cboType = new ScaleComboBox<>(DatabaseType.values());
		Dimension typePref = cboType.getPreferredSize();
		// Widens the combo to at least 200 px, or 16 px past its preferred width, with a height of
		// at least 26; a preferred size of 150x22 becomes 200x26, while 220x30 becomes 236x30.
		cboType.setPreferredSize(new Dimension(Math.max(200, typePref.width + 16), Math.max(26, typePref.height)));
		mainCard.addRow(I18n.t("dbConn.type"), cboType, false);

		txtDatabase = PersonEditPanel.createFormField(290);

		String openFileText = I18n.t("common.open") + "...";
		cmdOpenFile = new ScaleButton(openFileText);
		UiKit.styleSecondaryButton(cmdOpenFile);
		cmdOpenFile.addActionListener(e -> chooseExistingDatabaseFile());

		fileButtonsPanel = new ScalePanel(ScaleMode.SCALE);
		fileButtonsPanel.setOpaque(false);
		fileButtonsPanel.setLayout(new GridBagLayout());
		GridBagConstraints fbc = new GridBagConstraints();
		fbc.gridy = 0;
		fbc.gridx = 0;
		fbc.insets = new Insets(0, 6, 0, 0);
		// The same constraints object is reused for the New button, so only gridx and insets
		// change between the two adds.
		fileButtonsPanel.add(cmdOpenFile, fbc);

		// The New button exists only in CONNECT mode, so cmdNewFile stays null in IMPORT and
		// updateFieldStates checks for that.
		if (this.mode == Mode.CONNECT) {
			String newFileText = I18n.t("common.new") + "...";
			cmdNewFile = new ScaleButton(newFileText);
			UiKit.styleSecondaryButton(cmdNewFile);
			cmdNewFile.addActionListener(e -> chooseNewDatabaseFile());
			fbc.gridx = 1;
			fbc.insets = new Insets(0, 6, 0, 0);
			fileButtonsPanel.add(cmdNewFile, fbc);
		}

		ScalePanel dbRow = new ScalePanel(ScaleMode.SCALE);
		dbRow.setOpaque(false);
		dbRow.setLayout(new GridBagLayout());
		GridBagConstraints drc = new GridBagConstraints();
		drc.gridy = 0;
		drc.gridx = 0;
		drc.weightx = 1.0;
		drc.fill = GridBagConstraints.HORIZONTAL;
		// The path or name field takes all extra width, while the button panel beside it keeps its
		// natural size.
		dbRow.add(txtDatabase, drc);
		drc.gridx = 1;
		drc.weightx = 0;
		drc.fill = GridBagConstraints.NONE;
		dbRow.add(fileButtonsPanel, drc);

		// The returned label is kept so updateFieldStates can switch its text between file and
		// database names.
		lblDatabaseOrFile = mainCard.addRow(I18n.t("dbConn.file"), dbRow, true);

		// In IMPORT mode txtMediaFolder and cmdChooseMediaFolder stay null, which is why the
		// prefill, sync and apply helpers test txtMediaFolder before using it.
		if (this.mode == Mode.CONNECT) {
			txtMediaFolder = PersonEditPanel.createFormField(290);
			txtMediaFolder.setToolTipText(I18n.t("dbConn.mediaFolder.tooltip"));
			cmdChooseMediaFolder = new ScaleButton(I18n.t("common.choose"));
			UiKit.styleSecondaryButton(cmdChooseMediaFolder);
			cmdChooseMediaFolder.addActionListener(e -> chooseMediaFolder());
			ScalePanel mediaRow = new ScalePanel(ScaleMode.SCALE);
			mediaRow.setOpaque(false);
			mediaRow.setLayout(new GridBagLayout());
			GridBagConstraints mrc = new GridBagConstraints();
			mrc.gridy = 0;
			mrc.gridx = 0;
			mrc.weightx = 1.0;
			mrc.fill = GridBagConstraints.HORIZONTAL;
			mrc.insets = new Insets(0, 0, 0, 6);
			mediaRow.add(txtMediaFolder, mrc);
			mrc.gridx = 1;
			mrc.weightx = 0;
			mrc.fill = GridBagConstraints.NONE;
			mrc.insets = new Insets(0, 0, 0, 0);
			mediaRow.add(cmdChooseMediaFolder, mrc);
			mainCard.addRow(I18n.t("dbConn.mediaFolder"), mediaRow, true);
		}

		// === Card 2: Server (hidden for file-based types) ===
		serverCard = new UiKit.CardPanel(stripColon(I18n.t("dbConn.host")));
		serverCard.setSubtleSurface(true);

		txtHost = PersonEditPanel.createFormField(210);
		txtPort = PersonEditPanel.createFormField(76);
		ScalePanel hostPortRow = new ScalePanel(ScaleMode.SCALE);
		hostPortRow.setOpaque(false);
		hostPortRow.setLayout(new GridBagLayout());
		GridBagConstraints hpc = new GridBagConstraints();
		hpc.gridy = 0;
		hpc.gridx = 0;
		hpc.weightx = 1.0;
		hpc.fill = GridBagConstraints.HORIZONTAL;
		hpc.insets = new Insets(0, 0, 0, 12);
		hostPortRow.add(txtHost, hpc);
		ScaleLabel lblPort = new ScaleLabel(I18n.t("dbConn.port"));
		// Pinning the minimum to the preferred size stops GridBagLayout from squeezing the port
		// label when the row narrows.
		lblPort.setMinimumSize(lblPort.getPreferredSize());
		hpc.gridx = 1;
		hpc.weightx = 0;
		hpc.fill = GridBagConstraints.NONE;
		hpc.insets = new Insets(0, 0, 0, 6);
		hostPortRow.add(lblPort, hpc);
		hpc.gridx = 2;
		hpc.insets = new Insets(0, 0, 0, 0);
		hostPortRow.add(txtPort, hpc);
		serverCard.addRow(I18n.t("dbConn.host"), hostPortRow, true);

		txtUser = PersonEditPanel.createFormField(220);
		serverCard.addRow(I18n.t("dbConn.user"), txtUser, true);

		txtPassword = new ScalePasswordField();
		// The password field is sized by hand, with a height floor of 26, a preferred width of 200
		// and a minimum width of 120.
		int passH = Math.max(26, txtPassword.getPreferredSize().height);
		txtPassword.setPreferredSize(new Dimension(200, passH));
		txtPassword.setMinimumSize(new Dimension(120, passH));
		// Starts ticked; prefillInitialValues overwrites it from the last server configuration.
		chkSavePassword = new ScaleCheckBox(I18n.t("dbConn.savePassword"), true);
		ScalePanel passRow = new ScalePanel(ScaleMode.SCALE);
		passRow.setOpaque(false);
		passRow.setLayout(new GridBagLayout());
		GridBagConstraints prc = new GridBagConstraints();
		prc.gridy = 0;
		prc.gridx = 0;
		prc.weightx = 1.0;
		prc.fill = GridBagConstraints.HORIZONTAL;
		prc.insets = new Insets(0, 0, 0, 12);
		passRow.add(txtPassword, prc);
		prc.gridx = 1;
		prc.weightx = 0;
		prc.fill = GridBagConstraints.NONE;
		prc.insets = new Insets(0, 0, 0, 0);
		passRow.add(chkSavePassword, prc);
		serverCard.addRow(I18n.t("dbConn.password"), passRow, true);

		txtJdbcUrl = PersonEditPanel.createFormField(340);
		serverCard.addRow(I18n.t("dbConn.jdbcUrl"), txtJdbcUrl, true);

		GridBagConstraints cc = new GridBagConstraints();
		cc.gridx = 0;
		cc.gridy = 0;
		cc.weightx = 1.0;
		cc.weighty = 0;
		cc.fill = GridBagConstraints.HORIZONTAL;
		cc.anchor = GridBagConstraints.NORTH;
		cardsContainer.add(mainCard, cc);
		cc.gridy = 1;
		// Only the server card receives vertical weight, so extra height collects below the
		// top-anchored main card.
		cc.weighty = 1.0;
		cc.insets = new Insets(10, 0, 0, 0);
		cardsContainer.add(serverCard, cc);

		root.add(BorderLayout.CENTER, cardsContainer);

		// === Footer ===
		UiKit.DialogFooter footer = new UiKit.DialogFooter();
		footer.addLeftSecondary(I18n.t("common.test"), e -> onTestConnection());
		lblTestBadge = new UiKit.BadgeLabel();
		footer.addLeftComponent(lblTestBadge);
		footer.addCancelButton(I18n.t("common.cancel"), e -> dispose());
		ScaleButton cmdOk = footer.addPrimaryButton(
				this.mode == Mode.IMPORT ? I18n.t("common.import") : I18n.t("common.ok"),
				e -> onConfirm());
		// Pressing Enter in the dialog runs onConfirm through the default button.
		getRootPane().setDefaultButton(cmdOk);

		root.add(BorderLayout.SOUTH, footer);

		// Escape disposes the dialog just like Cancel, leaving result null.
		getRootPane().registerKeyboardAction(
				e -> dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Prefill runs before the item listener is registered, so its setSelectedItem call does
		// not trigger onTypeChanged, which would overwrite the restored port and database name and
		// repack early.
		prefillInitialValues();

		cboType.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Any earlier test badge is cleared because it no longer describes the newly
				// chosen type.
				lblTestBadge.setBadge("", UiKit.BadgeTone.NEUTRAL, null);
				onTypeChanged();
			}
		});

		// No repack here, because repackToFit runs a few lines later after scaling.
		updateFieldStates(false);

		root.scale(1.0);
		repackToFit();
		setLocationRelativeTo(parent);
		App.applyWindowAppearance(this);
		// With showModal false, the caller has to make the dialog visible itself.
		if (showModal) {
			setVisible(true);
		}
	}

	/** Strips trailing colons from a label to use it as card title. */
	private static String stripColon(String label) {
		if (label == null) {
			return "";
		}
		String s = label.trim();
		// Removes ASCII and full-width colons repeatedly, trimming after each removal, so "Host :"
		// becomes "Host" and a null label becomes the empty string.
		while (s.endsWith(":") || s.endsWith("\uFF1A")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		return s;
	}

	/** Repacks the dialog to fit its visible content. */
	private void repackToFit() {
		// Dropping the minimum first lets pack shrink the window after the server card is hidden;
		// otherwise the old minimum would keep it tall.
		setMinimumSize(new Dimension(100, 100));
		pack();
		Dimension packed = getSize();
		// For a packed size of 500x300 the minimum becomes 540x300 and the size becomes 580x300.
		// Height always follows the packed content, and the width never shrinks below its current
		// value.
		int targetW = Math.max(580, packed.width + 20);
		int targetH = packed.height;
		setMinimumSize(new Dimension(Math.max(540, packed.width), targetH));
		setSize(Math.max(getWidth(), targetW), targetH);
		validate();
	}

	private void prefillInitialValues() {
		// App.config may be null, in which case the branch for no last configuration applies.
		ConfigDatabase last = App.config != null ? App.config.getLastDatabaseConfig() : null;
		ConfigDatabase active = DbManager.getActiveDatabase();

		// File types get a host of localhost and an empty port so a later switch to a server type
		// starts from sensible values. The stored path is shown in CONNECT, and in IMPORT only
		// when the last configuration is not the active one, so an import is never pre-pointed at
		// the open database.
		if (last != null) {
			DatabaseType t = last.getEffectiveType();
			cboType.setSelectedItem(t);
			if (t.isFileBased()) {
				txtHost.setText("localhost");
				txtPort.setText("");
				if (mode == Mode.CONNECT && last.getPath() != null) {
					txtDatabase.setText(last.getPath());
				} else if (mode == Mode.IMPORT && last.getPath() != null) {
					if (active == null || !last.equals(active)) {
						txtDatabase.setText(last.getPath());
					}
				}
			} else {
				txtHost.setText(last.getHost() != null ? last.getHost() : "localhost");
				// Uses the stored port when it is positive, otherwise the type's default; when
				// neither is positive the port field is left empty.
				int p = (last.getPort() != null && last.getPort() > 0)
						? last.getPort() : t.getDefaultPort();
				txtPort.setText(p > 0 ? String.valueOf(p) : "");
				// The same rule as for files: IMPORT leaves the database name empty when the last
				// configuration is the one already open.
				if (mode == Mode.CONNECT || active == null || !last.equals(active)) {
					txtDatabase.setText(last.getDatabase() != null ? last.getDatabase() : "");
				}
				txtUser.setText(last.getUser() != null ? last.getUser() : "");
				txtPassword.setText(last.getPassword() != null ? last.getPassword() : "");
				chkSavePassword.setSelected(last.isSavePassword());

				String defaultUrl = t.buildJdbcUrl(last.getHost(), p, last.getDatabase());
				// The stored path appears in the JDBC URL field only when it differs from the URL
				// the type would build from host, port and database, so only a custom URL shows up
				// there.
				if (last.getPath() != null && !last.getPath().equals(defaultUrl)) {
					txtJdbcUrl.setText(last.getPath());
				}
			}
			if (mode == Mode.CONNECT && txtMediaFolder != null) {
				txtMediaFolder.setValue(last.getMediaFolder());
			}
		} else {
			// Without any history the dialog starts on SQLite.
			cboType.setSelectedItem(DatabaseType.SQLite);
			txtHost.setText("localhost");
			txtPort.setText("");
			if (mode == Mode.CONNECT && txtMediaFolder != null) {
				txtMediaFolder.setValue("");
			}
		}
	}

	private void onTypeChanged() {
		DatabaseType selected = getSelectedType();
		if (!selected.isFileBased()) {
			String currentPort = txtPort.getText().trim();
			// A port that is empty or equals any type's default is replaced by the new type's
			// default, while a hand-typed port that matches no default is kept.
			if (currentPort.isEmpty() || isStandardDefaultPort(currentPort)) {
				txtPort.setText(String.valueOf(selected.getDefaultPort()));
			}
			if (txtHost.getText().trim().isEmpty()) {
				txtHost.setText("localhost");
			}
			String currentDb = txtDatabase.getText().trim();
			String lowerDb = currentDb.toLowerCase(Locale.ROOT);
			// Values ending in .accdb or .sqlite, or containing the platform path separator, are
			// treated as file paths and replaced by a server database name: "FREEPDB1" for Oracle
			// and "stammbaum" otherwise.
			boolean looksLikeFile = lowerDb.endsWith(".accdb")
					|| lowerDb.endsWith(".sqlite")
					|| currentDb.contains(File.separator);
			if (looksLikeFile) {
				txtDatabase.setText(selected == DatabaseType.Oracle ? "FREEPDB1" : "stammbaum");
			} else if (currentDb.isEmpty() && mode == Mode.CONNECT) {
				txtDatabase.setText(selected == DatabaseType.Oracle ? "FREEPDB1" : "stammbaum");
			}
		} else {
			String currentDb = txtDatabase.getText().trim();
			// Switching back to a file type clears the two placeholder names, compared
			// case-insensitively, so they are not taken as file paths.
			if ("stammbaum".equalsIgnoreCase(currentDb) || "FREEPDB1".equalsIgnoreCase(currentDb)) {
				txtDatabase.setText("");
			}
		}
		updateFieldStates(true);
	}

	private static boolean isStandardDefaultPort(String portStr) {
		for (DatabaseType t : DatabaseType.values()) {
			// Types whose default port is not positive are skipped. The comparison is on strings,
			// so a value with a leading zero does not count as a default.
			if (t.getDefaultPort() > 0 && portStr.equals(String.valueOf(t.getDefaultPort()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Enables/disables fields and repacks so the dialog fits the visible card.
	 *
	 * @param repack true for runtime type changes, false for initial setup
	 */
	private void updateFieldStates(boolean repack) {
		boolean serverMode = !getSelectedType().isFileBased();
		lblDatabaseOrFile.setText(serverMode ? I18n.t("dbConn.database") : I18n.t("dbConn.file"));
		lblDatabaseOrFile.setMinimumSize(lblDatabaseOrFile.getPreferredSize());
		txtHost.setEnabled(serverMode);
		txtPort.setEnabled(serverMode);
		txtUser.setEnabled(serverMode);
		txtPassword.setEnabled(serverMode);
		chkSavePassword.setEnabled(serverMode);
		txtJdbcUrl.setEnabled(serverMode);
		// The server card is hidden for file types, which is why runtime changes must repack to
		// shrink the window.
		serverCard.setVisible(serverMode);
		cmdOpenFile.setEnabled(!serverMode);
		if (cmdNewFile != null) {
			cmdNewFile.setEnabled(!serverMode);
		}
		fileButtonsPanel.setVisible(!serverMode);

		if (repack) {
			repackToFit();
		}
	}

	private File resolveInitialFileDirectory() {
		String current = txtDatabase.getText().trim();
		// Search order: the typed path itself if it is a directory, otherwise its parent; then the
		// parent of the first recent file database that still exists; then App.DOC_DIR. JDBC URLs
		// and bare names without a parent skip the first step.
		if (!current.isEmpty() && !DatabaseType.isJdbcUrl(current)) {
			File f = new File(current);
			File dir = f.isDirectory() ? f : f.getParentFile();
			if (dir != null && dir.isDirectory()) {
				return dir;
			}
		}
		if (App.config != null && App.config.getLastDatabases() != null) {
			for (ConfigDatabase cd : App.config.getLastDatabases()) {
				if (cd != null && cd.isFileDatabase() && cd.getPath() != null) {
					File dir = new File(cd.getPath()).getParentFile();
					if (dir != null && dir.isDirectory()) {
						return dir;
					}
				}
			}
		}
		return new File(App.DOC_DIR);
	}

	private String fileTypeLabel(DatabaseType type) {
		// Any type other than Access gets the SQLite file label.
		return type == DatabaseType.Access
				? I18n.t("frame.fileType.accdb")
				: I18n.t("frame.fileType.sqlite");
	}

	private String fileExtension(DatabaseType type) {
		String ext = type.getFileExtension();
		// Types without their own extension fall back to "sqlite".
		return ext != null ? ext : "sqlite";
	}

	private void chooseExistingDatabaseFile() {
		File initialDir = resolveInitialFileDirectory();
		DatabaseType type = getSelectedType();
		SafeFileChooser chooser = new SafeFileChooser(
				initialDir.getAbsolutePath(),
				fileTypeLabel(type),
				fileExtension(type));
		// In IMPORT mode the currently open database file is excluded from the choice, which
		// matches onConfirm's refusal to import the active database.
		if (mode == Mode.IMPORT) {
			chooser.setActionText(I18n.t("common.import"));
			String activeFile = DbManager.getFileName();
			if (activeFile != null) {
				chooser.setExcludedFile(new File(activeFile));
			}
		}
		String current = txtDatabase.getText().trim();
		// The current file is preselected only if it exists on disk.
		if (!current.isEmpty() && !DatabaseType.isJdbcUrl(current)) {
			File f = new File(current);
			if (f.exists()) {
				chooser.setSelectedFile(f);
			}
		}
		int ret = chooser.showOpenDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
			File chosen = chooser.getSelectedFile();
			txtDatabase.setText(chosen.getAbsolutePath());
			syncMediaFolderForFile(chosen, type);
		}
	}

	private void chooseNewDatabaseFile() {
		File dir = resolveInitialFileDirectory();
		DatabaseType type = getSelectedType();
		SafeFileChooser chooser = new SafeFileChooser(
				dir.getAbsolutePath(),
				fileTypeLabel(type),
				fileExtension(type));
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setActionText(I18n.t("common.new"));
		// Suggests a name that is unique within the start directory. The file itself is created
		// only later, in onConfirm.
		String uniqueName = NameUtil.getUniqueName(
				I18n.t("frame.defaultFile.new"), fileExtension(type), dir);
		chooser.setSelectedFile(new File(dir, uniqueName));
		int ret = chooser.showSaveDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
			// A name typed without any dot gets the type's extension appended.
			File chosen = ensureExtension(chooser.getSelectedFile(), type);
			txtDatabase.setText(chosen.getAbsolutePath());
			syncMediaFolderForFile(chosen, type);
		}
	}

	private void syncMediaFolderForFile(File chosen, DatabaseType type) {
		// Reloads the media folder remembered for the same path and type, or clears the field, so
		// the folder of a previously chosen file does not carry over to a different one.
		if (mode != Mode.CONNECT || txtMediaFolder == null || chosen == null) {
			return;
		}
		ConfigDatabase probe = new ConfigDatabase(chosen.getAbsolutePath());
		probe.setType(type);
		ConfigDatabase existing = findExistingConfig(probe);
		txtMediaFolder.setValue(existing != null ? existing.getMediaFolder() : "");
	}

	private static ConfigDatabase findExistingConfig(ConfigDatabase probe) {
		if (probe == null || App.config == null || App.config.getLastDatabases() == null) {
			return null;
		}
		for (ConfigDatabase cd : App.config.getLastDatabases()) {
			// Matching relies on ConfigDatabase.equals, and the first matching entry wins.
			if (cd != null && probe.equals(cd)) {
				return cd;
			}
		}
		return null;
	}

	private void chooseMediaFolder() {
		File initialDir = resolveInitialMediaDirectory();
		JFileChooser chooser = new JFileChooser(initialDir);
		// Only directories can be chosen, and the absolute path is written back into the field.
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		int ret = chooser.showOpenDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
			txtMediaFolder.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	private File resolveInitialMediaDirectory() {
		// Search order: the typed media folder, with a relative value resolved against the
		// database file's directory for file types; then the database file's directory; then the
		// configured global default, consulted only when the default list is non-empty; finally
		// App.DOC_DIR. For example, a database at /data/tree.sqlite with media "pics" tries
		// /data/pics first.
		String rawMedia = txtMediaFolder != null
				? StringUtil.normalizeString(txtMediaFolder.getText()) : null;
		if (rawMedia != null) {
			File f = new File(rawMedia);
			if (!f.isAbsolute() && getSelectedType().isFileBased()) {
				String dbPath = StringUtil.normalizeString(txtDatabase.getText());
				if (dbPath != null && !DatabaseType.isJdbcUrl(dbPath)) {
					File dbParent = new File(dbPath).getAbsoluteFile().getParentFile();
					if (dbParent != null) {
						f = new File(dbParent, rawMedia);
					}
				}
			}
			if (f.isDirectory()) {
				return f;
			}
		}
		if (getSelectedType().isFileBased()) {
			String dbPath = StringUtil.normalizeString(txtDatabase.getText());
			if (dbPath != null && !DatabaseType.isJdbcUrl(dbPath)) {
				File dbParent = new File(dbPath).getAbsoluteFile().getParentFile();
				if (dbParent != null && dbParent.isDirectory()) {
					return dbParent;
				}
			}
		}
		if (App.config != null && App.config.getDefaultMediaFolders() != null
				&& !App.config.getDefaultMediaFolders().isEmpty()) {
			String globalDefault = App.config.getDefaultMediaFolder();
			if (globalDefault != null && !globalDefault.isBlank()) {
				File f = new File(globalDefault);
				if (f.isDirectory()) {
					return f;
				}
			}
		}
		return new File(App.DOC_DIR);
	}

	private static File ensureExtension(File file, DatabaseType type) {
		String name = file.getName();
		// Only names without any dot are changed: "family" becomes "family.sqlite" for a type
		// without its own extension, while "tree.v2" is returned untouched.
		if (!name.contains(".")) {
			String ext = type.getFileExtension() != null ? type.getFileExtension() : "sqlite";
			return new File(file.getParentFile(), name + "." + ext);
		}
		return file;
	}

	/** Creates a minimal empty Access database file when it does not exist yet. */
	public static boolean ensureAccessFileCreated(File dbFile) throws IOException {
		return ensureDatabaseFileCreated(dbFile, DatabaseType.Access);
	}

	/**
	 * Creates a minimal empty local database file when it does not exist yet.
	 *
	 * @param dbFile target file
	 * @param type   file-based database type
	 * @return true, if a new file was created
	 */
	public static boolean ensureDatabaseFileCreated(File dbFile, DatabaseType type) throws IOException {
		// An existing file is left alone and reported as false.
		if (dbFile.exists()) {
			return false;
		}
		// The absolute form guarantees a parent directory even for a bare relative file name.
		File parent = dbFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		DatabaseSchema.createEmptyDatabase(dbFile, type);
		return true;
	}

	public DatabaseType getSelectedType() {
		DatabaseType selected = (DatabaseType) cboType.getSelectedItem();
		// An empty selection is treated as SQLite.
		return selected != null ? selected : DatabaseType.SQLite;
	}

	/**
	 * Returns null after showing an error dialog; callers simply stop, and the dialog stays open
	 * for corrections.
	 */
	public ConfigDatabase buildConfigDatabase() {
		DatabaseType type = getSelectedType();
		if (type.isFileBased()) {
			String rawFile = StringUtil.normalizeString(txtDatabase.getText());
			if (rawFile == null) {
				JOptionPane.showMessageDialog(this,
						I18n.t("dbConn.error.missingDatabase"),
						I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				return null;
			}
			// Only CONNECT appends a missing extension, so an IMPORT path is checked in onConfirm
			// exactly as it was typed.
			File target = mode == Mode.CONNECT
					? ensureExtension(new File(rawFile), type) : new File(rawFile);
			ConfigDatabase cd = new ConfigDatabase(target.getAbsolutePath());
			cd.setType(type);
			applyMediaFolderSelection(cd);
			return cd;
		}
		String customUrl = StringUtil.normalizeString(txtJdbcUrl.getText());
		String dbName = StringUtil.normalizeString(txtDatabase.getText());
		// A server configuration needs either a database name or a custom value that is a JDBC
		// URL.
		if ((dbName == null || dbName.isBlank())
				&& (customUrl == null || !DatabaseType.isJdbcUrl(customUrl))) {
			JOptionPane.showMessageDialog(this,
					I18n.t("dbConn.error.missingDatabase"),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		Integer port = type.getDefaultPort();
		String portRaw = StringUtil.normalizeString(txtPort.getText());
		// An empty port means the type's default. A value must lie between 1 and 65535: "70000"
		// and "abc" both reach the invalid-port message, because the range check reuses the
		// NumberFormatException path.
		if (portRaw != null) {
			try {
				int parsed = Integer.parseInt(portRaw);
				if (parsed <= 0 || parsed > 65535) {
					throw new NumberFormatException("Port out of range");
				}
				port = parsed;
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(this,
						I18n.t("dbConn.error.invalidPort"),
						I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		String host = StringUtil.normalizeString(txtHost.getText());
		if (host == null) {
			host = "localhost";
		}
		String user = StringUtil.normalizeString(txtUser.getText());
		// Unlike the other fields, the password is taken as typed, without normalization.
		String pass = txtPassword.getPasswordText();
		ConfigDatabase cd = ConfigDatabase.forServer(type, host, port, dbName, user, pass, customUrl);
		cd.setSavePassword(chkSavePassword.isSelected());
		applyMediaFolderSelection(cd);
		return cd;
	}

	private void applyMediaFolderSelection(ConfigDatabase cd) {
		if (mode != Mode.CONNECT || txtMediaFolder == null || cd == null) {
			return;
		}
		// The remembered media-folder list is copied from a matching saved configuration first,
		// and the folder typed in the field is applied after it.
		ConfigDatabase existing = findExistingConfig(cd);
		if (existing != null && existing.getMediaFolders() != null) {
			cd.setMediaFolders(existing.getMediaFolders());
		}
		cd.setMediaFolder(txtMediaFolder.getText());
	}

	private void onTestConnection() {
		ConfigDatabase candidate = buildConfigDatabase();
		if (candidate == null) {
			return;
		}
		try {
			// For a new file in CONNECT mode the test only ensures that the target directory
			// exists or can be created, and reports success without opening anything. As a side
			// effect, missing directories are created.
			if (candidate.isFileDatabase() && mode == Mode.CONNECT) {
				File f = new File(candidate.getPath());
				if (!f.exists()) {
					File parent = f.getAbsoluteFile().getParentFile();
					if (parent != null && !parent.exists() && !parent.mkdirs()) {
						throw new SQLException("Target directory cannot be created: " + parent);
					}
					lblTestBadge.setBadge("\u2713 OK", UiKit.BadgeTone.SUCCESS,
							I18n.t("dbConn.testSuccess"));
					JOptionPane.showMessageDialog(this,
						I18n.t("dbConn.testSuccess"),
						I18n.t("dialog.infoTitle"), JOptionPane.INFORMATION_MESSAGE);
					return;
				}
			}
			// Every other case opens a real connection through DbManager; an SQLException is shown
			// both as the badge tooltip and in an error dialog.
			DbManager.testConnection(candidate);
			lblTestBadge.setBadge("\u2713 OK", UiKit.BadgeTone.SUCCESS,
					I18n.t("dbConn.testSuccess"));
			JOptionPane.showMessageDialog(this,
					I18n.t("dbConn.testSuccess"),
					I18n.t("dialog.infoTitle"), JOptionPane.INFORMATION_MESSAGE);
		} catch (SQLException ex) {
			lblTestBadge.setBadge("\u26A0", UiKit.BadgeTone.WARNING, ex.getMessage());
			JOptionPane.showMessageDialog(this,
					I18n.t("dbConn.testFailed", ex.getMessage()),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void onConfirm() {
		ConfigDatabase candidate = buildConfigDatabase();
		if (candidate == null) {
			return;
		}
		if (candidate.isFileDatabase()) {
			File targetFile = new File(candidate.getPath());
			// CONNECT creates a missing file here. A creation failure is printed and reported, and
			// the dialog stays open with result still null.
			if (mode == Mode.CONNECT && !targetFile.exists()) {
				try {
					ensureDatabaseFileCreated(targetFile, candidate.getEffectiveType());
				} catch (IOException ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(this,
							I18n.t("frame.error.createDb"),
							I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			} else if (mode == Mode.IMPORT && !targetFile.isFile()) {
				JOptionPane.showMessageDialog(this,
						I18n.t("frame.error.importFile", candidate.getPath()),
						I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		if (mode == Mode.IMPORT) {
			ConfigDatabase active = DbManager.getActiveDatabase();
			// A candidate equal to the active database cannot be imported into itself.
			if (active != null && active.equals(candidate)) {
				JOptionPane.showMessageDialog(this,
						I18n.t("frame.error.importFile", candidate.getDisplayName()),
						I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		result = candidate;
		dispose();
	}

	/**
	 * Null unless the user confirmed with valid input.
	 */
	public ConfigDatabase getResult() {
		return result;
	}

	public JComboBox<DatabaseType> getCboType() {
		return cboType;
	}

	public ScaleTextField getTxtHost() {
		return txtHost;
	}

	public ScaleTextField getTxtPort() {
		return txtPort;
	}

	public ScaleTextField getTxtDatabase() {
		return txtDatabase;
	}

	public ScaleButton getCmdOpenFile() {
		return cmdOpenFile;
	}

	/**
	 * Null in IMPORT mode, where no New button is built.
	 */
	public ScaleButton getCmdNewFile() {
		return cmdNewFile;
	}

	public ScaleTextField getTxtUser() {
		return txtUser;
	}

	public ScalePasswordField getTxtPassword() {
		return txtPassword;
	}

	/**
	 * Null in IMPORT mode, as is the media-folder chooser button below.
	 */
	public ScaleTextField getTxtMediaFolder() {
		return txtMediaFolder;
	}

	public ScaleButton getCmdChooseMediaFolder() {
		return cmdChooseMediaFolder;
	}
}
