/*
 * Builds the first page of the variant comparison wizard: a vertical panel where the user sets
 * gene restrictions, the comparison level, patient groups and whether known status is checked
 * online, then starts the comparison or closes the wizard. Gene lists come either from activated
 * regions of interest through getRoiGenes or from a GeneSelector dialog that reports back through
 * changed, and both paths end in updateGenes. Groups are added by the addGroup action and removed
 * by removeGroup, and each change goes through updated, which enables Compare only when there is
 * at least one group and every group has alignments. The compare action hands a copy of the group
 * list and the current settings to the wizard's startComparison.
 */
package genetics.apps.framework.gui.tools.compare.variants;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.GeneSelector;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.variants.VariantFilter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Starting panel of the compare, allows user to choose group, filters, ect..
 */
public final class CompareStart extends JPanel implements ChangeListener<GeneSelector>, ItemListener {
	/**
	 * Same object as wizard, held as a JFrame so it can parent the PatientGroup panels created by
	 * addGroup.
	 */
	private JFrame root;

	/** The groups. */
	private List<PatientGroup> groups = new ArrayList<>();

	/** The controller. */
	private FrameWorkController controller;

	/** The wizard. */
	private CompareVariantsWizard wizard;

	/** The me. */
	private CompareStart me = this;

	private JCheckBox knownStatus;

	/**
	 * Index 0 compares per variant and index 1 per gene; itemStateChanged and the compare action
	 * read the selected index, not the text.
	 */
	private JComboBox<String> comparisonLevel = new JComboBox<>(new String[] {"Variants", "Genes (Beta)"});
	private JPanel geneComparatorConfig = new JPanel();

	/**
	 * Starts at 0 and accepts whole numbers from 0 to 10000; it is only shown for gene level, yet
	 * the compare action passes its value in every case.
	 */
	private JSpinner maxNegativeVariants = new JSpinner(new SpinnerNumberModel(0, 0, 10000, 1));

	/** Current genes selected by the user. */
	private List<Gene> genes = new ArrayList<>();

	/** JLabel displaying number of genes selected */
	private JLabel genesLabel;

	/** The groups label. */
	private JLabel groupsLabel = new JLabel();

	/**
	 * Instantiates a new compare start.
	 *
	 * @param controller the controller
	 * @param wizard the wizard
	 */
	public CompareStart(FrameWorkController controller, CompareVariantsWizard wizard) {
		this.controller = controller;
		this.root = wizard;
		this.wizard = wizard;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		genesLabel = new JLabel();
		// The actions used here are fields declared further down, but instance field initializers
		// run before the constructor body, so they already exist.
		add(SwingTools.createLine(SwingTools.boldenJLabel(new JLabel("Gene restrictions: ")), genesLabel, Box.createHorizontalGlue(),
				new JButton(selectRoIGenes), new JButton(geneSelector)));

		comparisonLevel.setMaximumSize(new Dimension(200, 50));
		comparisonLevel.addItemListener(this);
		add(SwingTools.createLeftAlignedLine(new JLabel("Comparison level: "), comparisonLevel));

		geneComparatorConfig.setLayout(new BoxLayout(geneComparatorConfig, BoxLayout.Y_AXIS));
		geneComparatorConfig.add(SwingTools.createLeftAlignedLine(new JLabel("Maximum variants in negative patients"), maxNegativeVariants));
		maxNegativeVariants.setMaximumSize(new Dimension(200, 50));
		// Hidden until gene level is chosen; itemStateChanged toggles it.
		geneComparatorConfig.setVisible(false);
		add(geneComparatorConfig);

		JSeparator horizontalSeperator = new JSeparator();
		// Caps the height so BoxLayout does not stretch the separator vertically, while letting it
		// span the full width.
		horizontalSeperator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		add(horizontalSeperator);
		add(SwingTools.createLine(SwingTools.boldenJLabel(groupsLabel), Box.createHorizontalGlue(), new JButton(addGroup)));
		// This glue is child index 5, after the genes line, level line, gene config panel,
		// separator and groups line; addGroup inserts groups at 5 + count so they land between the
		// groups line and this glue, and adding a child above here would shift that position.
		add(Box.createVerticalGlue());
		knownStatus = new JCheckBox();
		add(SwingTools.createLeftAlignedLine(new JLabel("Check known status online: "), knownStatus));
		JButton closeButton = new JButton(close);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());
		add(SwingTools.createRightAlignedLine(new JButton(compare), closeButton));
		// Sets the label to "Groups (0) :" and disables Compare, since no group exists yet.
		updated();
	}

	/**
	 * Actions to do when the groups are updated.
	 */
	public void updated() {

		// Compare button: at least one group, and every group has alignments

		boolean ok = groups.size() > 0;

		// One group with zero alignments disables Compare even if every other group has some.
		for (PatientGroup group : groups) {
			if (group.getAlignments().size() == 0)
				ok = false;
		}

		groupsLabel.setText("Groups (" + groups.size() + ") :");
		compare.setEnabled(ok);
	}

	/**
	 * Removes the group from the groups.
	 *
	 * @param group the group to remove.
	 */
	public void removeGroup(PatientGroup group) {
		// Removes the group both from the list and from the panel; updated then recomputes
		// Compare, and revalidate and repaint close the gap in the layout.
		groups.remove(group);
		remove(group);
		updated();
		invalidate();
		revalidate();
		repaint();
	}

	/**
	 * Select genes.
	 */
	private AbstractAction geneSelector = new AbstractAction("Select") {

		/**
		 * On action: display a gene selector dialog.
		 *
		 * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			// me is passed because this inside the anonymous action is the action itself; the
			// dialog reports its result through changed.
			GeneSelector dialog = new GeneSelector(wizard, me);
			dialog.showDialog();
		}
	};

	private AbstractAction selectRoIGenes = new AbstractAction("Select RoI genes") {

		/**
		 * On action: use RoIs as gene selectors
		 *
		 * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			RegionsOfInterest rois = controller.getRegionsOfInterest();
			// Replaces, rather than merges with, any earlier gene selection.
			genes = getRoiGenes(rois);
			updateGenes();
		}
	};

	/**
	 * Collects the gene of each source with a non-empty gene id in each activated region, in
	 * region then source order. A GenesEnsembl is built once per chromosome per call and reused
	 * from genesCache, so two sources on the same chromosome share one lookup. A gene named by
	 * several sources is added once per source.
	 */
	public static List<Gene> getRoiGenes(RegionsOfInterest rois) {
		HashMap<Chromosome, GenesEnsembl> genesCache = new HashMap<>();
		List<Gene> genes = new ArrayList<>();
		for (int i = 0; i < rois.getRegions(); i++) {
			if (rois.isRegionActivated(i)) {
				for (int loop = 0; loop < rois.getRegionSources(i); loop++) {
					if (!rois.getSourceGeneId(i, loop).isEmpty()) {
						Chromosome chromosome = rois.getSourceChromosome(i, loop);
						if (!genesCache.containsKey(chromosome)) {
							genesCache.put(chromosome, new GenesEnsembl(chromosome));
						}
						GenesEnsembl genesManager = genesCache.get(chromosome);

						Gene gene = genesManager.getGene(rois.getSourceGeneId(i, loop));
						genes.add(gene);
					}
				}
			}
		}
		return genes;
	}

	/**
	 * Compare.
	 */
	private AbstractAction compare = new AbstractAction("Compare") {

		/**
		 * On action: Start the comparison.
		 *
		 * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent event) {

			// Copies the list so later adds or removals on this panel do not change the groups
			// handed to the wizard.
			List<PatientGroup> groupsFiltered = new ArrayList<>();
			for (PatientGroup group : groups) {
				groupsFiltered.add(group);
			}

			// Gene level is requested exactly when the second entry, "Genes (Beta)", is selected.
			wizard.startComparison(groupsFiltered, genes, knownStatus.isSelected(), comparisonLevel.getSelectedIndex() == 1,
					(Integer) maxNegativeVariants.getValue());
		}
	};

	/**
	 * Close.
	 */
	private AbstractAction close = new AbstractAction("Close") {

		/**
		 * On action: close the wizard.
		 *
		 * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			wizard.closeWizard();
		}
	};

	private AbstractAction addGroup = new AbstractAction("", Icons.getAdd()) {

		/**
		 * On action: load filters from default settings and add a group.
		 *
		 * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			// The new id is the current group count, so the first group gets 0 and the third gets
			// 2; this id keys the saved filters and negative flag read from the project.
			PatientGroup group = new PatientGroup(root, controller, me, groups.size());
			List<VariantFilter> filters = controller.getProject().getCompareFilter(group.getId());
			// With no saved filters, a group after the first gets clones of the previous group's
			// filters, so editing one group's filters leaves the other's alone; a first group
			// without saved filters starts with none.
			if ((filters.size() == 0) && (groups.size() > 0)) {
				PatientGroup tempGroup = groups.get(groups.size() - 1);
				filters = new ArrayList<>();
				for (VariantFilter filter : tempGroup.getFilters()) {
					filters.add(filter.clone());
				}
			}
			for (VariantFilter filter : filters) {
				// Every filter, saved or cloned, is pointed at the controller's current known
				// variants.
				filter.setKnownVariants(controller.getKnownVariants());
			}
			group.setFilters(filters);
			group.setNegatif(controller.getProject().isCompareGroupNegative(group.getId()));
			add(group, 5 + groups.size());
			groups.add(group);
			compare.setEnabled(false);
			updated();
			invalidate();
			revalidate();
		}
	};

	@Override
	public void changed(GeneSelector dialog) {
		// Replaces the selection with the dialog's result.
		genes = dialog.getSelectedGenes();
		updateGenes();
	}

	private void updateGenes() {
		// The tooltip lists one gene name per line in HTML; an empty selection gives the label 0
		// and an empty html tooltip.
		String genesString = "<html>";
		for (int i = 0; i < genes.size(); i++) {
			Gene gene = genes.get(i);
			genesString += gene.getName();
			if (i != genes.size() - 1) {
				genesString += "<br>";
			}
		}
		genesString += "</html>";
		genesLabel.setText("" + genes.size());
		genesLabel.setToolTipText(genesString);

	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		// Item events come for both deselection and selection; visibility is recomputed from the
		// current index, so repeated events give the same result.
		geneComparatorConfig.setVisible(comparisonLevel.getSelectedIndex() != 0);
	}
}
