/*
 * Edits the proxy and cache-folder settings. Proxy values live in static Config fields, and the
 * private setters keep them matched with the controller's FrameWorkConfig. The cache folder is
 * stored in that config and applied through Cache. getInterface creates the proxy widgets, calls
 * reloadConfig to fill them, and then calls itemStateChanged to set which controls are enabled.
 * Proxy toggles and edits to the host text call updateButtons, which marks an empty host red while
 * the proxy is on. saveConfig writes the settings back, rechecks internet services only when the
 * proxy flag changed, and then reloads.
 */
package genetics.apps.framework.gui.config;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.configuration.AbstractConfig;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Config;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Config panel for Internet related settings
 * 
 */
public class InternetConfig implements AbstractConfig, ItemListener, DocumentListener {
	private FrameWorkController controller;

	/**
	 * These widgets are created only in getInterface and stay null until then. The methods that
	 * touch them therefore need getInterface to have run first.
	 */
	private JCheckBox proxy;
	private JTextField host;
	private JSpinner port;
	private JComboBox type;
	private JTextField cacheLocation = new JTextField();
	private JLabel cacheLabel = new JLabel();

	/**
	 * Deletes the cache and then refreshes the size label, so the panel shows the new size right
	 * away.
	 */
	private AbstractAction deleteCache = new AbstractAction("Delete cache") {
		@Override
		public void actionPerformed(ActionEvent e) {
			Cache.deleteCache();
			genetics.lib.gui.configuration.GeneralConfig.setCacheSizeLabel(cacheLabel);
		}
	};

	public InternetConfig(FrameWorkController controller) {
		this.controller = controller;
	}

	@Override
	public String getName() {
		return "Internet";
	}

	/**
	 * Fills the proxy widgets from the system default proxy without saving anything. Nothing is
	 * stored until saveConfig runs.
	 */
	private AbstractAction detectProxy = new AbstractAction("Detect proxy") {
		@Override
		public void actionPerformed(ActionEvent event) {
			Proxy prox = Cache.getDefaultProxy();
			if (prox != null && prox.address() != null) {
				// The cast expects an InetSocketAddress, and any other SocketAddress type throws
				// ClassCastException.
				InetSocketAddress addr = (InetSocketAddress) prox.address();
				proxy.setSelected(true);
				host.setText(addr.getHostName());
				port.setValue(addr.getPort());
				// Indexes 0 and 1 follow the order of the combo entries. Any other proxy type
				// leaves the current selection unchanged.
				if (prox.type() == Proxy.Type.HTTP) {
					type.setSelectedIndex(0);
				} else if (prox.type() == Proxy.Type.SOCKS) {
					type.setSelectedIndex(1);
				}
			} else {
				// With no proxy found, the box is cleared, the host is emptied and the port is
				// reset to 80. The type is left as it is.
				proxy.setSelected(false);
				host.setText("");
				port.setValue(80);
			}
		}
	};

	@Override
	public JPanel getInterface() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		type = new JComboBox<String>(new String[] { "HTTP", "SOCKS (v4/v5)" });
		type.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		host = new JTextField();
		host.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		// The start value comes from Config.proxyPort. The bounds are the TCP port range, and a
		// stored value outside it makes the model throw.
		SpinnerModel model = new SpinnerNumberModel(getPort(), 0, 65535, 1);
		port = new JSpinner(model);
		port.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		proxy = new JCheckBox();
		proxy.addItemListener(this);
		// The listener is already attached and host, port and type already exist, so a state
		// change fired here can safely touch them.
		proxy.setSelected(Config.useProxy);
		JButton detect = new JButton(detectProxy);
		detect.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Use proxy: "), proxy));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Type: "), type));
		content.add(SwingTools.createLine(new JLabel("Proxy: "), host));
		content.add(SwingTools.createLine(new JLabel("Port: "), port));
		content.add(Box.createVerticalGlue());
		content.add(SwingTools.createLeftAlignedLine(detect, Box.createHorizontalBox()));

		content.add(new JSeparator());
		// cache
		content.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Cache"))));
		cacheLocation.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		FileChooser cacheLocationChooser = new FileChooser(cacheLocation, null);
		cacheLocationChooser.setFoldersOnly(true);
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Cache folder"), cacheLocation,
				cacheLocationChooser));
		content.add(SwingTools.createLine(cacheLabel, Box.createHorizontalGlue(), new JButton(
				deleteCache)));

		reloadConfig();
		// setSelected fires no event if the state does not change, so enablement is forced here
		// once. The null event is fine because the handler never reads it.
		itemStateChanged(null);
		return content;
	}

	@Override
	public void saveConfig() {
		setHost(host.getText());
		setPort((Integer) port.getValue());
		setType(type.getSelectedIndex());
		// This is computed before Config.useProxy is overwritten. Otherwise the comparison would
		// always be false.
		boolean checkInternet = Config.useProxy != proxy.isSelected();
		Config.useProxy = proxy.isSelected();// make sure we do this first
		controller.getConfig().setUseProxy(Config.useProxy);
		if (checkInternet) {
			controller.checkInternetServices();
		}
		String newCache = cacheLocation.getText();
		// If the chosen folder equals the default folder's absolute path, an empty string is
		// stored to mean "default". reloadConfig turns an empty value back into the current cache
		// folder's path.
		if (new File(Cache.getDefaultCacheFolder()).getAbsolutePath().equals(newCache)) {
			newCache = "";// use default location
		}
		controller.getConfig().setCacheFolder(newCache);
		Cache.setCacheFolder(newCache);
		// Reloading refreshes the red or white folder marker and the size label for the folder
		// just applied.
		reloadConfig();
	}

	@Override
	public void reloadConfig() {
		String hostName = getHost();
		if (hostName == null) {
			hostName = "";
		}
		host.setText(hostName);
		// Typing in the host field re-runs updateButtons, so the red marker follows the text.
		host.getDocument().addDocumentListener(this);

		int proxyPort = getPort();
		port.setValue(proxyPort);
		// The stored type is a combo index, so it must be 0 or 1. Any other value below -1 or
		// above 1 makes setSelectedIndex throw IllegalArgumentException.
		type.setSelectedIndex(getType());

		// cache
		String cache = controller.getConfig().getCacheFolder();
		// An empty stored folder means "default", so the field shows the absolute path of the
		// folder Cache currently uses.
		if (cache.isEmpty()) {
			cache = new File(Cache.getCacheFolder()).getAbsolutePath();
		}
		cacheLocation.setText(cache);
		// The field turns red when the stored folder differs from the folder Cache is really
		// using, for example after a folder was stored but Cache.setCacheFolder did not switch to
		// it.
		boolean isCorrectCache = new File(Cache.getCacheFolder()).getAbsolutePath().equals(cache);
		if (isCorrectCache) {
			cacheLocation.setBackground(Color.WHITE);
		} else {
			cacheLocation.setBackground(Color.RED);
		}
		genetics.lib.gui.configuration.GeneralConfig.setCacheSizeLabel(cacheLabel);
		updateButtons();
	}

	private void updateButtons() {
		// The host field is flagged only when the proxy is on and the host is empty. A null
		// background removes the override, so the field returns to its normal colour.
		if (proxy.isSelected() && host.getText().isEmpty()) {
			host.setBackground(Color.RED);
		} else {
			host.setBackground(null);
		}
	}

	/**
	 * These getters and setters are thin wrappers over static Config fields. Each setter also
	 * writes the value to the controller's config, so the two copies stay equal.
	 */
	private int getPort() {
		return Config.proxyPort;
	}

	private String getHost() {
		return Config.proxyHost;
	}

	private int getType() {
		return Config.proxyType;
	}

	private void setPort(int port) {
		Config.proxyPort = port;
		controller.getConfig().setProxyPort(port);
	}

	private void setHost(String host) {
		Config.proxyHost = host;
		controller.getConfig().setProxyHost(host);
	}

	private void setType(int type) {
		Config.proxyType = type;
		controller.getConfig().setProxyType(type);
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		// Host, port and type are editable only while the proxy box is ticked.
		host.setEnabled(proxy.isSelected());
		port.setEnabled(proxy.isSelected());
		type.setEnabled(proxy.isSelected());
		updateButtons();
	}

	@Override
	public String getDescription() {
		return "Configuration to access the internet.";
	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		updateButtons();
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		updateButtons();
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		updateButtons();
	}
}
