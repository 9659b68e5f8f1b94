/*
 * Base for dialog windows built on JFrame whose content is created once and kept until the window
 * is closed. The first showDialog call runs content() and then setupData(), binds Escape, packs,
 * centres on the parent and shows the window. After that the setup flag makes later calls only
 * rerun setupData() and raise the window. closeDialog clears that flag and disposes, so the next
 * show builds fresh content. hideDialog only hides and calls die, keeping the built content for
 * reuse.
 */
package genetics.lib.gui.dialog;

import genetics.lib.gui.Icons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public abstract class AbstractNonModalDialog extends JFrame implements WindowListener {
	
	public final static int VIEWER = 0;
	public final static int FRAMEWORK = 1;
	
	private JFrame root;	
	private boolean setup = false;
	protected JComponent content;

	protected void closeDialog () {		
		setVisible(false);
		// Cleared before die and dispose so that the next showDialog builds new content through
		// content() rather than reshowing the disposed one.
		setup = false;
		die();
		dispose();
	}

	protected AbstractAction escape = new AbstractAction("Cancel") {

		@Override
		public void actionPerformed(ActionEvent e) {
			closeDialog();			
		}
	};
	
	/**
	 * Any type other than FRAMEWORK, including VIEWER, gets the viewer icon.
	 */
	public AbstractNonModalDialog(JFrame root, String title, int type) {
		ImageIcon icon;
		switch(type) {
			case FRAMEWORK:
				icon = Icons.getFrameworkIcon();
				break;
			default:
				icon = Icons.getViewerIcon32();
		}
		this.root = root;
		setup(icon, title);
	}
	public AbstractNonModalDialog(JFrame root, String title, ImageIcon icon) {
		this.root = root;
		setup(icon, title);

	}
	public void setup(ImageIcon icon, String title) {
		setTitle(title);
		setIconImage(icon.getImage());
		addWindowListener(this);
	}
	
	public void showDialog() {
		// If the window is already built, only the data is refreshed and the window is shown and raised;
		// content() is not called again.
		if(setup) {
			setupData();
			setVisible(true);
			toFront();	
			return;
		}
		
		content = content();
		if(content == null) return;
		
		setupData();
		
		KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		
		content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(esc, "ESCAPE");
		content.getActionMap().put("ESCAPE", escape);
		setContentPane(content);
		pack();
		
		// With no parent the position is left unchanged; centring uses the packed size, because
		// any fixed size from getDialogSize is applied afterwards.
		if(root != null) {
			int x = Math.max(0, root.getX()+root.getWidth()/2-getWidth()/2);
			int y = Math.max(0, root.getY()+root.getHeight()/2-getHeight()/2);
			setLocation(x, y);
		}
		
		if(getDialogSize() != null) {
			setSize(getDialogSize());
		}		

		setVisible(true);
		
		// Set only after a non-null content has been shown; a null content returns early and
		// leaves it false, so the next call tries content() again.
		setup = true;
	}

	protected abstract Dimension getDialogSize();

	protected abstract void die();

	protected abstract JPanel content();
	
	protected abstract void setupData();

	protected void hideDialog() {
		setVisible(false);
		die();
	}
	
	@Override
	public void windowActivated(WindowEvent arg0) {
	}

	@Override
	public void windowClosed(WindowEvent arg0) {
	}

	@Override
	public void windowClosing(WindowEvent arg0) {
		// Routes the title-bar close through the same escape action as the Escape key, so it ends
		// in closeDialog; that action ignores its event, hence null.
		escape.actionPerformed(null);
	}

	@Override
	public void windowDeactivated(WindowEvent arg0) {
	}

	@Override
	public void windowDeiconified(WindowEvent arg0) {
	}

	@Override
	public void windowIconified(WindowEvent arg0) {
	}

	@Override
	public void windowOpened(WindowEvent arg0) {
	}
}
