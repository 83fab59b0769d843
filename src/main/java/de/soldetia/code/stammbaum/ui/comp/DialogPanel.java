/*
 * Places components on a canvas at absolute coordinates, row by row, using a vertical cursor.
 * Every add method that takes a label, and every plain addComponent, first moves the cursor down
 * one row; inline adds and trailing components reuse the current row, so the order of calls
 * decides the layout. The canvas sits inside a padded content panel, which goes either into a
 * scroll pane or straight into the inherited dialog panel.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;
import de.soldetia.code.stammbaum.ui.scale.ScaleEmptyBorder;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleScrollPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextArea;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.JTextField;

/**
 * Ermöglicht das Anordnen von Komponenten in Horizontalen Reihen
 * Die Verwendung von LayoutManager ist nicht erforderlich
 */
public class DialogPanel extends AbstractPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Labels start at the left edge, and fields start 110 pixels to the right of it, both shifted
	 * by xPosCursor.
	 */
	public static final int LABEL_X_POS = 0;
	public static final int FIELD_X_POS = 110;
	public static final int FIELD_HEIGHT = 26;
	/**
	 * Each row is 26 high, plus a 6 pixel gap, so each row starts 32 pixels below the previous
	 * one.
	 */
	public static final int Y_DELTA = FIELD_HEIGHT + 6;
	/**
	 * This is the horizontal gap before trailing components, even though the name suggests a
	 * vertical value.
	 */
	public static final int Y_DIV_DELTA = 10;
	
	/**
	 * yPosCursor holds the top of the current row, and xPosCursor shifts every x coordinate, so
	 * callers can indent whole blocks.
	 */
	public int yPosCursor;
	public int xPosCursor;
	
	public CanvasPanel main;
	public ScalePanel content;
	private ScaleScrollPane scrollPanel;
	
	
	public DialogPanel(ScaleMode scaleMode) {
		this(scaleMode, true);
	}
	public DialogPanel(ScaleMode scaleMode, boolean scrollable) {
		super(scaleMode);
		if (scaleMode != ScaleMode.SCALE)
			System.out.println("hier");
		// Starting one step above zero makes the first row that advances the cursor land at y = 0.
		this.yPosCursor = -Y_DELTA;
		this.xPosCursor = 0;
		this.main = new CanvasPanel();
		this.content = new ScalePanel(ScaleMode.RESIZE);
		this.content.setLayout(new BorderLayout());
		this.content.setBorder(new ScaleEmptyBorder(10, 10, 10, 10));
		this.content.add(this.main);
		if (scrollable) {
			this.scrollPanel = new ScaleScrollPane(this.content);
			this.dialogPanel.add(this.scrollPanel);
		} else {
			this.dialogPanel.add(this.content);
		}
	}
	
	/**
	 * @return ScrollPane, oder null wenn das Panel nicht scrollbar ist
	 */
	@Override
	public ScaleScrollPane getScrollPanel() {
		return this.scrollPanel;
	}
	
	/**
	 * Setzt Position und Größe
	 */
	
	protected void setB(Component c, int x, int y, int width, int height) {
		// Scaling components get their bounds through setBounds2, and any other component gets
		// plain setBounds.
		if (c instanceof ScaleComponent) {
			ScaleComponent sc = (ScaleComponent)c;
			sc.setBounds2(x, y, width, height);
		} else {
			c.setBounds(x, y, width, height);
		}
	}
	
	/**
	 * Setzt Label untereinander 
	 * @param label
	 * @param width
	 */
	
	public void addLabel(String label, int width) {
		// Advances the row first, so the label and the field placed after it share the new row.
		this.yPosCursor += Y_DELTA;
		ScaleLabel lblField = new ScaleLabel(label);
		setB(lblField, this.LABEL_X_POS + this.xPosCursor, this.yPosCursor, width, FIELD_HEIGHT);
		this.main.add(lblField);
	}
	public void addLabel(String label) {
		addLabel(label, FIELD_X_POS);
	}
	
	/**
	 * Setzt Component nebeneinander
	 * @param c
	 * @param width
	 */
	
	public void addInlineComponent(Component c, int width) {
		addInlineComponent(c, width, DialogPanel.FIELD_HEIGHT);
	}
	
	public void addComponent(Component c, int width) {
		addComponent(c, width, this.FIELD_HEIGHT);
	}
	
	/**
	 * The cursor is left unchanged, so the component goes at the current row's y and at xPosCursor
	 * itself, not at the field column.
	 */
	public void addInlineComponent(Component c, int width, int height) {
		setB(c, this.xPosCursor, this.yPosCursor, width, height);
		this.main.add(c);
	}
	
	public void addComponent(Component c, int width, int height) {
		this.yPosCursor += Y_DELTA;
		addInlineComponent(c, width, height);
	}
	
	public void addComponent(Component c, String label, int width) {
		addLabel(label);
		setB(c, this.FIELD_X_POS + this.xPosCursor, this.yPosCursor, width, DialogPanel.FIELD_HEIGHT);
		this.main.add(c);
	}
	
	public void addComponent(Component c, String label, int xPos, int width) {
        // The xPos value is used both as the label's width and as the field's x offset, so the
        // label fills exactly the space up to the field.
        addLabel(label, xPos);
        setB(c, xPos + this.xPosCursor, this.yPosCursor, width, DialogPanel.FIELD_HEIGHT);
        this.main.add(c);
    }
	
	public void addComponent(Component c, String label, int width, Component postC, int postCWidth) {
		addComponent(c, label, width);
		// The trailing component goes after the field plus a 10 pixel gap; a field 200 wide puts
		// it at 110 + 200 + 10 = 320.
		setB(postC, this.FIELD_X_POS + width + Y_DIV_DELTA + this.xPosCursor, this.yPosCursor, postCWidth, DialogPanel.FIELD_HEIGHT);
		this.main.add(postC);
	}
	
	
	public void addComponent(Component c, String label, int xPos, int width, Component postC, int postCWidth) {
        addComponent(c, label, xPos, width);
        setB(postC, xPos + width + Y_DIV_DELTA + this.xPosCursor, this.yPosCursor, postCWidth, DialogPanel.FIELD_HEIGHT);
        this.main.add(postC);
    }
	
	public ScaleTextField addField(String label, int xPos, int width) {
		addLabel(label, xPos);
		ScaleTextField txtField = new ScaleTextField();
		setB(txtField, xPos + this.xPosCursor, this.yPosCursor, width, DialogPanel.FIELD_HEIGHT);
		this.main.add(txtField);
		return txtField;
	}
	
	public ScaleTextField addField(String label, int width) {
		return addField(label, FIELD_X_POS, width);
	}
	
	public ScaleTextField addReadonlyField(String label, int xPos, int width) {
		ScaleTextField txtField = addField(label, xPos, width);
		txtField.setEditable(false);
		return txtField;
	}
	
	public ScaleTextField addReadonlyField(String label, int width) {
		return addReadonlyField(label, FIELD_X_POS, width);
	}
	
	public ScaleTextArea addTextArea(String label, int width, int height) {
		addLabel(label);
		ScalePanel panel = new ScalePanel();
		panel.setLayout(new BorderLayout());
		ScaleTextArea textArea = new ScaleTextArea();
		textArea.setWrapStyleWord(true);
		textArea.setMargin(new Insets(5, 5, 5, 5));
		textArea.setLineWrap(true);
		ScaleScrollPane scrollPanel = new ScaleScrollPane(textArea);
		panel.add(scrollPanel);
		// The wrapping text area sits in a scroll pane inside a panel, and that panel gets the
		// requested height instead of the row height.
		setB(panel, FIELD_X_POS + this.xPosCursor, this.yPosCursor, width, height);
		this.main.add(panel);
		// Moves the cursor down by the extra height, so the next row's 32 pixel step clears the
		// area; a height of 100 moves the cursor 74 + 32 = 106, which is the area plus the usual 6
		// pixel gap.
		this.yPosCursor += height - FIELD_HEIGHT;
		return textArea;
	}
	
	public ScaleTextArea addReadonlyTextArea(String label, int width, int height) {
		ScaleTextArea textArea = addTextArea(label, width, height);
		textArea.setEditable(false);
		return textArea;
	}
	
	public ScaleTextField addField(String label, int width, Component postC, int postCWidth) {
		ScaleTextField txtField = addField(label, width);
		setB(postC, FIELD_X_POS + width + Y_DIV_DELTA + this.xPosCursor, this.yPosCursor, postCWidth, DialogPanel.FIELD_HEIGHT);
		this.main.add(postC);
		return txtField;
	}
	
	public ScaleTextField addField(String label, int width, String postLabel, int postLabelWidth, JTextField postField, int postWidth) {
        ScaleTextField txtField = addField(label, width, new ScaleLabel(postLabel), postLabelWidth);
        // Places the second field after the field, the label and two gaps; with a width of 200 and
        // a label width of 60, it starts at 110 + 200 + 10 + 60 + 10 = 390.
        setB(postField, FIELD_X_POS + width + Y_DIV_DELTA + postLabelWidth + Y_DIV_DELTA + this.xPosCursor, this.yPosCursor, postWidth, DialogPanel.FIELD_HEIGHT);
        this.main.add(postField);
        return txtField;
    }
	
	public ScaleTextField addField(String label, int xPos, int width, int postLabelGap, String postLabel, int postLabelWidth, int postFieldGap, JTextField postField, int postWidth) {
        ScaleTextField txtField = addField(label, xPos, width);
        ScaleLabel lblPost = new ScaleLabel(postLabel);
        // Here the gaps are supplied by the caller rather than taken from Y_DIV_DELTA, and
        // xPosCursor is added once to postLabelX, so the second field's x already includes it.
        int postLabelX = xPos + width + postLabelGap + this.xPosCursor;
        setB(lblPost, postLabelX, this.yPosCursor, postLabelWidth, DialogPanel.FIELD_HEIGHT);
        this.main.add(lblPost);
        setB(postField, postLabelX + postLabelWidth + postFieldGap, this.yPosCursor, postWidth, DialogPanel.FIELD_HEIGHT);
        this.main.add(postField);
        return txtField;
    }
	
}
