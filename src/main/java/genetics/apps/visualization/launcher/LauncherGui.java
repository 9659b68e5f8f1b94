/*
 * Main launcher window. Here the user fills in one option panel per data kind, saves the settings
 * as a configuration, and starts the viewer from it or from an existing XML file. Each
 * OptionDialog is wrapped in a titled panel whose title colour shows its state, and each option is
 * built with a reference to this window. dataUpdated recolours the titles and enables the save and
 * launch buttons only when every required option is valid.
 */
package genetics.apps.visualization.launcher;

import genetics.apps.visualization.Main;
import genetics.apps.visualization.launcher.components.AnnotationGui;
import genetics.apps.visualization.launcher.components.GeneGui;
import genetics.apps.visualization.launcher.components.MetaGui;
import genetics.apps.visualization.launcher.components.ReferenceGui;
import genetics.apps.visualization.launcher.components.SequenceGui;
import genetics.apps.visualization.launcher.components.VariantGui;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.widgets.LogoPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class LauncherGui extends JFrame
{
	private LauncherController controller = new LauncherController();
	/**
	 * Parallel to optionsPanel: setup adds one panel per option in the same order, and dataUpdated
	 * relies on the matching indices.
	 */
	private ArrayList<OptionDialog> options = new ArrayList<OptionDialog>();
	private ArrayList<JPanel> optionsPanel = new ArrayList<JPanel>();

	private JButton launchButton;
	private JButton saveButton;

	private static final Color VALID_COLOR = new Color(0, 200, 0);
	private static final Color INVALID_COLOR = Color.red;
	private static final Color NEUTRAL_COLOR = Color.black;

	/**
	 * Lets the anonymous actions use the frame as the file chooser parent, since inside them this
	 * refers to the action.
	 */
	private LauncherGui me = this;

	public LauncherGui(LauncherController controller)
	{
		this.controller = controller;
		// The order of these calls sets the order of the panels in the window.
		options.add(new MetaGui(controller, this));
		options.add(new ReferenceGui(controller, this));
		options.add(new SequenceGui(controller, this));
		options.add(new VariantGui(controller, this));
		options.add(new GeneGui(controller, this));
		options.add(new AnnotationGui(controller, this));
		setup();
	}

	public void saveOptions()
	{
		// launch calls this before saveConfig, so the written configuration reflects what the
		// panels currently hold.
		for (OptionDialog option : options)
		{
			option.save();
		}
	}

	private AbstractAction launch = new AbstractAction("launch")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			saveOptions();
			// The string returned by saveConfig is passed straight to Main as the config file
			// argument.
			String configFile = controller.saveConfig();
			// The frame is hidden, not disposed, while the viewer loads.
			setVisible(false);
			launchViewer(configFile);
		}
	};

	private AbstractAction launchXML = new AbstractAction("Launch config")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			// Opens in the working directory and shows only files ending in .xml; this path skips
			// the option panels and their validation.
			final JFileChooser fc = new JFileChooser(new File("."));
			ArrayList<String> endings = new ArrayList<String>();
			endings.add(".xml");
			EndingFileFilter filter = new EndingFileFilter(endings);
			fc.setFileFilter(filter);

			int returnVal = fc.showOpenDialog(me);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = fc.getSelectedFile();
				setVisible(false);
				launchViewer(file.getAbsolutePath());
			}
		}
	};
	
		private void launchViewer(String config)
		{
			// Passes one argument only, so Main runs with the child flag false. Main runs on the
			// calling thread, which for a button click is the event thread.
			Main.main(new String[] {config});
		}

	private void setup()
	{
		setSize(500, 500);
		setIconImage(Icons.getViewerIcon32().getImage());
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		this.setTitle("Launcher");

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(new LogoPanel());

		for (OptionDialog option : options)
		{
			JPanel temp = new JPanel();
			optionsPanel.add(temp);
			temp.setLayout(new BoxLayout(temp, BoxLayout.Y_AXIS));
			temp.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.lightGray),
					option.getName()));
			// Required options start red and optional ones black until dataUpdated recolours them.
			Color titleColor = NEUTRAL_COLOR;
			if (option.isRequired())
			{
				titleColor = INVALID_COLOR;
			}
			((TitledBorder) temp.getBorder()).setTitleColor(titleColor);
			JPanel component = option.getComponent();
			// Caps the panel size so BoxLayout does not stretch it across the window.
			component.setMaximumSize(option.getDimension());
			temp.add(component);
			content.add(temp);
		}
		content.add(Box.createVerticalGlue());
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		launchButton = new JButton(launch);
		saveButton = new SaveButton(controller, this);
		// Both buttons stay disabled until dataUpdated finds every required option valid; the
		// Launch config button is always enabled.
		launchButton.setEnabled(false);
		saveButton.setEnabled(false);

		buttons.add(Box.createHorizontalGlue());
		buttons.add(saveButton);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(launchButton);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(new JButton(launchXML));
		buttons.add(Box.createHorizontalGlue());
		content.add(buttons);

		content.add(Box.createVerticalGlue());
		add(content);
		setVisible(true);
	}

	public void dataUpdated()
	{
		boolean valid = true;
		// Valid options turn green, and invalid ones turn red if required or black otherwise. For
		// example, one invalid required panel disables both buttons, while an invalid optional
		// panel leaves them enabled.
		for (int i = 0; i < options.size(); i++)
		{
			OptionDialog option = options.get(i);
			if (option.isRequired() && !option.isValid())
			{
				valid = false;
			}
			JPanel panel = optionsPanel.get(i);
			if (option.isValid())
			{
				((TitledBorder) panel.getBorder()).setTitleColor(VALID_COLOR);
			}
			else
			{
				if (option.isRequired())
				{
					((TitledBorder) panel.getBorder()).setTitleColor(INVALID_COLOR);
				}
				else
				{
					((TitledBorder) panel.getBorder()).setTitleColor(NEUTRAL_COLOR);
				}
			}
		}
		launchButton.setEnabled(valid);
		saveButton.setEnabled(valid);
		// Repaints so the new title colours appear.
		repaint();
	}

}
