/*
 * Builds the "Filters" tab, with one text field for each alignment filter that has a config name.
 * getInterface finds those filters in the controller's collection and records each filter's index
 * next to its field. reloadConfig and saveConfig then use those index-and-field pairs to copy
 * option text in and out. After saving, the sequence is reloaded so the filters apply again.
 */
package genetics.apps.visualization.viewer.gui.configuration;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.alignments.filters.Filter;
import genetics.lib.data.alignments.filters.FilterCollection;
import genetics.lib.gui.configuration.AbstractConfig;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class FilterConfig implements AbstractConfig {

	private ViewerController controller;

	public FilterConfig(ViewerController controller) {
		this.controller = controller;
	}
	
	/**
	 * ids and textFields are parallel lists: ids.get(k) is the index in the collection of the
	 * filter whose option is edited in textFields.get(k).
	 */
	private ArrayList<Integer> ids = new ArrayList<Integer>();
	private ArrayList<JTextField> textFields = new ArrayList<JTextField>();
	
	@Override
	public JPanel getInterface() {

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		FilterCollection filters = controller.getFilters();
		
		for (int i=0;i<filters.getFiltersCount();i++) {
			Filter filter = filters.getFilter(i);
			// A filter whose config name is null has no editable option, so it gets no row.
			if (filter.getConfigName() != null) {
				JPanel line = new JPanel();
				line.setMaximumSize(new Dimension(Integer.MAX_VALUE,50));
				line.setBorder(new TitledBorder(new LineBorder(Color.black),filter.getName()));

				line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
				line.add(new JLabel(filter.getConfigName()));

				line.add(Box.createHorizontalGlue());

				JTextField field = new JTextField(1);
				// The field and its index are added together so the two lists stay aligned.
				textFields.add(field);
				ids.add(i);

				line.add(field);

				content.add(line);
			}
		}

		// Fills the new fields with each filter's current option text.
		reloadConfig();
		return content;
	}

	@Override
	public String getName() {
		return "Filters";
	}

	@Override
	public void reloadConfig() {
		for (int i=0;i<ids.size();i++) {
			// Finds the filter again by the index stored earlier, which assumes the collection has
			// kept the same order since getInterface ran.
			Filter filter = controller.getFilters().getFilter(ids.get(i));
			textFields.get(i).setText(filter.getConfigOption());
		}
	}

	@Override
	public void saveConfig() {
		for (int i=0;i<ids.size();i++) {
			Filter filter = controller.getFilters().getFilter(ids.get(i));

			// If a filter rejects its text, the exception is logged and the loop goes on, so the
			// other filters are still saved.
			try {
				filter.setConfigOption(textFields.get(i).getText());
			} catch (Exception e) {
				Utils.logException(e);
			}
		}
		// Runs once after all the options are set, so the sequence is reloaded a single time with
		// every change in place.
		controller.reloadSequence();
	}

	@Override
	public String getDescription() {
		return "Filter configuration";
	}

}
