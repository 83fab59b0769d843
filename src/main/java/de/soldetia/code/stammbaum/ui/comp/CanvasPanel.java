/*
 * Absolute-layout scaled panel that paints an optional watermark and decorative frame, then
 * connecting lines between registered component pairs. paintComponent reads the components'
 * current location and size on every repaint, so lines follow moved components. scale records the
 * zoom, which setComponentBounds uses to enlarge the canvas by the frame padding and which both
 * renderers receive.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.ConfigTree;
import de.soldetia.code.stammbaum.model.LineType;
import de.soldetia.code.stammbaum.model.TreeFrame;
import de.soldetia.code.stammbaum.model.TreeWatermark;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.ColorUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

public class CanvasPanel
	extends ScalePanel
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * One line between two components; solid lines run bottom-centre to top-centre, dashed lines
	 * right edge to left edge at mid-height.
	 */
	static class Line
	{
		private Component comp1;
		private Component comp2;
		private boolean isDashed;
	
		public Line(Component comp1, Component comp2, boolean isDashed)
		{
			this.comp1 = comp1;
			this.comp2 = comp2;
			this.isDashed = isDashed;
		}
		
		public Line(Component comp1, Component comp2)
		{
			this(comp1, comp2, false);
		}
	}
	
	/**
	 * Drawn in insertion order; emptied together with the child components by removeAll.
	 */
	private List<Line> lines;

	private TreeWatermark watermark;

	private TreeFrame frame;

	// Unscaled padding added to the canvas width and height in setComponentBounds. Zero when no frame is set.
	private int frameInset;

	// Most recent scaleFactor passed to scale(); used to grow the canvas in setComponentBounds by the current zoom level.
	private double scaleFactor;
	
	public CanvasPanel()
	{
		super();

		this.setLayout(null);
		this.lines = new ArrayList<Line>();
		this.watermark = null;
		this.frame = null;
		this.frameInset = 0;
		this.scaleFactor = 1;
	}

	public void setWatermark(TreeWatermark watermark)
	{
		this.watermark = watermark;
	}

	/**
	 * Sets the decorative border around the tree.
	 */
	public void setFrame(TreeFrame frame)
	{
		this.frame = frame;
		// Clearing the frame resets the inset to zero, which makes setComponentBounds pass bounds
		// through unchanged.
		this.frameInset = frame != null ? frame.getPadding() : 0;
	}

	@Override
	public void scale(double scaleFactor)
	{
		// Remember the zoom level for setComponentBounds; non-positive values fall back to 1.
		this.scaleFactor = scaleFactor > 0 ? scaleFactor : 1d;
		super.scale(scaleFactor);
	}

	@Override
	public void setComponentBounds(Rectangle bounds)
	{
		if (frameInset > 0 && bounds != null)
		{
			// Horizontal padding also applies the configured width scale: inset 20, width scale
			// 1.5 and zoom 2 give padX 60 and padY 40, added to width and height while x and y
			// stay.
			double widthScale = (App.config != null && App.config.getGeneral() != null)
				? App.config.getGeneral().getWidthScale() * scaleFactor
				: scaleFactor;
			int padX = (int) Math.round(frameInset * widthScale);
			int padY = (int) Math.round(frameInset * scaleFactor);
			super.setComponentBounds(new Rectangle(bounds.x, bounds.y,
				bounds.width + padX,
				bounds.height + padY));
		}
		else
		{
			super.setComponentBounds(bounds);
		}
	}

	public void addLine(Component c1, Component c2)
	{
		Line line = new Line(c1, c2);
		this.lines.add(line);
	}
	
	public void addDashedLine(Component c1, Component c2)
	{
		Line line = new Line(c1, c2, true);
		this.lines.add(line);
	}

	@Override
	public void removeAll()
	{
		super.removeAll();
		this.lines.clear();
	}

	@Override
	public void paint(Graphics g)
	{
		// Works on a copy so the antialiasing hint does not change the caller's Graphics; the copy
		// is disposed after the children are painted.
		Graphics2D graphics = (Graphics2D) g.create();

		// Text antialiasing hint: plain antialiasing on Mac OS, LCD subpixel antialiasing elsewhere.
		String osName = System.getProperty("os.name", "");
		Object textAa = osName.startsWith("Mac OS")
			? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
			: RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB;
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAa);

		// Passing the hinted copy makes the panel and its children draw text with that hint.
		super.paint(graphics);

		graphics.dispose();
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// Watermark, then frame, then lines, so each later layer is painted over the earlier ones.
		if (watermark != null && watermark != TreeWatermark.None)
		{
			TreeWatermarkRenderer.paint(g, this, watermark, scaleFactor);
		}

		if (frame != null && frame != TreeFrame.None)
		{
			TreeFrameRenderer.paint(g, this, frame, scaleFactor);
		}

		// Returning here means App.config is only read when there are lines to draw.
		if (this.lines.size() == 0)
		{
			return;
		}

		ConfigTree treeLayout = App.config.getTree();
		// Light grey on a dark background, black otherwise, so lines stay visible in both themes.
		Color lineColor = ColorUtil.isDarkColor(this.getBackground()) ? new Color(185, 192, 202) : Color.BLACK;

		Graphics2D lineG = (Graphics2D) g.create();
		lineG.setColor(lineColor);

		Graphics2D dashedG = (Graphics2D) g.create();
		dashedG.setColor(lineColor);
		// Dash array {9} gives 9 units drawn, 9 units skipped.
		Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[]{9.0f}, 0.0f);
		dashedG.setStroke(stroke);

		try
		{
			int x1, y1, x2, y2;

			for (Line line : this.lines)
			{
				if (!line.isDashed)
				{
					x1 = line.comp1.getLocation().x + line.comp1.getSize().width / 2;
					y1 = line.comp1.getLocation().y + line.comp1.getSize().height;
					x2 = line.comp2.getLocation().x + line.comp2.getSize().width / 2;
					y2 = line.comp2.getLocation().y;

					// Edge mode draws an elbow: y1 100 and y2 160 give yMid 130, so down from the
					// parent, across at 130, then down to the child.
					if (treeLayout.getLineType() == LineType.Edge)
					{
						int yMid = y1 + (y2 - y1) / 2;

						lineG.drawLine(x1, y1, x1, yMid);
						lineG.drawLine(x2, yMid, x2, y2);
						lineG.drawLine(x1, yMid, x2, yMid);
					}
					else
					{
						lineG.drawLine(x1, y1, x2, y2);
					}
				}
				else
				{
					// Coordinates come from getLocation, which is relative to each component's
					// parent.
					x1 = line.comp1.getLocation().x + line.comp1.getSize().width;
					y1 = line.comp1.getLocation().y + line.comp1.getSize().height / 2;
					x2 = line.comp2.getLocation().x;
					y2 = line.comp2.getLocation().y + line.comp2.getSize().height / 2;

					dashedG.drawLine(x1, y1, x2, y2);
				}
			}
		}
		finally
		{
			// Both copies are disposed even if a draw call throws.
			lineG.dispose();
			dashedG.dispose();
		}
	}
}
