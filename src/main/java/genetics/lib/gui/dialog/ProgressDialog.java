package genetics.lib.gui.dialog;

import genetics.lib.gui.SwingTools;
import genetics.lib.tools.Utils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Dialog containing a progress bar and a note, with an optional
 * cancel button
 *
 */
public class ProgressDialog extends AbstractDialog {
	
	private JPanel content = new JPanel();
	private JLabel message = new JLabel();
	/**
	 * Orientation 0 is horizontal; the range is 0 to 100.
	 */
	private JProgressBar progress = new JProgressBar(0, 0, 100);
	
	private AbstractAction cancel = new AbstractAction("Cancel") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			hideDialog();
		}
	};

	public ProgressDialog(JFrame root, String title, DialogType type) {
		super(root, title, type);
	}
	
	public ProgressDialog(Dialog root, String title, DialogType type) {
		super(root, title, type);
	}

	@Override
	protected void die() {
	}

	@Override
	protected JPanel content() {
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(Box.createVerticalGlue());
		content.add(SwingTools.createLeftAlignedLine(message) );
		content.add(progress);
		content.add(Box.createVerticalGlue());
		content.add(SwingTools.createRightAlignedLine(new JButton(cancel)));
		
		// Every showDialog disables cancel again, so setCancelEnabled(true) must be called after
		// showing.
		setCancelEnabled(false);
		return content;
	}

	/**
	 * Calling this allows to enable the cancel button, which if hit hides the dialog
	 * @param enabled
	 */
	public void setCancelEnabled(boolean enabled){
		cancel.setEnabled(enabled);
	}
	
	/**
	 * Sets the displayed progress; a value of 100 or more hides the dialog
	 * @param value
	 */
	public void setProgress(final int value){
		// 100 or more hides the dialog instead of showing a full bar.
		if(value >= 100) {
			hideDialog();
		}else {
			try {
				// Blocks the caller until the event thread has applied the value. invokeAndWait
				// throws an Error if called from the event dispatch thread itself.
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						progress.setValue(value);									
					}
				});
			} 
			catch (InvocationTargetException e) {
				// Failures are only logged. The caller continues as if the update had happened.
				Utils.logException(e);
			} 
			catch (InterruptedException e) {
				Utils.logException(e);
			}
		}
	}

	/**
	 * If set to true, the progress bar will be indeterminate, not giving any 
	 * progress information. Otherwise it will display the calculated progress numerically.
	 * @param indeterminate
	 */
	public void setIndeterminate(boolean indeterminate){
		progress.setIndeterminate(indeterminate);
	}
	
	@Override
	protected Dimension getDialogSize() {
		// This fixed size replaces the packed size.
		return new Dimension(300, 120);
	}

	public void setNote(String note) {
		message.setText(note);
		
	}
}
