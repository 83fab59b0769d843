/*
 * Builds and shows a modal, fixed-size about box. A card titled with the application title and a
 * version badge holds the logo, an HTML block with version and rights text, an optional database
 * line, the license title and a clickable project link. The constructor does all the work and ends
 * with setVisible(true). Because the dialog is modal, constructing it blocks the caller until the
 * dialog is closed. The footer close button, Escape and the window close button all dispose it.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.ManifestManager;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleHyperlink;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLDocument;

public class AboutDialog extends ScaleDialog {
	
	private static final long serialVersionUID = 1L;

	private static final String PROJECT_URL = "https://www.vendor.example/stammbaum";

	public AboutDialog(Frame parent) {
		super(parent);

		setTitle(I18n.t("about.title"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setModal(true);
		setResizable(false);

		ScalePanel root = new ScalePanel(ScaleMode.SCALE);
		root.setLayout(new BorderLayout(0, 0));
		setContentPane(root);

		ScalePanel cardWrap = new ScalePanel(ScaleMode.SCALE);
		cardWrap.setLayout(new BorderLayout());
		cardWrap.setBorder(BorderFactory.createEmptyBorder(12, 12, 10, 12));

		UiKit.BadgeLabel versionBadge = new UiKit.BadgeLabel("v" + ManifestManager.getVersion(), UiKit.BadgeTone.ACCENT);
		UiKit.CardPanel card = new UiKit.CardPanel(I18n.t("app.title"), null, versionBadge);
		card.setSubtleSurface(true);

		ScalePanel infoBody = new ScalePanel(ScaleMode.SCALE);
		infoBody.setOpaque(false);
		infoBody.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		// The logo spans four grid rows so that the text, database, license and link rows all sit
		// to its right in column 1.
		gc.gridheight = 4;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.insets = new Insets(0, 0, 0, 16);

		// The image is looked up at the root of the classpath. If it is missing, no logo is added,
		// but the other components still use gridx 1, so the layout keeps working.
		URL logoUrl = ClassLoader.getSystemClassLoader().getResource("logo_025x.png");
		if (logoUrl != null) {
			JLabel lblLogo = new JLabel(new ImageIcon(logoUrl));
			infoBody.add(lblLogo, gc);
		}

		JTextPane textPane = new JTextPane();
		// This makes the HTML pane take its default font and color from the component instead of
		// the HTML renderer's own defaults.
		textPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
		textPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		textPane.setEditable(false);
		textPane.setFocusable(false);
		textPane.setOpaque(false);
		textPane.setContentType("text/html");
		// Use the label foreground so the HTML text follows the current theme
		Color labelFg = UIManager.getColor("Label.foreground");
		if (labelFg != null) {
			textPane.setForeground(labelFg);
		}

		String html = """
				<html>
					<body>
						<b>Stammbaum v${version}</b><br>
						&copy; 2026 Jane Doe<br>
						${rights}
					</body>
				</html>
				""";
		// The placeholders are replaced with plain string substitution, so the version and
		// translated text are inserted into the HTML as they are.
		html = html.replace("${version}", ManifestManager.getVersion())
				.replace("${rights}", I18n.t("about.rights"));
		textPane.setText(html);
		// The stylesheet rule fixes the body color to the theme's label color and removes the body
		// margin. Without it, the text does not line up with the top of the logo. The pattern
		// variable only binds when the document really is an HTMLDocument.
		if (labelFg != null && textPane.getDocument() instanceof HTMLDocument doc) {
			doc.getStyleSheet().addRule("body { color: " + ColorUtil.toCssHex(labelFg) + "; margin: 0; padding: 0; }");
		}

		// The following components go into column 1, one row high, and take all spare width.
		gc.gridx = 1;
		gc.gridheight = 1;
		gc.weightx = 1d;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.WEST;
		gc.gridy = 0;
		gc.insets = new Insets(0, 0, 6, 0);
		infoBody.add(textPane, gc);

		// The labels and the link keep their natural width instead of stretching across the
		// column.
		gc.fill = GridBagConstraints.NONE;
		// Row 0 holds the HTML text, and rows after it are counted up. When connected, the
		// database line is row 1, the license is row 2 and the link is row 3. When not connected,
		// the license is row 1 and the link is row 2.
		int row = 1;
		if (DbManager.isConnected() && DbManager.getActiveDatabase() != null) {
			String dbInfo = DbManager.getActiveDatabase().getEffectiveType().name() + " • " + DbManager.getActiveDatabase().getDisplayName();
			ScaleLabel lblDb = new ScaleLabel(dbInfo);
			lblDb.setForeground(UiKit.subtleTextColor());
			// GridBagLayout falls back to minimum sizes when space is short. Pinning the minimum
			// to the preferred size keeps the label from collapsing.
			lblDb.setMinimumSize(lblDb.getPreferredSize());
			gc.gridy = row++;
			gc.insets = new Insets(0, 0, 4, 0);
			infoBody.add(lblDb, gc);
		}

		ScaleLabel lblLicense = new ScaleLabel(LicenseHandler.getDetailedTitle());
		lblLicense.setForeground(UiKit.subtleTextColor());
		lblLicense.setMinimumSize(lblLicense.getPreferredSize());
		gc.gridy = row++;
		gc.insets = new Insets(0, 0, 6, 0);
		infoBody.add(lblLicense, gc);

		// Load URL in default browser
		ScaleHyperlink cmdWebsite = new ScaleHyperlink() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean ignoreSize() {
				return false;
			}
		};
		cmdWebsite.setText(PROJECT_URL);
		cmdWebsite.setMinimumSize(cmdWebsite.getPreferredSize());
		// When the desktop cannot browse, clicking does nothing. A failed browse only prints the
		// stack trace.
		cmdWebsite.addActionListener(e -> {
			// call browser if desktop and BROWSE functions are supported
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				try {
					Desktop.getDesktop().browse(URI.create(PROJECT_URL));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		gc.gridy = row;
		gc.insets = new Insets(2, 0, 0, 0);
		infoBody.add(cmdWebsite, gc);

		card.addFullWidth(infoBody, false);
		cardWrap.add(BorderLayout.CENTER, card);
		root.add(BorderLayout.CENTER, cardWrap);

		// One handler is shared by the footer close button and the Escape key binding.
		ActionListener cancelHandler = e -> dispose();

		UiKit.DialogFooter footer = new UiKit.DialogFooter();
		footer.addCloseButton(cancelHandler);
		root.add(BorderLayout.SOUTH, footer);

		getRootPane().registerKeyboardAction(cancelHandler, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		HelpLinkHandler.registerWindow(this, "#lizenz");

		root.scale(1d);
		pack();
		// The packed size plus a small margin is used, but never less than 430 by 230. For
		// example, a packed 380x200 becomes 430x230, and a packed 450x260 becomes 470x266.
		setSize(Math.max(430, getWidth() + 20), Math.max(230, getHeight() + 6));
		validate();
		setLocationRelativeTo(parent);
		App.applyWindowAppearance(this);
		// The dialog is modal, so this call blocks until it is disposed.
		setVisible(true);
	}

}
