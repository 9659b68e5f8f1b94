/*
 * Runs FeatureExpressionAnalysis over all results and the selected subset for one region type,
 * then shows one sortable table tab for each non-empty feature category (ontologies, pathways,
 * phenotypes). A p-value spinner and a name text field filter every table. Both listeners route to
 * updateTables, which makes each row sorter re-evaluate its rows so the filter reads the current
 * spinner and text values. Each table's popup can open the annotation link of a single selected
 * feature.
 */
package genetics.apps.framework.gui.tools.compare.expression.correlation;

import genetics.apps.framework.gui.tools.compare.expression.ExpressionResult;
import genetics.apps.framework.gui.tools.compare.expression.correlation.FeatureExpressionAnalysis.CorrelationFeature;
import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableFilter;
import genetics.lib.gui.tables.TableModel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AdvancedStats extends AbstractDialog implements ChangeListener, DocumentListener {

	private final List<AdvancedStatsModel> models = new ArrayList<AdvancedStatsModel>();
	private final List<JTable> tables = new ArrayList<>();
	private final JTabbedPane tabs = new JTabbedPane();
	/**
	 * Starts at 1.0, so nothing is filtered out at first, and ranges from 0 to 1 in steps of
	 * 0.001.
	 */
	private final JSpinner maxPValue = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1.0, 0.001));
	private final JTextField search = new JTextField();
	
	public AdvancedStats(JFrame root, List<ExpressionResult> all, List<ExpressionResult> selected, ExpressedRegion.ExpressedRegionType regionType) {
		// The title counts only results of the chosen region type; totalCount is static because
		// arguments to super cannot call instance methods.
		super(root, "Correlations, " + selected.size() + " selected out of " + totalCount(all, regionType), DialogType.Framework);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		FeatureExpressionAnalysis analysis = new FeatureExpressionAnalysis(all, selected, regionType);
		// The analysis runs synchronously here, before any tab is built, because the tabs read its
		// feature lists.
		analysis.analyse();

		maxPValue.setMaximumSize(new Dimension(500, 50));
		maxPValue.setMinimumSize(new Dimension(400, 50));
		maxPValue.setPreferredSize(new Dimension(100, 30));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Max p-value: "), maxPValue));
		
		search.setMinimumSize(new Dimension(300, 0));
		search.setMaximumSize(new Dimension(500, 50));
		search.setPreferredSize(new Dimension(200, 40));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Name filter: "), search));
		
		// A category with no features gets no tab, so the dialog can end up with no tabs.
		if(analysis.getOntologyFeatures().size() > 0) {
			createTab("Gene ontologies", analysis.getOntologyFeatures());
		}
		if(analysis.getPathwayFeatures().size() > 0) {
			createTab("Pathways", analysis.getPathwayFeatures());
		}
		if(analysis.getPhenotypeFeatures().size() > 0) {
			createTab("Phenotypes", analysis.getPhenotypeFeatures());
		}

		content.add(tabs);
		maxPValue.addChangeListener(this);
		search.getDocument().addDocumentListener(this);
	}


	private static int totalCount(List<ExpressionResult> all, ExpressedRegion.ExpressedRegionType regionType) {
		int total = 0;
		for(ExpressionResult result : all) {
			if(result.getRegion().getType() == regionType) {
				total ++;
			}
		}
		return total;
	}

	private void createTab(String name, List<CorrelationFeature> features) {
		AdvancedStatsModel model = new AdvancedStatsModel();
		model.setFeatures(features);
		final JTable table = TableModel.createTable(model, new TableFilter<CorrelationFeature>() {

			@Override
			public boolean isValidEntry(CorrelationFeature entry) {
				// Re-run for each row whenever the sorter is told its rows changed. A feature
				// passes when its p-value is at most the spinner value and, if the search text is
				// non-empty, its name contains the text ignoring case; e.g. "kin" matches "Kinase
				// activity".
				if(entry.pValue > (Double)maxPValue.getValue()) {
					return false;
				}
				if(!search.getText().isEmpty() && !entry.getName().toLowerCase().contains(search.getText().toLowerCase())) {
					return false;
				}
				return true;
			}
		});
		// One toggle on the PVALUE column gives the initial sort by p-value.
		table.getRowSorter().toggleSortOrder(AdvancedStatsModel.PVALUE);
		TableModel.addPopup(table, model, new PopupProvider<CorrelationFeature>() {
			
			@Override
			public JPopupMenu createPopup(final List<CorrelationFeature> entries) {
				JPopupMenu menu = new JPopupMenu();
				// The link is offered only when exactly one row is selected; otherwise the menu is
				// empty.
				if(entries.size() == 1 ) {
					menu.add(new AbstractAction(entries.get(0).annotation.getName(), Icons.getWeb()) {
						
						@Override
						public void actionPerformed(ActionEvent event) {
							SwingTools.openBrowser(entries.get(0).annotation.getURL());
						}
					});
				}
				return menu;
				
			}

			@Override
			public void doubleClickAction(CorrelationFeature entry) {
			}
		});

		JScrollPane scroll = new JScrollPane(table);
		// Kept so that updateTables can reach every sorter.
		tables.add(table);
		models.add(model);
		tabs.add(name, scroll);
	}

	private final JPanel content = new JPanel();
	
	@Override
	protected void die() {
	}

	@Override
	protected JComponent content() {
		return content;
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		updateTables();
	}
	
	@Override
	public void changedUpdate(DocumentEvent event) {
		updateTables();
		
	}
	
	@Override
	public void insertUpdate(DocumentEvent event) {
		updateTables();
		
	}
	
	@Override
	public void removeUpdate(DocumentEvent event) {
		updateTables();
	}
	
	/**
	 * allRowsChanged makes each sorter re-apply its filter and sort to the unchanged model data.
	 */
	private void updateTables() {
		for(JTable table : tables) {
			table.getRowSorter().allRowsChanged();
		}
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(600, 600);
	}
}
