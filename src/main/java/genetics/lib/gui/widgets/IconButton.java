package genetics.lib.gui.widgets;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * An icon button for menus
 * 
 */
public class IconButton extends JButton {

	private Icon icon;

	/**
	 * Default constructor
	 * 
	 * @param action action to perform
	 * @param tooltip information
	 */
	public IconButton(Action action, String tooltip) {
		super(action);

		// The action's icon is saved so hideIcon can restore it and size the button to it.
		icon = getIcon();

		// The button shows only the icon; any text supplied by the action is removed.
		setText("");
		setToolTipText(tooltip);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
		setMargin(null);
		setBorder(null);
		setBackground(new Color(0, 0, 0, 0));
	}

	/**
	 * Hide or show the icon. When hidden, the button keeps the size of the
	 * icon
	 * @param hidden {@code true} if the icon should be hidden, false showed
	 */
	public void hideIcon(boolean hidden) {
		if (hidden) {
			setIcon(null);
			// Keep the icon size
			setMinimumSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
			setMaximumSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
			setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		} else {
			setIcon(icon);
		}
	}
}
