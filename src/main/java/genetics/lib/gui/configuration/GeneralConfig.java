/*
 * The general settings page, which shows the cache size and a button to delete the cache. The size
 * is worked out on a background thread, because measuring the cache may be slow. The label is then
 * updated on the Swing event thread. Saving and reloading do nothing, since the page holds no
 * settings.
 */
package genetics.lib.gui.configuration;

import genetics.lib.tools.Cache;

import java.awt.event.ActionEvent;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GeneralConfig implements AbstractConfig {

	/**
	 * Set only by getInterface, so the delete action needs getInterface to have run first.
	 */
	private JLabel summary;
	private AbstractAction deleteCache = new AbstractAction("Delete cache") {
		@Override
		public void actionPerformed(ActionEvent e) {
			Cache.deleteCache();
			setCacheSizeLabel(summary);
		}
	};

	public static String getSummaryString() {
		// Bytes are divided by 1048576, so 5242880 shows as "5" MB in the default locale's number
		// format.
		String size = NumberFormat.getInstance().format(Cache.getCacheSize() / (1024 * 1024d));
		return "Cache size: " + size + " MB";
	}

	public static void setCacheSizeLabel(final JLabel label) {
		// Shown at once, until the background thread posts the real size.
		label.setText("<html>Cache size: <i>calculating</i></html>");
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final String text = getSummaryString();
				// Swing components must be changed on the event thread, so the result is handed
				// back through invokeLater.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						label.setText(text);
					}
				});
			}
		};
		new Thread(runnable).start();
	}

	@Override
	public JPanel getInterface() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		summary = new JLabel();
		setCacheSizeLabel(summary);
		content.add(summary);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(new JButton(deleteCache));
		buttonPanel.add(Box.createHorizontalGlue());
		content.add(buttonPanel);
		return content;
	}

	@Override
	public void reloadConfig() {
		// DOES NOTHING
	}

	@Override
	public void saveConfig() {
		// DOES NOTHING
	}

	@Override
	public String getName() {
		return "General";
	}

	@Override
	public String getDescription() {
		return "General configuration";
	}
}
