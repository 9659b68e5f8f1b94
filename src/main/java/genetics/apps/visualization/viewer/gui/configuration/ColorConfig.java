/*
 * Builds the "Colors" settings tab, with one button for each base colour and for the good and bad
 * quality colours. Each button's background holds the colour the user has picked but not yet
 * saved. saveConfig copies those backgrounds into the ViewerConfiguration, and reloadConfig puts
 * the stored values back. getInterface must run first, since it creates the buttons and the panel
 * that both of those methods use.
 */
package genetics.apps.visualization.viewer.gui.configuration;

import genetics.apps.visualization.viewer.data.interfaces.ViewerConfiguration;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.configuration.AbstractConfig;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class ColorConfig implements AbstractConfig {

	/**
	 * The click action on each colour button opens a colour chooser, seeded with the button's
	 * current background, and writes the chosen colour back to that button only.
	 */
	private class ColorAction extends AbstractAction {

		private String title;
		private JButton colorButton;
		
		public ColorAction(String title, JButton colorButton) {
			// A label of only spaces keeps the button free of text but gives it some width, so its
			// background colour can be seen.
			super("     ");
			this.title = title;
			this.colorButton = colorButton;
		}

		private Color chooseColor(String name, Color base) {
			// Uses the panel from the latest getInterface call as the dialog's parent, so the
			// dialog can only open after that panel has been built.
			return JColorChooser.showDialog(content, name, base);
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			Color newColor = chooseColor(title, colorButton.getBackground());
			// JColorChooser.showDialog returns null when the user cancels, so a cancelled choice
			// leaves the old colour in place.
			if (newColor != null)
				colorButton.setBackground(newColor);
		}
		
	}

	private JButton colorA;
	private JButton colorC;
	private JButton colorG;
	private JButton colorT;

	private JButton colorGood;
	private JButton colorBad;

	private ViewerConfiguration config;

	private JPanel content;
	
	public ColorConfig(ViewerConfiguration config) { 
		this.config = config;
	}
	
	@Override
	public JPanel getInterface() {
		// Each call builds a new panel and new buttons and replaces the fields, so saveConfig and
		// reloadConfig act on the buttons from the most recent call.
		content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		colorA = new JButton();
		colorA.setAction(new ColorAction("Choose color A", colorA));
		colorA.setBackground(config.getColorA());
		content.add(SwingTools.createLine(new JLabel("Base A"),Box.createHorizontalGlue(),colorA));
		
		colorC = new JButton();
		colorC.setAction(new ColorAction("Choose color C", colorC));
		colorC.setBackground(config.getColorC());
		content.add(SwingTools.createLine(new JLabel("Base C"),Box.createHorizontalGlue(),colorC));

		colorT = new JButton();
		colorT.setAction(new ColorAction("Choose color T", colorT));
		colorT.setBackground(config.getColorT());
		content.add(SwingTools.createLine(new JLabel("Base T"),Box.createHorizontalGlue(),colorT));
		
		colorG = new JButton();
		colorG.setAction(new ColorAction("Choose color G", colorG));
		colorG.setBackground(config.getColorG());
		content.add(SwingTools.createLine(new JLabel("Base G"),Box.createHorizontalGlue(),colorG));
		
		content.add(new JSeparator(SwingConstants.HORIZONTAL));
		
		colorGood = new JButton();
		colorGood.setAction(new ColorAction("Choose good quality color", colorGood));
		colorGood.setBackground(config.getColorGood());
		content.add(SwingTools.createLine(new JLabel("Good quality"),Box.createHorizontalGlue(),colorGood));
		
		colorBad = new JButton();
		colorBad.setAction(new ColorAction("Choose bad quality color", colorBad));
		colorBad.setBackground(config.getColorBad());
		content.add(SwingTools.createLine(new JLabel("Bad quality"),Box.createHorizontalGlue(),colorBad));
		
		content.add(Box.createVerticalGlue());
		
		return content;
	}

	@Override
	public String getName() {
		return "Colors";
	}

	@Override
	public String getDescription() {
		return "Color configuration";
	}

	/**
	 * Nothing is written to the configuration until this runs; until then the picked colours exist
	 * only as button backgrounds.
	 */
	@Override
	public void saveConfig() {
		config.setColorA(colorA.getBackground());
		config.setColorC(colorC.getBackground());
		config.setColorT(colorT.getBackground());
		config.setColorG(colorG.getBackground());
		config.setColorGood(colorGood.getBackground());
		config.setColorBad(colorBad.getBackground());
	}

	@Override
	public void reloadConfig() {
		// Throws away any colour picked since the last save by resetting every button to the
		// stored value.
		colorA.setBackground(config.getColorA());
		colorC.setBackground(config.getColorC());
		colorT.setBackground(config.getColorT());
		colorG.setBackground(config.getColorG());
		colorGood.setBackground(config.getColorGood());
		colorBad.setBackground(config.getColorBad());
	}

}
