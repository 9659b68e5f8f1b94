/*
 * Lets the user choose gene transcripts as regions of interest, either by picking one gene and one
 * transcript from a filterable list or by importing a text file of gene lines. The species,
 * version and chromosome selectors and the search field feed filters into the GeneSelectionList.
 * Selecting a gene loads its details and fills the transcript combo with one entry per transcript,
 * plus a trailing whole-gene entry. Both the Import button and a file import that produced
 * transcripts call listener.changed with this dialog. After that, getTranscripts() returns the
 * pending file-imported transcripts and clears them, or otherwise returns the current list choice;
 * the checkbox and margin getters expose the region options.
 */
package genetics.apps.framework.gui.tools.roi;

import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;
import genetics.lib.gui.widgets.ChromosomeSelector;
import genetics.lib.gui.widgets.GeneSelectionList;
import genetics.lib.gui.widgets.ReferenceVersionSelector;
import genetics.lib.gui.widgets.SpeciesSelector;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GeneImporter extends AbstractNonModalDialog implements ItemListener, DocumentListener, ListSelectionListener {

	private GeneSelectionList list;
	private ChromosomeSelector chromosomeSelector;
	private final SpeciesSelector speciesSelector = new SpeciesSelector();
	private final ReferenceVersionSelector versionSelector = new ReferenceVersionSelector();
	private JTextField search;
	private final boolean advanced;
	private final ChangeListener<GeneImporter> listener;
	/**
	 * Lets the anonymous actions below pass the dialog to the listener, since this inside them
	 * refers to the action.
	 */
	private final GeneImporter me = this;

	/**
	 * Both checkbox actions only re-run updateButtons(), so the dependent checkboxes follow each
	 * click.
	 */
	private final AbstractAction selectOnlyIntrons = new AbstractAction() {

		@Override
		public void actionPerformed(ActionEvent e) {
			updateButtons();
		}
	};

	private final AbstractAction selectIntrons = new AbstractAction() {

		@Override
		public void actionPerformed(ActionEvent e) {
			updateButtons();
		}
	};

	/**
	 * Only introns disables both Include introns and Include UTRs. Split is enabled only when Only
	 * introns is off and Include introns is on; for example, off and on enables Split, while on
	 * and on disables all three.
	 */
	private void updateButtons(){
		includeIntrons.setEnabled(!onlyIntrons.isSelected());
		includeUtr.setEnabled(!onlyIntrons.isSelected());
		splitExonItron.setEnabled(!onlyIntrons.isSelected() && includeIntrons.isSelected());
	}

	/**
	 * Field initializers run in declaration order, so the two actions above must already be
	 * assigned when these checkboxes are constructed; otherwise the checkboxes would receive null
	 * actions.
	 */
	private final JCheckBox onlyIntrons = new JCheckBox(selectOnlyIntrons);
	private final JCheckBox includeIntrons = new JCheckBox(selectIntrons);
	private final JCheckBox splitExonItron = new JCheckBox();
	private final JCheckBox includeUtr = new JCheckBox();
	private final JSpinner margin = new JSpinner();
	private final JComboBox transcript = new JComboBox();
	private final File baseFolder;

	/**
	 * Collects file-imported transcripts across imports until getTranscripts() returns and clears
	 * them.
	 */
	private final List<Transcript> transcripts = new ArrayList<Transcript>();

	private final AbstractAction importList = new AbstractAction("", Icons.getOpenFile()) {


		@Override
		public void actionPerformed(ActionEvent event) {
			// The chooser opens in baseFolder and shows only files that match the .txt ending.
			JFileChooser fc = new JFileChooser(baseFolder);
			ArrayList<String> endings = new ArrayList<String>();
			endings.add(".txt");
			EndingFileFilter filter = new EndingFileFilter(endings);

			fc.setFileFilter(filter);

			int returnVal = fc.showOpenDialog(getRootPane());

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();

				try {
					BufferedReader reader = new BufferedReader(new FileReader(file));

					String line = null;
					List<String> discarded = new ArrayList<String>();
					while((line = reader.readLine()) != null){
						line = line.trim();
						// Lines are trimmed first, so a comment marker or blank content after
						// leading spaces is still skipped.
						if (!line.startsWith("#") && !line.isEmpty()){
							String geneName = "";
							String transcriptName = "";
							boolean success = false, nonCoding = false;
							geneName = line.trim();
							// First form: the whole line is taken as a gene name. If the gene is
							// found and its selected transcript has exons, the gene's unified
							// transcript is added; otherwise the line falls through to the suffix
							// form.
							Gene gene = list.searchGene(geneName);

							if (gene != null){
								// Details are loaded here without the isComplete() check that the
								// suffix branch below uses.
								GenesEnsembl ensembl = new GenesEnsembl(speciesSelector.getSelectedSpecies(), gene.getChromosome().getName(), versionSelector.getSelectedVersion());
								ensembl.loadGeneDetails(gene);
								Transcript transcript = gene.getTranscript(gene.getSelectedTranscript());

								if (transcript.getExonLength() > 0){
									success = true;
									transcript = gene.getUnifiedTranscript();
									GeneImporter.this.transcripts.add(transcript);
								}else{
									nonCoding = true;
								}

							}

							// Lines of the form GENENAME-SUFFIX select transcripts of the gene
							if (!success && line.contains("-")){
								// Splits at the last hyphen, so a gene name that contains hyphens
								// keeps them: "ABC-DEF-201" gives gene "ABC-DEF" and suffix "201".
								// Both parts are upper-cased.
								geneName = line.substring(0, line.lastIndexOf('-')).toUpperCase().trim();
								transcriptName = line.substring(line.lastIndexOf('-') + 1).toUpperCase().trim();

								gene = list.searchGene(geneName);

								if (gene != null){
									if (!gene.isComplete()){
										GenesEnsembl ensembl = new GenesEnsembl(speciesSelector.getSelectedSpecies(), gene.getChromosome().getName(), versionSelector.getSelectedVersion());
										ensembl.loadGeneDetails(gene);
									}

									// "*" keeps protein-coding transcripts with Known status, "!"
									// keeps every protein-coding one, and "?" keeps all. An empty
									// result leaves success false, so the line is reported as
									// discarded.
									if (transcriptName.equals("*")){
										List<Transcript> temp = getTranscripts(gene, true, true);
										if (temp.size() > 0){
											transcripts.addAll(temp);
											success = true;
										}
									}else if (transcriptName.equals("!")){
										List<Transcript> temp = getTranscripts(gene, true, false);
										if (temp.size() > 0){
											transcripts.addAll(temp);
											success = true;
										}
									}else if (transcriptName.equals("?")){
										List<Transcript> temp = getTranscripts(gene, false, false);
										if (temp.size() > 0){
											transcripts.addAll(temp);
											success = true;
										}
									}else if (transcriptName.equals("#")){
										// "#" always succeeds once the gene is found, adding the
										// gene's unified transcript.
										Transcript transcript = gene.getUnifiedTranscript();
										transcripts.add(transcript);
										success = true;
									}else{
										for (int i = 0 ; i < gene.getTranscripts() ; i++){
											Transcript transcript = gene.getTranscript(i);

											// Any other suffix matches a transcript whose name
											// equals GENE-SUFFIX ignoring case, or whose id equals
											// the upper-cased suffix. Only the first match is
											// added, and an empty suffix such as "TP53-" never
											// matches.
											if (!transcriptName.isEmpty() && (transcript.getName().equalsIgnoreCase(geneName + "-" + transcriptName) || transcript.getId().equals(transcriptName))){
												success = true;
												System.out.println(transcript.getName());
												transcripts.add(transcript);
												break;
											}
										}
									}

								}
							}


							// A line is discarded when neither the plain-name form nor the suffix
							// form added anything.
							if (!success){
								discarded.add(line);
							}
						}
					}

					if (discarded.size() > 0){
						Utils.warning("Could not load the RoIs for the following genes");

						String message = "<html>Could not find the RoIs for the following " + discarded.size() + " genes:<br>";
						// Above 30 discarded lines the dialog shows only the count, for example
						// "Could not import 31 genes"; every discarded line is printed to standard
						// output either way.
						if (discarded.size() > 30){
							message = "<html>Could not import " + discarded.size() + " genes, check the log for more details";
						}

						for (String gene : discarded){
							System.out.println(gene);
							if (discarded.size() <= 30){
								message = message + gene + "<br>";
							}
						}
						message += "</html>";
						JOptionPane.showMessageDialog(content, message, "RoI import failed", JOptionPane.ERROR_MESSAGE);
					}

					reader.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Also fires when the list still holds transcripts from an earlier import that
				// getTranscripts() has not yet drained.
				if (!transcripts.isEmpty()) listener.changed(me);
			}
		}
	};

	/**
	 * A false flag disables that filter: (false, false) keeps every transcript, and (true, false)
	 * keeps protein-coding ones of any status.
	 */
	private List<Transcript> getTranscripts(Gene gene, boolean protein, boolean known){
		List<Transcript> transcripts = new ArrayList<Transcript>();

		for (int i = 0 ; i < gene.getTranscripts() ; i++){

			Transcript transcript = gene.getTranscript(i);

			if ((!protein || transcript.getType().equals(Transcript.Type.Protein)) && (!known || transcript.getStatus().equals(Transcript.Status.Known))){
				transcripts.add(transcript);
			}
		}

		return transcripts;
	}

	/**
	 * Notifies the listener without touching the file-imported list; it is enabled and disabled in
	 * loadGenesDetails().
	 */
	private final AbstractAction ok = new AbstractAction("Import") {

		@Override
		public void actionPerformed(ActionEvent event) {
			listener.changed(me);
		}
	};

	public GeneImporter(JFrame root, ChangeListener<GeneImporter> listener, File baseFolder, boolean advanced) {
		super(root, "Gene selector", 1);
		this.listener = listener;
		this.baseFolder = baseFolder;
		this.advanced = advanced;
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(450, 450);
	}

	@Override
	protected void die() {
	}

	@Override
	protected JPanel content() {

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		// The species selector is shown and listened to only in advanced mode; otherwise its
		// default selection is used for versions and lookups.
		if (advanced){
			speciesSelector.addItemListener(this);

			content.add(SwingTools.createLeftAlignedLine(new JLabel("Species"), speciesSelector));
		}

		versionSelector.setSpecies(speciesSelector.getSelectedSpecies());
		versionSelector.addItemListener(this);

		content.add(SwingTools.createLeftAlignedLine(new JLabel("Version"), versionSelector));

		chromosomeSelector = new ChromosomeSelector();
		chromosomeSelector.setSpecies(Species.getDefaultSpecies());

		chromosomeSelector.addItemListener(this);

		content.add(SwingTools.createLeftAlignedLine(new JLabel("Chromosome"), chromosomeSelector));

		search = new JTextField();
		search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		search.getDocument().addDocumentListener(this);
		content.add(search);

		list = new GeneSelectionList(true);
		list.setGeneSelectionMode(GeneSelectionList.SelectionMode.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		list.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		JScrollPane listScroller = new JScrollPane(list);
		content.add(listScroller);

		transcript.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		content.add(SwingTools.createLine(transcript));
		transcript.addItemListener(this);

		content.add(SwingTools.createLeftAlignedLine(new JLabel("Only introns"), onlyIntrons));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Include introns"), includeIntrons));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Split exons & introns"), splitExonItron));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Include UTRs"), includeUtr));

		// This start state matches what updateButtons() gives with Only introns and Include
		// introns both off.
		splitExonItron.setEnabled(false);
		includeUtr.setSelected(true);

		includeIntrons.setSelected(false);

		// Default margin is 20, allowed from 0 to 100000 in steps of 1.
		margin.setModel(new SpinnerNumberModel(20, 0, 100000, 1));
		margin.setMaximumSize(new Dimension(200, 50));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Border margins"), margin));


		JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());

		content.add(Box.createVerticalGlue());

		JButton fileImportButton = new JButton(importList);
		String importTooltip = "<html>";
		importTooltip  += "Import a list of genes from a textfile<br><br>";
		importTooltip  += "GENENAME : Imports the whole gene, with introns<br>";
		importTooltip  += "GENENAME-XXX: Imports the a specific transcript according to options<br>";
		importTooltip  += "ENSTXXXX: Imports the a specific transcript according to options<br>";
		importTooltip  += "GENENAME-*: Imports all known protein coding transcripts according to options<br>";
		importTooltip  += "GENENAME-!: Imports all protein coding transcripts according to options<br>";
		importTooltip  += "GENENAME-?: Imports all transcripts according to options<br>";
		importTooltip  += "GENENAME-#: Imports a gene from start to finish with introns<br>";
		importTooltip += "</html>";
		fileImportButton.setToolTipText(importTooltip);

		content.add(SwingTools.createLine(
				fileImportButton,
				Box.createHorizontalGlue(),
				new JButton(ok),
				closeButton));

		// Stays disabled until a gene with at least one transcript is selected.
		ok.setEnabled(false);

		return content;
	}

	@Override
	protected void setupData() {
	}

	@Override
	public void itemStateChanged(ItemEvent event) {

		if (event.getSource() == chromosomeSelector){
			list.setChromosome((String)chromosomeSelector.getSelectedItem());
		}else if (event.getSource() == versionSelector){
			list.setReferenceVersion(versionSelector.getSelectedVersion());
		}else if (event.getSource() == speciesSelector){
			Species species = speciesSelector.getSelectedSpecies();
			// Listeners are removed while both selectors are reset for the new species, so their
			// own item events do not update the list with a half-changed state; the list is then
			// updated once with all three values.
			versionSelector.removeItemListener(this);
			chromosomeSelector.removeItemListener(this);
			versionSelector.setSpecies(species);
			chromosomeSelector.setSpecies(species);
			versionSelector.addItemListener(this);
			chromosomeSelector.addItemListener(this);

			list.setSpecies(species, versionSelector.getSelectedVersion(), (String) chromosomeSelector.getSelectedItem());
		}else if (event.getSource() == transcript){
			// The last entry (whole gene with introns) has no options
			boolean availableOptions = true;
			List<Gene> genes = list.getSelectedGenes();
			if (genes.size() == 1){
				Gene gene = genes.get(0);
				// The combo index equal to the transcript count is the trailing whole-gene entry;
				// a gene with 3 transcripts uses indices 0 to 2 for transcripts and 3 for the
				// whole gene.
				if (transcript.getSelectedIndex() == gene.getTranscripts()){
					availableOptions = false;
				}
			}

			onlyIntrons.setEnabled(availableOptions);
			includeIntrons.setEnabled(availableOptions);
			splitExonItron.setEnabled(availableOptions);
			includeUtr.setEnabled(availableOptions);

			// The lines above enable all four checkboxes, so updateButtons() re-applies the
			// dependencies between them.
			if (availableOptions) this.updateButtons();

		}


	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		// Each of the three document events re-filters with the full current text of the search
		// field.
		list.setFilter(search.getText());
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		list.setFilter(search.getText());
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		list.setFilter(search.getText());
	}

	public int getMargin(){
		// The spinner model was built from int arguments, so its value is an Integer.
		return (Integer)margin.getValue();
	}

	public boolean includeIntrons(){
		return includeIntrons.isSelected();
	}

	public boolean splitExonsAndIntrons(){
		return splitExonItron.isSelected();
	}

	public boolean includeUTRs(){
		return includeUtr.isSelected();
	}

	public boolean onlyIntrons(){
		return onlyIntrons.isSelected();
	}

	/**
	 * Loads details only for genes not yet complete, then rebuilds the transcript combo when
	 * exactly one gene is selected.
	 */
	private void loadGenesDetails(List<Gene> genes){
		for (Gene gene : genes){
			if (!gene.isComplete()){
				GenesEnsembl ensembl = new GenesEnsembl(speciesSelector.getSelectedSpecies(), gene.getChromosome().getName(), versionSelector.getSelectedVersion());
				ensembl.loadGeneDetails(gene);
			}
		}

		if (list.getSelectedGenes().size() == 1){
			Gene gene = list.getSelectedGenes().get(0);

			String[] transcripts = new String[gene.getTranscripts() + 1];

			for (int i=  0 ; i < gene.getTranscripts() ; i++){
				Transcript transcript = gene.getTranscript(i);
				// Labels read as name (exon length bp), an optional (RefSeq name), then the type
				// name, for example "X-201 (1500bp) (NM_1) " followed by the type.
				transcripts[i] = transcript.getName() + " (" + transcript.getExonLength() + "bp) ";
				if (transcript.getRefSeqName() != null && !transcript.getRefSeqName().isEmpty()){
					transcripts[i] += "(" + transcript.getRefSeqName() + ") ";
				}
				transcripts[i] += transcript.getType().getName();
			}

			transcripts[transcripts.length - 1] = gene.getName() + ", all transcripts with introns";

			transcript.setModel(new DefaultComboBoxModel(transcripts));
		}

		// Checks only the first selected gene for transcripts.
		ok.setEnabled(list.getSelectedGenes().size() > 0 && list.getSelectedGenes().get(0).getTranscripts() > 0);

	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		// Every selection change reloads details and the transcript combo.
		loadGenesDetails(list.getSelectedGenes());
	}

	public List<Transcript> getTranscripts(){

		// Pending file-imported transcripts take priority and are cleared on return, so a second
		// call falls back to the list choice.
		if (transcripts != null && !transcripts.isEmpty()){
			List<Transcript> temp = new ArrayList<Transcript>(transcripts);
			transcripts.clear();
			return temp;
		}

		List<Transcript> temp = new ArrayList<Transcript>();

		List<Gene> genes = list.getSelectedGenes();
		// Without exactly one selected gene, the returned list is empty.
		if (genes.size() == 1){
			Gene gene = genes.get(0);

			// The trailing combo entry yields the unified transcript; any other index yields the
			// transcript at that position.
			if (transcript.getSelectedIndex() == gene.getTranscripts()){
				temp.add(gene.getUnifiedTranscript());
			}else{
				temp.add(gene.getTranscript(transcript.getSelectedIndex()));
			}

		}
		return temp;
	}
}
