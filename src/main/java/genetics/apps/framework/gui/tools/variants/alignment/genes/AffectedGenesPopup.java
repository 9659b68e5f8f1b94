/*
 * Builds the right-click menu for the affected-genes table. For a single selected gene it looks up
 * the alignments covering it and offers to open each one in the viewer through the controller; any
 * non-empty selection also gets the gene-info entries, and every menu ends with the shared copy
 * action. Double-clicking a row does nothing.
 */
package genetics.apps.framework.gui.tools.variants.alignment.genes;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.genes.Gene;
import genetics.lib.gui.Icons;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.variants.VariantGuiUtils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class AffectedGenesPopup implements PopupProvider<AffectedGene> {

	private final List<ReferenceAlignment> alignments;
	private final FrameWorkController controller;
	private final AbstractAction copy;

	public AffectedGenesPopup(List<ReferenceAlignment> alignments, FrameWorkController controller, AbstractAction copy) {
		this.alignments = alignments;
		this.controller = controller;
		this.copy = copy;
	}

	@Override
	public JPopupMenu createPopup(List<AffectedGene> genes) {
		JPopupMenu menu = new JPopupMenu();
		if (genes != null && genes.size() > 0) {

			if (genes.size() == 1) {
				AffectedGene gene = genes.get(0);

				List<ReferenceAlignment> affectedAlignments = getAffectedAlignments(gene);

				// Several matching alignments go into a "Visualize on" submenu with bare labels; a
				// single match becomes a top-level item carrying the prefix in its label.
				if (affectedAlignments.size() > 1) {
					JMenu visualizeMenu = new JMenu("Visualize on");
					for (ReferenceAlignment alignment : affectedAlignments) {
						visualizeMenu.add(createVisualizeAction(alignment, gene.getGene().getName(), ""));
					}
					visualizeMenu.setIcon(Icons.getViewerIcon16());
					menu.add(visualizeMenu);
				} else if (affectedAlignments.size() == 1) {
					menu.add(createVisualizeAction(affectedAlignments.get(0), gene.getGene().getName(), "Visualize on "));
				}
			}
			List<Gene> genesConverted = new ArrayList<Gene>();
			for (AffectedGene myGene : genes) {
				genesConverted.add(myGene.getGene());
			}
			VariantGuiUtils.addGeneInfoPlugin(menu, genesConverted);
			menu.addSeparator();
		}
		menu.add(copy);
		return menu;
	}

	private List<ReferenceAlignment> getAffectedAlignments(AffectedGene gene) {
		// Chromosome names are compared upper-cased with "CHR" removed, so "chr7", "Chr7" and "7"
		// all become "7".
		String chromosomeA = gene.chromosome.toUpperCase().replace("CHR", "");
		List<ReferenceAlignment> affected = new ArrayList<ReferenceAlignment>();
		for (ReferenceAlignment alignment : alignments) {
			// An alignment without a reference gene matches on chromosome alone; one built against
			// a specific gene matches only a gene with exactly that name.
			if (alignment.getReferenceGene().isEmpty()) {
				String chromosomeB = alignment.getReferenceChromosomeName().toUpperCase().replace("CHR", "");
				if (chromosomeA.equals(chromosomeB)) {
					affected.add(alignment);
				}
			} else {
				if (alignment.getReferenceGene().equals(gene.getGene().getName())) {
					affected.add(alignment);
				}
			}
		}
		return affected;
	}

	private AbstractAction createVisualizeAction(final ReferenceAlignment alignment, final String geneName, String prefix) {
		// The label reads prefix, patient name, " / ", reference chromosome name, e.g. "Visualize
		// on P1 / chr7".
		AbstractAction action = new AbstractAction(prefix + alignment.getRawAlignment().getRawData().getPatient().getName() + " / " + alignment.getReferenceChromosome().getName(),
				Icons.getViewerIcon16()) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				controller.visualizeAlignment(alignment, geneName, "");
			}
		};

		return action;
	}

	@Override
	public void doubleClickAction(AffectedGene entry) {
		// do nothing

	}

}
