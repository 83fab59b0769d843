/*
 * Dialog that shows the kinship path between two persons entered by id. Field A starts with the
 * person view's current person and field B with "0". One shared document listener re-resolves both
 * ids against `App.persons` after every edit. It then shows errors in the status bar, updates the
 * link buttons and writes `KinshipPathFinder.describe`'s text into the read-only result area. The
 * picker dialogs and the swap button only write into the fields, so the fields remain the single
 * source for `personA` and `personB`. The link buttons move the person view to the resolved
 * persons.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.KinshipPathFinder;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.comp.DialogPanel;
import de.soldetia.code.stammbaum.ui.comp.PersonEditPanel;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.SelectionListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleEmptyBorder;
import de.soldetia.code.stammbaum.ui.scale.ScaleHyperlink;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleScrollPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextArea;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class KinshipDialog extends ScaleDialog {
    private static final long serialVersionUID = 1L;

    private final PersonView personView;
    private final DialogPanel dialogPanel;

    /**
     * These hold the last resolved persons and are null when a field is empty, "0" or invalid.
     * They are overwritten on every field change.
     */
    private Person personA;
    private Person personB;

    private ScaleTextField txtA;
    private ScaleHyperlink cmdA;
    private ScaleTextField txtB;
    private ScaleHyperlink cmdB;
    private ScaleTextArea txtResult;

    public KinshipDialog(JFrame parent, PersonView personView) {
        this(parent, personView, true);
    }

    public KinshipDialog(JFrame parent, PersonView personView, boolean showImmediately) {
        super(parent);

        this.personView = personView;
        // This value only seeds field A. The first explicit `onPersonFieldsChanged` call replaces
        // it with whatever the field resolves to.
        this.personA = personView != null ? personView.getPerson() : null;

        setTitle(I18n.t("kinship.title"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(true);

        // The same handler closes the dialog for both the Escape key and the footer's close
        // button.
        ActionListener closeHandler = e -> dispose();
        getRootPane().registerKeyboardAction(closeHandler, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        HelpLinkHandler.registerWindow(this, "#verwandtschaftspfad");

        dialogPanel = new DialogPanel(ScaleMode.SCALE, false);
        dialogPanel.setStatusBar();
        add(dialogPanel);

        // The default content panel is removed from its container before the field is reassigned,
        // so only the new BorderLayout panel, added back below, stays in the dialog.
        dialogPanel.dialogPanel.remove(dialogPanel.content);
        dialogPanel.content = new ScalePanel(ScaleMode.SCALE);
        dialogPanel.content.setLayout(new BorderLayout());
        dialogPanel.content.setBorder(new ScaleEmptyBorder(12, 12, 8, 12));

        ScalePanel cardsWrap = new ScalePanel(ScaleMode.SCALE);
        cardsWrap.setLayout(new GridBagLayout());
        dialogPanel.content.add(cardsWrap, BorderLayout.CENTER);
        dialogPanel.dialogPanel.add(dialogPanel.content, BorderLayout.CENTER);

        UiKit.SwapIconButton btnSwap = new UiKit.SwapIconButton(I18n.t("kinship.swapTooltip"));
        btnSwap.addActionListener(e -> swapPersons());

        UiKit.CardPanel selectionCard = new UiKit.CardPanel(I18n.t("kinship.selectionCard"), null, btnSwap);
        selectionCard.setSubtleSurface(true);

        txtA = new ScaleTextField();
        cmdA = createPersonLink(() -> navigateTo(personA));
        selectionCard.addRow(I18n.t("kinship.personA"), buildPersonRow(txtA, I18n.t("kinship.chooseA"), e -> choose(true), cmdA),
                true);

        txtB = new ScaleTextField();
        cmdB = createPersonLink(() -> navigateTo(personB));
        selectionCard.addRow(I18n.t("kinship.personB"), buildPersonRow(txtB, I18n.t("kinship.chooseB"), e -> choose(false), cmdB),
                true);

        ScaleButton btnCopy = new ScaleButton(I18n.t("common.copy"));
        UiKit.styleToolbarButton(btnCopy);
        btnCopy.addActionListener(e -> {
            String text = txtResult.getText();
            if (text != null && !text.isEmpty()) {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            }
        });
        UiKit.CardPanel resultCard = new UiKit.CardPanel(I18n.t("kinship.result"), null, btnCopy);
        resultCard.setSubtleSurface(true);

        txtResult = new ScaleTextArea();
        txtResult.setEditable(false);
        txtResult.setLineWrap(true);
        txtResult.setWrapStyleWord(true);
        txtResult.setMargin(new Insets(8, 10, 8, 10));
        ScaleScrollPane resultScroll = new ScaleScrollPane(txtResult);
        resultScroll.setPreferredSize(new Dimension(640, 320));
        resultScroll.setMinimumSize(new Dimension(380, 180));
        resultCard.addFullWidth(resultScroll, true, new Insets(4, 0, 0, 0));
        // The selection card in row 0 stretches horizontally with no vertical weight. The result
        // card in row 1 gets `weighty` 1 and fills both ways, so extra height from resizing goes
        // only to the result area.
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(0, 0, 10, 0);
        cardsWrap.add(selectionCard, gc);
        gc.gridy = 1;
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(0, 0, 0, 0);
        cardsWrap.add(resultCard, gc);

        UiKit.DialogFooter footer = new UiKit.DialogFooter();
        footer.addCloseButton(closeHandler);
        dialogPanel.dialogPanel.add(BorderLayout.SOUTH, footer);

        // An id of 0 or less is shown as "0", which `resolvePersonFromField` treats as "no person"
        // rather than as an error.
        txtA.setValue(personA != null && personA.getId() > 0 ? String.valueOf(personA.getId()) : "0");
        txtB.setValue("0");

        // Insert, remove and attribute changes all lead to the same full recomputation of both
        // persons and the result.
        DocumentListener fieldChangeListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onPersonFieldsChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onPersonFieldsChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onPersonFieldsChanged();
            }
        };
        txtA.addDocumentListener(fieldChangeListener);
        txtB.addDocumentListener(fieldChangeListener);

        // This call is needed because the listeners were attached after the initial values were
        // set; without it the dialog would open with no result or error state.
        onPersonFieldsChanged();

        dialogPanel.scale(1.0);
        pack();
        // The minimum size is 80 px smaller than the packed size in each dimension, but never
        // below 520×420. For example, 700×560 packed gives 620×480, and 560×450 gives 520×420.
        setMinimumSize(new Dimension(Math.max(520, getWidth() - 80), Math.max(420, getHeight() - 80)));
        setLocationRelativeTo(parent);
        App.applyWindowAppearance(this);

        if (showImmediately) {
            setVisible(true);
        }
    }

    private static ScaleHyperlink createPersonLink(Runnable onNavigate) {
        ScaleHyperlink link = new ScaleHyperlink() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean ignoreSize() {
                return false;
            }
        };
        // The link runs the given navigation callback, which reads `personA` or `personB` at click
        // time rather than at creation.
        link.addActionListener(e -> onNavigate.run());
        return link;
    }

    /**
     * Builds one row from left to right: the right-aligned id field, the picker button, then the
     * person link. The button and the link share the extra width.
     */
    private static ScalePanel buildPersonRow(ScaleTextField txtId, String chooseTooltip, ActionListener chooseAction, ScaleHyperlink cmdLink) {
        txtId.setHorizontalAlignment(SwingConstants.RIGHT);
        // The field height is at least 26 px, and its width is fixed at 54 with a minimum of 50.
        int h = Math.max(26, txtId.getPreferredSize().height);
        txtId.setPreferredSize(new Dimension(54, h));
        txtId.setMinimumSize(new Dimension(50, h));
        HelpLinkHandler.register(txtId, "#chooseperson");

        // The same choose action is attached to the id field itself as well as to the picker
        // button.
        PersonEditPanel.addComponentAction(txtId, chooseAction, chooseTooltip);

        UiKit.PersonPickerButton btnPick = new UiKit.PersonPickerButton(chooseTooltip);
        btnPick.addActionListener(chooseAction);

        ScalePanel row = new ScalePanel(ScaleMode.SCALE);
        row.setOpaque(false);
        row.setLayout(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = 0;
        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0;
        g.insets = new Insets(0, 0, 0, 4);
        row.add(txtId, g);
        g.gridx = 1;
        g.weightx = 1.0;
        g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(0, 0, 0, 8);
        row.add(btnPick, g);
        g.gridx = 2;
        g.weightx = 1.0;
        g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(0, 0, 0, 0);
        row.add(cmdLink, g);
        return row;
    }

    /**
     * The raw texts are swapped, not the resolved persons, so invalid entries and their error
     * markers move along with the text.
     */
    private void swapPersons() {
        String valA = txtA.getText();
        String valB = txtB.getText();
        txtA.setValue(valB);
        txtB.setValue(valA);
    }

    /**
     * Does nothing without a person view or when the person is unresolved or has an id of 0 or
     * less.
     */
    private void navigateTo(Person p) {
        if (personView != null && p != null && p.getId() > 0) {
            personView.setPerson(p);
        }
    }

    /**
     * Returns an error message or null, and puts the resolved person into `outPerson[0]` as a
     * second result. Empty text and "0" give no person and no error. " 12 " is trimmed and looked
     * up. "-3" parses but gives the invalid-id message. "abc", or a value beyond int range, raises
     * `NumberFormatException` and gives the invalid-number message.
     */
    private static String resolvePersonFromField(JTextField field, Person[] outPerson) {
        String raw = field.getText().trim();
        if (raw.isEmpty() || "0".equals(raw)) {
            outPerson[0] = null;
            return null;
        }
        try {
            int id = Integer.parseInt(raw);
            // Only positive ids are looked up. When `App.persons` is null, the result is the same
            // as an unknown id.
            Person p = (id > 0 && App.persons != null) ? App.persons.getById(id) : null;
            if (p == null || p.getId() <= 0) {
                outPerson[0] = null;
                return I18n.t("validation.invalidId");
            }
            outPerson[0] = p;
            return null;
        } catch (NumberFormatException ex) {
            outPerson[0] = null;
            return I18n.t("validation.invalidNumber");
        }
    }

    private void onPersonFieldsChanged() {
        // Both backgrounds and the status message are reset first, so markers left from earlier
        // input disappear before the new check.
        txtA.setBackground(UIManager.getColor("TextField.background"));
        txtB.setBackground(UIManager.getColor("TextField.background"));
        dialogPanel.clearErrorMessageDisplay();

        Person[] resolvedA = new Person[1];
        Person[] resolvedB = new Person[1];
        String errA = resolvePersonFromField(txtA, resolvedA);
        String errB = resolvePersonFromField(txtB, resolvedB);
        personA = resolvedA[0];
        personB = resolvedB[0];

        PersonEditPanel.derivePersonLink(txtA, cmdA);
        PersonEditPanel.derivePersonLink(txtB, cmdB);
        // Only one status message is shown, and A's error takes precedence. When both fields are
        // wrong, B is marked only by the error background colour.
        if (errA != null) {
            dialogPanel.setErrorMessage(txtA, errA);
            if (errB != null) {
                txtB.setBackground(ColorUtil.getErrorBackgroundColor());
            }
        } else if (errB != null) {
            dialogPanel.setErrorMessage(txtB, errB);
        }

        // `describe` receives null for any side that did not resolve, and the text shown is
        // whatever it returns for that case.
        txtResult.setText(KinshipPathFinder.describe(personA, personB));
        // Moving the caret to the start keeps a long result scrolled to its top.
        txtResult.setCaretPosition(0);
    }

    /**
     * Only the first selected id is used, and an id not found in `App.persons` is ignored. The
     * method only writes the id into the field, and the field change handling then updates the
     * resolved persons.
     */
    private void take(int[] ids, boolean forA) {
        if (ids == null || ids.length == 0 || App.persons == null) {
            return;
        }
        Person p = App.persons.getById(ids[0]);
        if (p == null) {
            return;
        }
        (forA ? txtA : txtB).setValue(String.valueOf(p.getId()));
    }

    /**
     * Opens a single-selection picker with that side's current person preselected. OK applies the
     * choice and closes the picker, take-over applies it and leaves the picker open, and cancel
     * only closes it.
     */
    private void choose(boolean forA) {
        SelectPersonsDialog d = new SelectPersonsDialog(StammbaumFrame.getInstance(), personView, I18n.t(forA ? "kinship.personA" : "kinship.personB"),
                forA ? personA : personB, ListSelectionModel.SINGLE_SELECTION);
        d.setSelectionListener(new SelectionListener() {
            @Override
            public void doOk(int[] personIds) {
                KinshipDialog.this.take(personIds, forA);
                d.dispose();
            }

            @Override
            public void doCancel() {
                d.dispose();
            }

            @Override
            public void doTakeOver(int[] personIds) {
                KinshipDialog.this.take(personIds, forA);
            }
        });
        d.setLocationRelativeTo(this);
        d.setVisible(true);
    }

    public DialogPanel getDialogPanel() {
        return dialogPanel;
    }

    public ScaleTextField getTxtA() {
        return txtA;
    }

    public ScaleTextField getTxtB() {
        return txtB;
    }

    public ScaleHyperlink getCmdA() {
        return cmdA;
    }

    public ScaleHyperlink getCmdB() {
        return cmdB;
    }

    public ScaleTextArea getTxtResult() {
        return txtResult;
    }
}
