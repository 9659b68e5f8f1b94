/*
 * Mouse listener that forwards a left double click and the platform's popup trigger to two
 * optional Swing actions, each as a new ActionEvent with the mouse event's source and the command
 * "doubleClick" or "popup".
 */
package genetics.lib.gui.tables;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;

/**
 * Runs an action on a double click and another one on the popup trigger (right click)
 * 
 */
public class TableMouseListener extends MouseAdapter {

	private final Action doubleClickAction;
	private final Action popupAction;

	/**
	 * @param doubleClickAction action run on a double click, may be null
	 * @param popupAction action run on the popup trigger, may be null. Its "event" value holds
	 *            the MouseEvent when it runs.
	 */
	public TableMouseListener(Action doubleClickAction, Action popupAction) {
		this.doubleClickAction = doubleClickAction;
		this.popupAction = popupAction;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A null action is skipped, so either feature can be left out.
		if (doubleClickAction != null && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
			doubleClickAction.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "doubleClick"));
		}
	}

	// The popup trigger comes with the press on some platforms and with the release on others
	@Override
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		if (popupAction != null && e.isPopupTrigger()) {
			// The event is stored before the action runs so it can read the position and component
			// from getValue("event"); it stays stored until the next trigger.
			popupAction.putValue("event", e);
			popupAction.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "popup"));
		}
	}
}
