package genetics.lib.gui.variants.list;

import genetics.lib.gui.Icons;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * A dialog that can be closed by the user and calls the die method.
 * 
 */
public abstract class GenericVariantsDialog extends JFrame {

	private static final String DIALOG_NAME = "Variants";

	private final GenericVariantsDialog me = this;

	/**
	 * Default constructor
	 */
	public GenericVariantsDialog() {
		setTitle(DIALOG_NAME);
		setIconImage(Icons.getVariantsIcon().getImage());
		// Closing goes through the listener below so die() can veto it; a default close operation
		// would skip that check.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Inside the anonymous listener "this" is the adapter, so the dialog is reached
				// through me. The window stays open when die() returns false.
				if (me.die()) {
					me.dispose();
				}
			}
		});
	}

	/**
	 * Shows the dialog
	 */
	public void showDialog() {
	}

	/**
	 * The title which will be shown
	 * 
	 * @return the title
	 */
	protected String getTitleName() {
		return DIALOG_NAME;
	}

	/**
	 * Allows the destruction, when the user presses to close the window, he
	 * passes through here
	 * @return {@code true} if the dialog should be closed, false otherwise
	 */
	protected abstract boolean die();
}
