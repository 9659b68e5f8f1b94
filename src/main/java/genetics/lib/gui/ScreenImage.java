/*
 * Renders a Swing component into a BufferedImage through its paint method, first giving a
 * never-shown component its preferred size and laying out its whole tree.
 */
package genetics.lib.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Paints components into images, also when they are not shown on screen
 * 
 */
public class ScreenImage {

	/**
	 * @return an image of the whole component
	 */
	public static BufferedImage createImage(JComponent component) {
		prepare(component);
		return createImage(component, new Rectangle(0, 0, component.getWidth(), component.getHeight()));
	}

	/**
	 * @param region part of the component to paint, in its own coordinates
	 * @return an image of the region's size
	 */
	public static BufferedImage createImage(JComponent component, Rectangle region) {
		prepare(component);
		// Each side is at least 1 pixel, since a BufferedImage can not have a zero width or
		// height.
		BufferedImage image = new BufferedImage(Math.max(1, region.width), Math.max(1, region.height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(component.getBackground());
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// Shifting by the region's origin puts its top-left corner at the image's 0,0; the rest of
		// the component falls outside the image.
		g.translate(-region.x, -region.y);
		component.paint(g);
		g.dispose();
		return image;
	}

	/**
	 * A component that was never shown has no size: it gets its preferred size and is laid out.
	 */
	private static void prepare(JComponent component) {
		if (component.getWidth() == 0 || component.getHeight() == 0) {
			component.setSize(component.getPreferredSize());
			layout(component);
		}
	}

	/**
	 * doLayout runs on every descendant, since the children of a never-shown component were never
	 * laid out either.
	 */
	private static void layout(Component component) {
		component.doLayout();
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				layout(child);
			}
		}
	}
}
