/*
 * Shows a table of affected genes, one row per gene, and lets the user copy rows or export the
 * whole set as a tab-separated list or as an interaction graph. The constructors only store their
 * inputs; content() later builds the AffectedGenesModel, the table, the copy tool and the popup,
 * so the copy action works only after content() has run. The popup receives the same copy action
 * plus the alignments so it can offer visualization for a chosen gene.
 */
package genetics.apps.framework.gui.tools.variants.alignment.genes;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.graph.GraphManager;
import genetics.lib.data.graph.GraphWriter;
import genetics.lib.data.graph.GraphWriterFactory;
import genetics.lib.data.visactome.AffectedGenesWriter;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.JTableExcelCopyTool;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.tools.Utils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class AffectedGenesDialog extends AbstractDialog {

	private final HashMap<String, AffectedGene> genes;

	private final List<ReferenceAlignment> alignments;
	private JTableExcelCopyTool copyTool;
	private JTable table;
	private AffectedGenesModel model;
	private final FrameWorkController controller;
	private final List<Patient> patients;
	private final GenesGenome allGenes;

	/**
	 * Delegates to copyTool with a "Copy" command; copyTool stays null until content() creates it.
	 */
	private AbstractAction copy = new AbstractAction("Copy", Icons.getCopyIcon()) {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			copyTool.actionPerformed(new ActionEvent(this, 0, "Copy"));
		}
	};

	/**
	 * Exports every gene in the map, not just selected rows; the chosen file's ending picks the
	 * format, and any name not ending in .gml is written as a gene list.
	 */
	private AbstractAction exportGeneList = new AbstractAction("Export", Icons.getCopyIcon()) {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			JFileChooser fc = new JFileChooser();
			ArrayList<String> endings = new ArrayList<String>();
			endings.add(".tsv");
			endings.add(".gml");
			EndingFileFilter filter = new EndingFileFilter(endings);
			fc.setFileFilter(filter);
			int returnVal = fc.showOpenDialog(dialog);

			File file = null;
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				file = fc.getSelectedFile();
				try {
					if (file.getAbsolutePath().endsWith(".gml")) {

						GraphWriter writer = GraphWriterFactory.createWriter(file);
						List<Gene> genesList = new ArrayList<Gene>();
						for (AffectedGene gene : genes.values()) {
							genesList.add(gene.getGene());
						}

						// A phenotype is passed only when exactly one patient is involved; with
						// none or several it stays null.
						String phenotype = null;
						if (patients.size() == 1) {
							phenotype = patients.get(0).getPhenotype();
						}
						GraphManager.saveInteractionSubset(genesList, writer, phenotype);
					} else {
						// The file is labelled with the first patient's name, or left unlabelled
						// without one (the compared variants' genes).
						AffectedGenesWriter writer = new AffectedGenesWriter(file, patients.isEmpty() ? "" : patients.get(0).getName());
						for (AffectedGene gene : genes.values()) {
							writer.addGene(gene);
						}
						writer.close();
					}
				} catch (IOException e) {
					// Write failures are passed to Utils.logException rather than rethrown.
					Utils.logException(e);
				}
			}
		}
	};

	public AffectedGenesDialog(JFrame root, FrameWorkController controller, HashMap<String, AffectedGene> genes, List<ReferenceAlignment> alignments, List<Patient> patients,
			GenesGenome allGenes) {
		// The title counts the map's entries at construction time, e.g. 42 genes give "Affected
		// genes: 42".
		super(root, "Affected genes: " + genes.size(), DialogType.Framework);
		this.genes = genes;
		this.alignments = alignments;
		this.controller = controller;
		this.patients = patients;
		this.allGenes = allGenes;
	}

	public AffectedGenesDialog(Dialog root, FrameWorkController controller, HashMap<String, AffectedGene> genes, List<ReferenceAlignment> alignments, List<Patient> patients,
			GenesGenome allGenes) {
		// Same as the frame-owned constructor, for opening on top of another dialog.
		super(root, "Affected genes: " + genes.size(), DialogType.Framework);
		this.genes = genes;
		this.alignments = alignments;
		this.controller = controller;
		this.patients = patients;
		this.allGenes = allGenes;
	}

	@Override
	protected void die() {

	}

	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		// The model copies the map's values into its own list, so rows follow the HashMap's
		// iteration order until the user sorts.
		model = new AffectedGenesModel(genes, patients);
		table = TableModel.createTable(model);
		JScrollPane scroll = new JScrollPane(table);

		copyTool = new JTableExcelCopyTool(table);
		// The popup shares the copy action, so copying from the menu goes through the same
		// copyTool.
		TableModel.addPopup(table, model, new AffectedGenesPopup(alignments, controller, copy));
		content.add(scroll);
		content.add(SwingTools.createRightAlignedLine(new JButton(exportGeneList), new JButton(escape)));
		return content;
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(300, 400);
	}
}
