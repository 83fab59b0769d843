/*
 * Checks the help window for both ways of opening it: the F1 handler of a settings page, and the
 * Help menu with a tab of the main window selected. Each test finds the text pane through the
 * window's split pane and waits until the background load has scrolled it. It then looks up the
 * anchor element in the HTML model and checks that the anchor lies inside the visible area. The
 * first test goes on to use history, search and zoom on the same page. It splits its steps over
 * separate event-thread runs wherever the window reacts only in a later event.
 */
package de.soldetia.code.stammbaum.ui;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.all;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.ui.config.ConfigCategory;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Point;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * F1 in a settings page (HelpLinkHandler, as ConfigDialog registers it) opens the help window at
 * that page's anchor; back/forward, find with next/previous and zoom work on the loaded page.
 * F1 (Help › Documentation) in the main window opens the help at the section of the current tab.
 */
class HelpFrameTest {

	@Test
	void f1OpensTheHelpAtTheAnchorWithBackFindAndZoom() throws Exception {
		I18n.init(AppLanguage.German);	// no German help page: the English one is shown
		// The resource name is built from the base name and the language; this test expects the
		// English file under German.
		assertEquals("help_doc_en.html", HelpFrame.resolveHelpResource("help_doc"));
		// The anchor begins with '#', which substring(1) removes below to match the name attribute
		// of the A tag.
		String anchor = ConfigCategory.TREE_LAYOUT.getHelpAnchor();
		HelpFrame[] hf = new HelpFrame[1];
		TestApp.onEdt(() -> {
			// The handler is called directly with a null event, as F1 would call it. The window
			// checked below is the one openHelpFrame returns afterwards.
			new HelpLinkHandler(() -> anchor).actionPerformed(null);
			hf[0] = HelpFrame.openHelpFrame();
		});
		// The right side of the split pane is the scroll pane around the page.
		JScrollPane doc = (JScrollPane) all(hf[0], JSplitPane.class).get(0).getRightComponent();
		JTextPane pane = (JTextPane) doc.getViewport().getView();
		// Holds the scroll position at the anchor across the event-thread lambdas, which can only
		// capture effectively final variables.
		int[] at = new int[1];
		waitFor(() -> doc.getVerticalScrollBar().getValue() > 0);	// the page loads in the background
		TestApp.onEdt(() -> {
			// modelToView2D maps the anchor's document offset to view coordinates; their top-left
			// point has to lie in the visible rectangle.
			Point anchorAt = pane.modelToView2D(anchorOffset(pane, anchor.substring(1))).getBounds().getLocation();
			assertTrue(pane.getVisibleRect().contains(anchorAt), "anchor " + anchor + " in view");
			at[0] = doc.getVerticalScrollBar().getValue();
			hf[0].resolveLink("#uebersicht");	// as a click in the contents
		});
		TestApp.onEdt(() -> {	// the jump is recorded in a later event
			int overview = doc.getVerticalScrollBar().getValue();
			// The overview section lies above the anchor, so its scroll value is smaller.
			assertTrue(overview < at[0]);
			button(hf[0], "help.backTooltip").doClick();
			// Back restores exactly the scroll position of the anchor, and forward restores that
			// of the overview.
			assertEquals(at[0], doc.getVerticalScrollBar().getValue());
			button(hf[0], "help.forwardTooltip").doClick();
			assertEquals(overview, doc.getVerticalScrollBar().getValue());

			// The first text field is the search field; setting its text starts the search.
			all(hf[0], JTextField.class).get(0).setText("person");
		});
		TestApp.onEdt(() -> { });	// the search runs in a later event
		TestApp.onEdt(() -> {
			// Finds the match counter by its form "k / n".
			JLabel position = all(hf[0], JLabel.class).stream()
					.filter(l -> l.getText() != null && l.getText().matches("\\d+ / \\d+")).findFirst().get();
			// Reads n after "/ ". For "1 / 7", indexOf('/') is 2 and substring(4) gives "7".
			int n = Integer.parseInt(position.getText().substring(position.getText().indexOf('/') + 2));
			assertEquals("1 / " + n, position.getText());
			assertTrue(n > 1);
			button(hf[0], "help.nextMatchTooltip").doClick();
			assertEquals("2 / " + n, position.getText());
			button(hf[0], "help.prevMatchTooltip").doClick();
			// Next took the counter from 1 to 2. Previous goes back to 1, then wraps round to n.
			button(hf[0], "help.prevMatchTooltip").doClick();	// from the first to the last
			assertEquals(n + " / " + n, position.getText());

			float before = pane.getFont().getSize2D();
			// The "+" button is expected to enlarge the page font by one step, after which the
			// label reads 110%.
			all(hf[0], AbstractButton.class).stream().filter(b -> "+".equals(b.getText())).findFirst().get().doClick();
			assertTrue(pane.getFont().getSize2D() > before);
			assertTrue(all(hf[0], JLabel.class).stream().anyMatch(l -> "110%".equals(l.getText())));
			hf[0].dispose();
		});
	}

	@Test
	void f1OnATabOfTheMainWindowOpensTheHelpAtThatTab(@TempDir Path dir) throws Exception {
		// This test starts its own window on a new empty SQLite file.
		StammbaumFrame frame = TestApp.start(TestApp.newSqlite(dir, "baum.sqlite"));
		HelpFrame[] hf = new HelpFrame[1];
		TestApp.onEdt(() -> {
			PersonPanel tabs = frame.getActivePersonView().getPersonPanel();
			tabs.setSelectedComponent(tabs.getRelativesPanel());
			// The last menu is Help, and its first item is Documentation.
			JMenu help = frame.getJMenuBar().getMenu(frame.getJMenuBar().getMenuCount() - 1);
			((JMenuItem) help.getMenuComponent(0)).doClick();	// Help › Documentation, also F1
			hf[0] = HelpFrame.openHelpFrame();
		});
		JScrollPane doc = (JScrollPane) all(hf[0], JSplitPane.class).get(0).getRightComponent();
		JTextPane pane = (JTextPane) doc.getViewport().getView();
		waitFor(() -> doc.getVerticalScrollBar().getValue() > 0);
		TestApp.onEdt(() -> {
			// "verwandte" is the help anchor the test expects for the relatives tab.
			Point anchorAt = pane.modelToView2D(anchorOffset(pane, "verwandte")).getBounds().getLocation();
			assertTrue(pane.getVisibleRect().contains(anchorAt));
			hf[0].dispose();
		});
	}

	private static int anchorOffset(JTextPane pane, String name) {
		// Walks every element of the HTML model in document order and returns the start offset of
		// the first A tag whose name matches.
		ElementIterator it = new ElementIterator(pane.getDocument());
		for (Element e = it.first(); e != null; e = it.next()) {
			// The HTML kit stores an anchor as an AttributeSet under the HTML.Tag.A key of the
			// content element.
			Object a = e.getAttributes().getAttribute(HTML.Tag.A);
			if (a instanceof AttributeSet as && name.equals(as.getAttribute(HTML.Attribute.NAME)))
				return e.getStartOffset();
		}
		throw new AssertionError("no anchor " + name + " in the help page");
	}

	private static AbstractButton button(HelpFrame hf, String tooltipKey) {
		// Matches the translated tooltip. get() throws when no button has it, which fails the
		// test.
		return all(hf, AbstractButton.class).stream()
				.filter(b -> I18n.t(tooltipKey).equals(b.getToolTipText())).findFirst().get();
	}

	/**
	 * Polls every 50 ms for up to 10 s, evaluating the condition on the event thread through
	 * invokeAndWait because it reads Swing components.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		boolean[] ok = new boolean[1];
		while (System.currentTimeMillis() < end) {
			SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
			if (ok[0])
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
