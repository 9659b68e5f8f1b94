package genetics.lib.gui.dialog;

import genetics.lib.gui.Icons;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * Abstract base for dedicated non-modal dialogs. Handles the creation of the dialog
 * and the basic event such as closing by escape. To implement it, one simply has to
 * define the content to display and the behaviour of the dialog in case it is (partially)
 * closed. To use this class do something along the following lines:
 * 
 * {@code new AbstractDialog(parentframe, "My dialog", DialogType.Viewer) {
 * 
 * 		{@code protected void die() {
 * 			//if something relies on the dialog being open, this method will
 * 			//be called when the dialog is closed
 * }
 * 
 * {@code protected JComponent content() {
 * 			//simply return a JComponent to display within the dialog
 *  }
 * 
 * }.showDialog();
 *
 */
public abstract class AbstractDialog {

	public enum DialogType{Viewer, Framework};
	private DialogType type = DialogType.Viewer;

	/**
	 * The jdialog being created
	 */
	protected JDialog dialog;

	/**
	 * Escape to exit dialog
	 */
	protected AbstractAction escape = new AbstractAction("Close") {

		@Override
		public void actionPerformed(ActionEvent e) {
			hideDialog();
		}
	};

	/**
	 * Both constructors create a modeless dialog, so the parent window stays usable while it is
	 * open.
	 */
	public AbstractDialog(Dialog root, String title, DialogType type) {
		dialog = new JDialog(root, Dialog.ModalityType.MODELESS);
		this.type = type;
		setupTitleBar(title);
		handleWindowClose();
	}
	public AbstractDialog(JFrame root, String title, DialogType type) {
		dialog = new JDialog(root, Dialog.ModalityType.MODELESS);
		this.type = type;
		setupTitleBar(title);
		handleWindowClose();
	}

	private void handleWindowClose() {
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				hideDialog();
			}
		});
	}
	
	/**
	 * Any type other than Framework gets the 32 pixel viewer icon.
	 */
	public void setupTitleBar(String title) {
		dialog.setTitle(title);
		
		switch(type){
		case Framework:
			dialog.setIconImage(Icons.getFrameworkIcon().getImage());
			break;
		default:
			dialog.setIconImage(Icons.getViewerIcon32().getImage());
			break;
		}
	}
	
	/**
	 * Method to be called to show the dialog 
	 */
	public void showDialog() {
		// Content is rebuilt on every call. Returning null aborts showing the dialog, and no key
		// binding is installed.
		JComponent content = content();
		if(content == null) return;
		KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component has focus.
		content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(esc, "ESCAPE");
		content.getActionMap().put("ESCAPE", escape);

		dialog.setContentPane(content);
		dialog.pack();
		Component root = dialog.getParent();
		
		// A fixed size replaces the packed one. It is applied before centring so the centre is
		// computed from the final size.
		if(getDialogSize() != null) {
			dialog.setSize(getDialogSize());
		}		
		
		// Centres on the parent and clamps at 0 so the dialog is never placed off the left or top
		// edge. Parent at x=100 and 800 wide with a 500 wide dialog gives 100+400-250 = 250.
		int x = Math.max(0, root.getX()+root.getWidth()/2-dialog.getWidth()/2);
		int y = Math.max(0, root.getY()+root.getHeight()/2-dialog.getHeight()/2);
		dialog.setLocation(x, y);
		dialog.setVisible(true);
	}
	
	/**
	 * Method which can be called externally to hide this dialog. This method calls die on conclusion
	 */
	public void hideDialog(){
		// Hides without disposing, so showDialog can show the same JDialog again.
		dialog.setVisible(false);
		die();
	}
	
	/**
	 * Size to be used for this dialog
	 */
	protected Dimension getDialogSize() {
		// Null means the size from pack() is kept.
		return null;
	}

	/**
	 * Method to be implemented, to allow a clean up of the data, for example
	 * if the dialog is closed and some processing works to be halted
	 */
	protected abstract void die();

	/**
	 * The main method to be implemented, which has to return a 
	 * JComponent with content for the dialog
	 * @return Tha JComponent containing the dialog's content
	 */
	protected abstract JComponent content();
}
