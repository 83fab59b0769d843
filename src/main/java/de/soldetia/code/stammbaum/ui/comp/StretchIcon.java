package de.soldetia.code.stammbaum.ui.comp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

/**
 * Icon that fills the component it is painted on (inside its insets), scaled with its aspect ratio
 * kept and centred in the free space. The image itself stays unscaled: getImage() returns the
 * original, and getIconWidth/getIconHeight report its size.
 */
public class StretchIcon extends ImageIcon {

	private static final long serialVersionUID = 1L;

	public StretchIcon(Image image) {
		super(image);
	}

	public StretchIcon(Image image, String description) {
		super(image, description);
	}

	/**
	 * x and y are ignored: the image is laid out in the component's area minus its insets. For
	 * example, a 200x100 image in a 60x60 cell is painted 60x30, 15 pixels from the top.
	 */
	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		Image image = getImage();
		if (image == null || c == null) {
			return;
		}
		// A plain AWT component has no insets, so it gets the whole area.
		Insets insets = (c instanceof Container container) ? container.getInsets() : new Insets(0, 0, 0, 0);
		int areaX = insets.left;
		int areaY = insets.top;
		int areaWidth = c.getWidth() - insets.left - insets.right;
		int areaHeight = c.getHeight() - insets.top - insets.bottom;
		// With the component as observer, an image that is still loading repaints that component
		// once its size is known.
		ImageObserver observer = getImageObserver() != null ? getImageObserver() : c;
		int imageWidth = image.getWidth(observer);
		int imageHeight = image.getHeight(observer);
		// An image still loading reports -1 for its size, so nothing is drawn until a later
		// repaint.
		if (areaWidth <= 0 || areaHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) {
			return;
		}

		// The side that is relatively tighter decides the scale; the other side gets the space
		// left over split evenly on both ends.
		int width = areaWidth;
		int height = areaHeight;
		// Compares the aspect ratios by cross-multiplying in long, with no division and no int
		// overflow: a 200x100 image in a 60x60 area gives 12000 > 6000, so the width sets the
		// scale.
		if ((long) imageWidth * areaHeight > (long) imageHeight * areaWidth) {
			// Math.max keeps an extreme aspect ratio from giving a height of 0.
			height = Math.max(1, (int) ((long) imageHeight * areaWidth / imageWidth));
			areaY += (areaHeight - height) / 2;
		} else {
			width = Math.max(1, (int) ((long) imageWidth * areaHeight / imageHeight));
			areaX += (areaWidth - width) / 2;
		}

		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(image, areaX, areaY, width, height, observer);
		} finally {
			g2.dispose();
		}
	}
}
