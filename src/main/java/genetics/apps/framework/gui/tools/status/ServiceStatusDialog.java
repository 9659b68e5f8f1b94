/*
 * Non-modal dialog that shows the ServiceModel table and checks every listed service in the
 * background. The constructor lays out a refresh button, the scrollable table and a close button
 * from top to bottom, then starts a first round of checks, and the refresh action starts another.
 * Each round spawns one thread per row. That thread fetches the row's testing URL through Cache,
 * writes UP or DOWN onto the shared Webservice entry and tells the model that row changed.
 */
package genetics.apps.framework.gui.tools.status;

import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.tools.Cache;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ServiceStatusDialog extends AbstractNonModalDialog {

	private JPanel content = new JPanel();
	private ServiceModel model = new ServiceModel();
	
	private static final int PING_TIMEOUT = 5000;
	
	public ServiceStatusDialog(JFrame root) {
		super(root, "Webservice status", 1);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		// The update action is a field initializer, so it already exists when the constructor body
		// reaches this line.
		content.add(SwingTools.createRightAlignedLine(new JButton(update)));
		
		JTable table = TableModel.createTable(model);
		TableModel.addPopup(table, model, new PopupProvider<Webservice>() {

			@SuppressWarnings("synthetic-access")
			@Override public JPopupMenu createPopup(List<Webservice> entries) {
				JPopupMenu menu = null;
				// A menu is built only for a single selected entry; for zero or several entries
				// the provider returns null.
				if (entries.size() == 1) {
					menu = new JPopupMenu();
					final Webservice entry = entries.get(0);
					AbstractAction browser = new AbstractAction("Open in browser", Icons.getWeb()) {
						@SuppressWarnings("synthetic-access")
						@Override
						public void actionPerformed(ActionEvent arg0) {
							// Opens the display URL, not the testing URL the checker requests.
							SwingTools.openBrowser(entry.getUrl());
						}};
					menu.add(browser);
				}
				
				return menu;
			}

			@Override
			public void doubleClickAction(Webservice entry) {				
			}});
		
		JScrollPane scroll = new JScrollPane(table);
		content.add(scroll);
		
		JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());
		content.add(SwingTools.createRightAlignedLine(closeButton));
		
		updateServices();
	}
	
	@SuppressWarnings("synthetic-access")
	private void updateServices() {
		for (int i=0;i < model.getRowCount();i++) {
			
			final Webservice service = model.getEntry(i);
			// Copied into a final local so the anonymous Runnable captures this iteration's row
			// index.
			final int row = i;
			
			new Thread(new Runnable() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					try {
						// A non-null file counts as reachable; a null result marks the service
						// DOWN, just like an exception does.
						File result = Cache.getFile(service.getTestingUrl(), null, null);
						
						if (result != null) {							
							service.setStatus(Webservice.ServiceStatus.UP);	
						} else {
							service.setStatus(Webservice.ServiceStatus.DOWN);
						}			
					} 
					catch (UnknownHostException e) {
						e.printStackTrace();
						service.setStatus(Webservice.ServiceStatus.DOWN);
					}
					catch (IOException e) {
						e.printStackTrace();
						System.out.println(service.getTestingUrl());
						service.setStatus(Webservice.ServiceStatus.DOWN);
					}
					
					// Only this row is refreshed. Nothing resets the status to UNKNOWN first, so
					// during a later round the row shows its previous status until its own thread
					// finishes.
					model.fireTableRowsUpdated(row, row);
				}
			}, "Webservice checker " + service.getName()).start();
		}
	}
	
	@Override
	protected Dimension getDialogSize() {
		return new Dimension(500, 400);
	}

	@Override
	protected void setupData() {
	}

	@Override
	protected void die() {
	}

	@Override
	protected JPanel content() {
		return content;
	}

	@SuppressWarnings("serial")
	private AbstractAction update = new AbstractAction("Refresh", Icons.getUpdateIcon()) {
		@SuppressWarnings("synthetic-access")
		@Override
		public void actionPerformed(ActionEvent e) {
			updateServices();	
		}	
	};
}
