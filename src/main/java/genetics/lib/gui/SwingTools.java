/*
 * Stateless helpers for building Swing screens: BoxLayout lines, label fonts, file-field coloring,
 * an overwrite prompt, a SpringLayout grid, the browser and the look and feel. Each method works
 * on the components it is given and returns them or a new panel; failures of the desktop calls are
 * only logged through Utils.warning.
 */
package genetics.lib.gui;

import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.net.URI;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.UIManager;

/**
 * Static helpers for building Swing layouts
 * 
 */
public class SwingTools {

	/**
	 * Creates a horizontal line (BoxLayout X_AXIS) holding the components in the given order.
	 * Glue and struts among them are laid out as given.
	 * 
	 * @param components components of the line
	 * @return the line
	 */
	public static JPanel createLine(Component... components) {
		JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
		for (Component component : components) {
			line.add(component);
		}
		return line;
	}

	/**
	 * Creates a line with the components on the left and glue filling the right.
	 */
	public static JPanel createLeftAlignedLine(Component... components) {
		JPanel line = createLine(components);
		// Glue added after the components takes all spare width, pushing them to the left.
		line.add(Box.createHorizontalGlue());
		return line;
	}

	/**
	 * Creates a line with glue filling the left and the components on the right.
	 */
	public static JPanel createRightAlignedLine(Component... components) {
		JPanel line = createLine(components);
		// Index 0 puts the glue before the components, so the spare width lands on the left.
		line.add(Box.createHorizontalGlue(), 0);
		return line;
	}

	/**
	 * Makes the label bold
	 * 
	 * @return the same label
	 */
	public static JLabel boldenJLabel(JLabel label) {
		// deriveFont keeps the font's family and size and replaces the style, so a bold label
		// passed to italicJLabel ends up italic only.
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}

	public static JLabel boldenJLabel(String text) {
		return boldenJLabel(new JLabel(text));
	}

	/**
	 * Makes the label italic
	 * 
	 * @return the same label
	 */
	public static JLabel italicJLabel(JLabel label) {
		label.setFont(label.getFont().deriveFont(Font.ITALIC));
		return label;
	}

	/**
	 * @return a label with a tooltip, optionally bold
	 */
	public static JLabel newLabel(String text, String tooltip, boolean bold) {
		JLabel label = new JLabel(text);
		label.setToolTipText(tooltip);
		return bold ? boldenJLabel(label) : label;
	}

	/**
	 * A separator that only grows horizontally, so vertical boxes do not stretch it.
	 */
	public static Component createHorizontalSeparator() {
		JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
		// The maximum height is the preferred height while the width is unbounded, so a vertical
		// box keeps the line thin but stretches it across.
		separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, separator.getPreferredSize().height));
		return separator;
	}

	/**
	 * Opens the url in the default browser; failures are only logged.
	 */
	public static void openBrowser(String url) {
		try {
			// A malformed url and a platform without desktop support both throw, and both end in
			// the warning below.
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			Utils.warning("Could not open the browser for " + url + ": " + e);
		}
	}

	/**
	 * Shows the file (and its label, which may be null) as present.
	 */
	public static void markAsFileFound(JLabel label, JTextField field) {
		if (label != null) {
			// The look and feel's default colors undo an earlier markAsFileNotFound on the same
			// components.
			label.setForeground(UIManager.getColor("Label.foreground"));
		}
		field.setBackground(UIManager.getColor("TextField.background"));
	}

	/**
	 * Shows the file (and its label, which may be null) as missing.
	 */
	public static void markAsFileNotFound(JLabel label, JTextField field) {
		if (label != null) {
			label.setForeground(Color.red);
		}
		field.setBackground(Colors.LIGHT_RED);
	}

	/**
	 * @return true when the file does not exist yet or the user agrees to overwrite it
	 */
	public static boolean approveOverride(Component parent, File file) {
		if (!file.exists()) {
			return true;
		}
		// Only an explicit Yes approves; No or closing the dialog returns false.
		return JOptionPane.showConfirmDialog(parent, "The file " + file.getName() + " already exists, overwrite it?", "File exists",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * Lays out the first rows*cols children of a SpringLayout container as a grid where every
	 * column is as wide as its widest cell and every row as high as its highest cell.
	 * 
	 * @param initialX x of the first column
	 * @param initialY y of the first row
	 * @param xPad gap between columns
	 * @param yPad gap between rows
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
		// The parent must use SpringLayout, otherwise this cast throws ClassCastException, and it
		// must hold at least rows*cols children.
		SpringLayout layout = (SpringLayout) parent.getLayout();
		Spring x = Spring.constant(initialX);
		for (int col = 0; col < cols; col++) {
			Spring width = Spring.constant(0);
			for (int row = 0; row < rows; row++) {
				// Children are taken row by row: cell (row, col) is child row*cols + col, so with
				// 3 columns the cell in row 1, column 2 is child 5.
				width = Spring.max(width, layout.getConstraints(parent.getComponent(row * cols + col)).getWidth());
			}
			for (int row = 0; row < rows; row++) {
				SpringLayout.Constraints constraints = layout.getConstraints(parent.getComponent(row * cols + col));
				constraints.setX(x);
				constraints.setWidth(width);
			}
			// The next column starts after this one's width plus xPad: with initialX 5, widths 40
			// and 60 and xPad 10, the columns start at 5 and 55 and x ends at 125.
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}
		Spring y = Spring.constant(initialY);
		for (int row = 0; row < rows; row++) {
			Spring height = Spring.constant(0);
			for (int col = 0; col < cols; col++) {
				height = Spring.max(height, layout.getConstraints(parent.getComponent(row * cols + col)).getHeight());
			}
			for (int col = 0; col < cols; col++) {
				SpringLayout.Constraints constraints = layout.getConstraints(parent.getComponent(row * cols + col));
				constraints.setY(y);
				constraints.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}
		// The parent ends after the last column and row
		SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
		// Since x and y were also advanced past the last pad, the parent's right and bottom edges
		// leave an xPad and yPad margin after the grid.
		parentConstraints.setConstraint(SpringLayout.SOUTH, y);
		parentConstraints.setConstraint(SpringLayout.EAST, x);
	}

	/**
	 * Uses the system look and feel; the default one stays if it can not be set.
	 */
	public static void setLF() {
		try {
			// Components created before this call keep the previous look and feel, as
			// setLookAndFeel does not update existing ones.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			Utils.warning("Could not set the look and feel: " + e);
		}
	}
}
