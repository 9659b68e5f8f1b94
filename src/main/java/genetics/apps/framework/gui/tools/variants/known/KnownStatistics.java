/*
 * Dialog that sums up the rows now visible in the known variants table. It counts rows per
 * classification and per consequence type, counts distinct genes and patients, and fills a
 * per-gene table. It recounts from scratch on every event of the table's row sorter, so filtering
 * or sorting refreshes it. The listener is added in the constructor and removed in die. Patient
 * shares in the gene table use every patient in the model as denominator, not only visible ones.
 */
package genetics.apps.framework.gui.tools.variants.known;

import genetics.apps.framework.data.external.variant.MergedVariant;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.graphs.BarGraph;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.variants.data.VariantGensearch.MarkedType;
import genetics.lib.tools.Colors;
import genetics.lib.tools.variants.VariantTools.ConsequenceType;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

/**
 * Shows statistics about currently displayed variants in known variants tab
 * 
 */
public class KnownStatistics extends AbstractDialog implements RowSorterListener {

	private final KnownVariantsModel model;
	private final JTable table;
	private final JPanel content= new JPanel();
	private final BarGraph types= new BarGraph();
	private final BarGraph consequences= new BarGraph();
	private final JLabel geneCount= new JLabel();
	private final JLabel patientCount= new JLabel();
	private final KnownStatisticsModel modelGenes= new KnownStatisticsModel();

	public KnownStatistics(Dialog root, KnownVariantsModel model, JTable table) {
		super(root, "Variant statistics", DialogType.Framework);
		this.table= table;
		this.model= model;
		
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Patients: "), patientCount));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Genes: "), geneCount));

		JTabbedPane tabs= new JTabbedPane();
		
		JPanel typesPanel = new JPanel();
		typesPanel.setLayout(new BoxLayout(typesPanel, BoxLayout.Y_AXIS));
		typesPanel.add(SwingTools.createHorizontalSeparator());
		typesPanel.add(SwingTools.createLeftAlignedLine(new JLabel("Variant types:")));
		typesPanel.add(types);
		types.setPreferredSize(new Dimension(100, 500));
		types.setMixedHeightLabels(true);
		types.setShowCounts(true);

		JTable tableGenes = TableModel.createTable(modelGenes);
		JScrollPane scroll = new JScrollPane(tableGenes);
		typesPanel.add(scroll);

		tabs.add("Classifications", typesPanel);

		JPanel consequencesPanel = new JPanel();
		consequencesPanel.setLayout(new BoxLayout(consequencesPanel, BoxLayout.Y_AXIS));
		consequencesPanel.add(consequences);
		consequences.setPreferredSize(new Dimension(100, 500));
		consequences.setMixedHeightLabels(true);
		consequences.setShowCounts(true);

		tabs.add("Types", consequencesPanel);
		
		content.add(tabs);
		
		JButton closeButton = new JButton(escape);
		closeButton.setIcon(Icons.getCloseIcon());
		content.add(SwingTools.createRightAlignedLine(closeButton));
		
		updateStatistics();
		// Added after the first count; die removes it so a closed dialog stops recounting.
		table.getRowSorter().addRowSorterListener(this);
	}
	
	@Override
	protected void die() {
		table.getRowSorter().removeRowSorterListener(this);
	}

	private void updateStatistics() {
		types.removeAllValues();
		consequences.removeAllValues();
		
		//Null stands for unknown (!)
		int[] countsTypes= new int[MarkedType.values().length+1];
		int[] countsConsequences= new int[ConsequenceType.values().length+1];
		
		Map<String, GeneStatistic> genesMap = new HashMap<String, GeneStatistic>();
		Set<String> patients = new HashSet<String>();

		// Walks view rows and maps each to the model, so rows hidden by the filter are left out.
		for(int i=0; i<table.getRowCount(); i++) {
			int modelIndex= table.convertRowIndexToModel(i);
			MergedVariant variant= model.getVariantAt(modelIndex);
			
			MarkedType type = variant.getType();
			// A NotMarked merged variant whose size is not 1 counts as mixed: one of size 3 lands
			// in the last slot.
			if (variant.getType() == MarkedType.NotMarked && variant.getSize() != 1)
				type = null;
			
			if(type == null) {
				countsTypes[countsTypes.length-1]++;
			}
			else {
				countsTypes[type.ordinal()]++;
			}
			
			//not yet computed
			if(variant.getVariant().getWorstConsequence() != null)
				countsConsequences[variant.getVariant().getWorstConsequence().getType().ordinal()]++;
			
			//Genes statistics
			String[] genesSplit = variant.getGene().split(" ");
			for (String gene : genesSplit) {
				if(!genesMap.containsKey(gene))
					genesMap.put(gene, new GeneStatistic(variant.getChromosome(), gene));
				GeneStatistic temp = genesMap.get(gene);
				temp.addSighting(variant.getPatients(), type);
			}
			
			//Distinct patients statistics
			patients.addAll(variant.getPatients());
		}
		
		// Patients of all model rows, used as the denominator for the per-gene shares.
		Set<String> patientsAll = new HashSet<String>();
		//Get all patients, not only visible ones
		for(int i=0; i<model.getRowCount(); i++) {
			MergedVariant variant= model.getVariantAt(i);
			patientsAll.addAll(variant.getPatients());
		}
		
		//Visualize
		for(int i=0; i<MarkedType.values().length; i++) {
			MarkedType type= MarkedType.values()[i];
			types.addValue(type.name, type.color, countsTypes[i], 1.0);
		}

		types.addValue("Mixed", countsTypes[countsTypes.length-1], 1.0);
		
		for(int i=0; i<ConsequenceType.values().length; i++) {
			ConsequenceType type= ConsequenceType.values()[i];
			if(countsConsequences[i] > 0)
				consequences.addValue(type.getName(), Colors.LIGHT_BLUE, countsConsequences[i], -1);
		}
		
		//Count genes and patients
		this.geneCount.setText(""+genesMap.size());
		this.patientCount.setText(""+patients.size());
		// A fresh list each time, since the statistics map is rebuilt on every call.
		modelGenes.setGenes(new ArrayList<GeneStatistic>(genesMap.values()), patientsAll.size());
	}

	@Override
	protected JComponent content() {
		return this.content;
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(900, 600);
	}

	@Override
	public void sorterChanged(RowSorterEvent event) {
		this.updateStatistics();
	}
}
