/*
 * Asks for a whole number with a spinner bounded by min and max, moving by step and starting at
 * the given value. Ok sends the spinner's current value to the callback and Cancel sends null;
 * both then hide the dialog. Escape and the window close button hide it without calling the
 * callback. Each show creates a new model, so the spinner starts again from the constructor value.
 */
package genetics.lib.gui.dialog;

import genetics.lib.gui.SwingTools;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog used to get a number in a given range using a dialog window
 */
public class NumberInputDialog extends AbstractDialog{
	
	private int value;
	private int min;
	private int max;
	private int step;
	private String message;
	private SpinnerNumberModel model;
	boolean valid = false;
	
	private NumberDialogCallback callback; 
	
	private AbstractAction ok = new AbstractAction("Ok") {

		@Override
		public void actionPerformed(ActionEvent e) {
			valid = true;
			
			// The model was built from int arguments, so its number is an Integer.
			callback.setValue((Integer)model.getNumber());
			hideDialog();
		}
	};

	private AbstractAction cancel = new AbstractAction("Cancel") {

		@Override
		public void actionPerformed(ActionEvent e) {
			callback.setValue(null);
			hideDialog();
		}
	};
	
	public NumberInputDialog(NumberDialogCallback callback, JFrame root, String title, DialogType type, 
			int value, int min, int max, int step, String message) {
		super(root, title, type);
		
		this.value = value;
		this.min = min;
		this.max = max;
		this.step = step;
		this.message = message;
		this.callback = callback;
	}
	
	public NumberInputDialog(NumberDialogCallback callback, JDialog root, String title, DialogType type, 
			int value, int min, int max, int step, String message) {
		super(root, title, type);
		
		this.value = value;
		this.min = min;
		this.max = max;
		this.step = step;
		this.message = message;
		this.callback = callback;
	}

	@Override
	protected void die() {
		
	}

	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		// Throws IllegalArgumentException unless min <= value <= max. With value 5, min 1, max 10
		// and step 2, the arrows go 5, 7, 9 and stop there, since 11 would pass max.
		model = new SpinnerNumberModel(value, min, max, step);
		
		JSpinner spinner = new JSpinner(model);
		content.add(SwingTools.createLeftAlignedLine(new JLabel(message)) );
		content.add(SwingTools.createLine( spinner ));
		
		content.add(SwingTools.createRightAlignedLine(
				new JButton(ok),
				new JButton(cancel)
				));

		return content;
	}
}
