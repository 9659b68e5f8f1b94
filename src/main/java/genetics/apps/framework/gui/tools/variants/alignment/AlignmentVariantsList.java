/*
 * Shows the variants of one or more reference alignments in a sortable, filterable table where the
 * user can mark, export, annotate, prioritize and report them. The constructor builds one variant
 * info manager and one plugin list per alignment and works out a single patient when all
 * alignments share one. showDialog puts a placeholder on the event thread, and a loader thread
 * then loads genes, then variants, then interactome data before setupGUI builds the model, table
 * and filter panel. setupGUI also starts the type, online and local checker threads, which report
 * back through the ProgressListener callbacks and the type progress methods. Model row indexes of
 * marked variants are kept in one list, and closing asks for confirmation when those marks do not
 * appear to be stored.
 */
package genetics.apps.framework.gui.tools.variants.alignment;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.tools.variants.alignment.art.ArtExport;
import genetics.apps.framework.gui.tools.variants.alignment.frequency.VariantStatistics;
import genetics.apps.framework.gui.tools.variants.alignment.genes.AffectedGene;
import genetics.apps.framework.gui.tools.variants.alignment.genes.AffectedGenesDialog;
import genetics.apps.framework.gui.tools.variants.alignment.updaters.FileAnnotater;
import genetics.apps.framework.gui.tools.variants.alignment.updaters.VariantLocalChecker;
import genetics.apps.framework.gui.tools.variants.alignment.updaters.VariantOnlineChecker;
import genetics.apps.framework.gui.tools.variants.alignment.updaters.VariantTypeChecker;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.apps.visualization.viewer.gui.tools.reporting.VariantReport;
import genetics.lib.algos.priorities.VariantPrioritizer;
import genetics.lib.algos.priorities.VariantPriorityFactory;
import genetics.lib.data.alignments.meta.MetaDataFake;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.PatientStored;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.data.variants.Variants;
import genetics.lib.data.variants.VariantsFake;
import genetics.lib.data.variants.writer.VariantsWriter;
import genetics.lib.data.variants.writer.VariantsWriterFactory;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.HtmlTools;
import genetics.lib.gui.Icons;
import genetics.lib.gui.JTableExcelCopyTool;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.gui.tables.TableTooltip;
import genetics.lib.gui.variants.VariantFilterPanel;
import genetics.lib.gui.variants.VariantGuiUtils;
import genetics.lib.gui.variants.VisualVariantFilter;
import genetics.lib.gui.variants.list.GenericVariantsDialog;
import genetics.lib.gui.widgets.IconButton;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.plugins.PluginFactory;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.interactome.Interactome;
import genetics.lib.resources.interactome.InteractomeFactory;
import genetics.lib.resources.phenotypes.id.PhenotypeID;
import genetics.lib.resources.phenotypes.id.PhenotypeIDFactory;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.data.VariantGensearch.MarkedType;
import genetics.lib.resources.variants.store.VariantInfoManager;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.HGVSProtein;
import genetics.lib.tools.variants.VariantFilter;
import genetics.lib.tools.variants.VariantTools;
import genetics.lib.tools.variants.VariantTools.ConsequenceType;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.UnsupportedDataTypeException;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public final class AlignmentVariantsList extends GenericVariantsDialog implements DataUpdatedListener<VariantFilterPanel>, ProgressListener<Object> {
    /**
     * Model group indexes are used directly as positions in this list, in managers,
     * variantsInfoPlugins, genes and the variants array, so all of these stay parallel.
     */
    private final List<ReferenceAlignment> alignments;
    private final FrameWorkController controller;
    private TableRowSorter<TableModel> sorter;
    private JTable table;
    private AlignmentVariantsModel model;
    private TableColumn scoreColumn;
    private VariantFilterPanel filterPanel;
    private final JLabel filterLabel = SwingTools.boldenJLabel("Filters");
    private JTableExcelCopyTool copyTool;
    /**
     * One entry per alignment; alignments on the same chromosome share the same Genes instance,
     * built once in getGenes.
     */
    private Genes[] genes;
    private GenesGenome genome;
    private final JPanel content = new JPanel();
    /**
     * Null unless every alignment belongs to the same Patient object; report, mark and unmark
     * features only appear when it is set.
     */
    private Patient patient = null;
    /**
     * Set only when the dialog holds exactly one alignment; it stays null for an empty list or for
     * two or more alignments.
     */
    private ReferenceAlignment alignment = null;
    /**
     * Holds model row indexes, not view indexes, so sorting and filtering do not change which
     * variants count as marked.
     */
    private final List<Integer> marked = new LinkedList<>();
    /**
     * Null until the first mark, then the filter list in use at that time; it becomes an empty
     * list once marks were made under different filters or were restored from stored known
     * variants.
     */
    private List<VariantFilter> markedFilters = null;
    private final List<List<AbstractVariantsPlugin>> variantsInfoPlugins = new ArrayList<>();
    private final VariantInfoManager[] managers;
    private Thread typeCheckerThread;
    private Thread onlineCheckerThread;
    private Thread onlineSlowCheckerThread;
    private VariantTypeChecker typeChecker;
    private final JProgressBar progressLoading = new JProgressBar(0, 100);
    private final JProgressBar progressOnline = new JProgressBar(0, 100);
    private final JProgressBar progressType = new JProgressBar(0, 100);
    private final JProgressBar progressVCF = new JProgressBar(0, 100);
    private Variants[] variants;
    /**
     * Lets the anonymous actions pass the dialog as parent component, since inside them this
     * refers to the action.
     */
    private final AlignmentVariantsList me = this;
    /**
     * Once the report dialog has been opened, closing no longer asks about unsaved marked
     * variants.
     */
    private boolean reportOpened = false;
    
    /**
     * Walks the table in view order, so the result follows the current sorting and leaves out
     * filtered rows. Each variant gets its group's chromosome name written into it before being
     * returned, and that changes the same object the model holds.
     */
    private List<VariantGensearch> getVisibleVariants(){
    	List<VariantGensearch> allVariants = new ArrayList<VariantGensearch>();
		for(int i = 0; i < table.getRowCount(); i++){
			int modelIndex = table.convertRowIndexToModel(i);
			VariantGensearch variant = model.getVariant(modelIndex);
			int group = model.getVariantsGroup(modelIndex);
			Chromosome temp = model.getGroupChromosome(group);
			variant.setChromosome(temp.getName());
			allVariants.add(variant);
    	}
    	return allVariants;
    }
    
    /**
     * Writes every variant group that has a source back to that source with its current
     * annotations. Groups without a source are skipped. The first IOException shows an error and
     * ends the loop, so groups written before it stay written. The loader thread decides whether
     * this action is enabled.
     */
    private final AbstractAction saveAnnotations = new AbstractAction("Save annotations", Icons.getSaveIcon()){
    	@Override
    	public void actionPerformed(ActionEvent event) {
    		for(Variants source : variants){
    			if(source.getSource() != null){
	    			try {
	    				VariantsWriter writer = VariantsWriterFactory.createWriter(source.getSource(), source.getChromosome().getSpecies(), source.getChromosome().getVersion(), "", new String[0]);
	    				for(VariantGensearch variant : source.getAll()){
	    					writer.write(source.getChromosome().getName(), variant);
	    				}
	    				writer.close();
	    			} catch (IOException e) {
	    				Utils.logException(e);
	    				JOptionPane.showMessageDialog(me, "Failed to save annotations, please check your logfile", "Save annotations", JOptionPane.ERROR_MESSAGE);
	    				return;
	    			}
    			}
    		}
    		JOptionPane.showMessageDialog(me, "Saved annotations", "Save annotations", JOptionPane.INFORMATION_MESSAGE);
    	}
    };
    
    /**
     * Exports the visible rows; the patient id is the export name, or an empty string when the
     * dialog has no single patient.
     */
    private final AbstractAction artExport = new AbstractAction("Art export"){
    	@Override
    	public void actionPerformed(ActionEvent arg0) {
    		List<VariantGensearch> allVariants = getVisibleVariants();
    		String name = "";
    		if(patient != null){
    			name = "" + patient.getPatientId();
    		}
    		Species species = getSpecies();
    		int speciesVersion = species.getDefaultVersion();
    		ArtExport exportDialog = new ArtExport(me, allVariants, name, species, speciesVersion);
    		exportDialog.showDialog();
    	}
    };

    /**
     * Disables itself so that the score column is added to the table only once. It scores every
     * model variant, visible or not, against the patient's phenotypes (an empty array without a
     * patient) on a separate thread, then refreshes the table on the event thread.
     */
    private final AbstractAction prioritizes = new AbstractAction("Prioritize"){
        @Override
		public void actionPerformed(ActionEvent e) {
            prioritizes.setEnabled(false);
            table.addColumn(scoreColumn);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    VariantPrioritizer priority = VariantPriorityFactory.getPriorizizer();
                    priority.annotate(model.getAllVariants(), getPhenotypes());
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            model.fireTableDataChanged();
                        }
                    });
                }
            }, "Priority calculation thread");
            thread.start();
        }
    };
    
    private final AbstractAction statistics = new AbstractAction("Statistics", Icons.getCoverageCompareIcon()){
    	@Override
    	public void actionPerformed(ActionEvent arg0) {
    		VariantStatistics freqDialog = new VariantStatistics(me, table, model);
    		freqDialog.showDialog();
    	}
    };
    
    /**
     * The annotator runs on its own thread and reports through this dialog's ProgressListener
     * methods, which update and hide the VCF progress bar.
     */
    private final AbstractAction annotate = new AbstractAction("Annotate using file", Icons.getVariantsIcon()){
    	@Override
    	public void actionPerformed(ActionEvent arg0) {
    		   JFileChooser  fc = new JFileChooser ();
    	       ArrayList<String> endings = new ArrayList<String>();
    	       endings.add(".vcf");
    	       endings.add("vcf.gz");
    	       endings.add("vcf.tar.gz");
    	       endings.add(".txt.gz");
    	       endings.add(".txt");         
    	        EndingFileFilter filter = new EndingFileFilter(endings);
    	       fc.setFileFilter(filter);
    	       int returnVal = fc.showOpenDialog(me);
    	       File file = null;
    	       if (returnVal == JFileChooser.APPROVE_OPTION) {
    	           file = fc.getSelectedFile();
    	           FileAnnotater annotator = new FileAnnotater(model, file, me);
    	           progressVCF.setVisible(true);
    	           Thread thread = new Thread(annotator, "Variant file annotator");
    	           thread.start();
    	       }
    	}
    };
    
    /**
     * Counts visible variants per gene and per patient. The distinct patients of all alignments
     * define the patient columns. For example, two alignments of the same patient give one patient
     * at index 0, and three visible variants in one gene give that gene three entries at index 0.
     */
    private final AbstractAction affectedGenes = new AbstractAction("Affected genes"){
    	@Override
    	public void actionPerformed(ActionEvent arg0) {
    		Set<Patient> patientsSet = new HashSet<Patient>();
    		for(ReferenceAlignment alignment : alignments){
    			patientsSet.add(alignment.getRawAlignment().getRawData().getPatient());
    		}
    		List<Patient> patients = new ArrayList<Patient>(patientsSet);
    		//aggregate
    		HashMap<String, AffectedGene> genes = new HashMap<String, AffectedGene>();
    		for(int i = 0; i < table.getRowCount(); i++){
    			int modelIndex = table.convertRowIndexToModel(i);
    			VariantGensearch variant = model.getVariant(modelIndex);
    			int groupId = model.getVariantsGroup(modelIndex);
    			Variants temp = model.getGroup(groupId);
    			ReferenceAlignment alignment = alignments.get(groupId);
    			Patient patient = alignment.getRawAlignment().getRawData().getPatient();
    			String variantChromosome = temp.getChromosome().getName();
    			// The patient comes from the row's alignment, and its position in the distinct
    			// list selects the count column.
    			int patientIndex = patients.indexOf(patient);
    			//add to aggregate
    			for(int loop = 0; loop < variant.getGenesCount(); loop++){
    				// A fresh AffectedGene is built for every gene of every variant, but it is
    				// kept only when its id is new; otherwise only its consequence is added to the
    				// stored entry.
    				AffectedGene tempGene = new AffectedGene(variant.getGene(loop), patients.size());
    				tempGene.chromosome = variantChromosome;
    				// Variants with no worst consequence are counted as UNCHECKED.
    				ConsequenceType cons = variant.getWorstConsequence() != null ? variant.getWorstConsequence().getType() : ConsequenceType.UNCHECKED;
    				tempGene.addVariant(patientIndex, cons);
    				AffectedGene gene = genes.get(tempGene.getId());
    				if(gene == null){
    					genes.put(tempGene.getId(), tempGene);
    					
    				}else{
    					gene.addVariant(patientIndex, cons);
    				}
    			}
    		}
    		AffectedGenesDialog genesDialog = new AffectedGenesDialog(me, controller, genes, alignments, patients, genome);
    		genesDialog.showDialog();
    	}
    };
    
    

	/**
	 * Works on clones, so setting position and chromosome for the report leaves the table's
	 * variants alone. The position is the value in the model's POS column minus one; a POS of 1001
	 * becomes 1000.
	 */
	private List<VariantGensearch> getMarkedVariants(){
		List<VariantGensearch> markedVariants = new ArrayList<VariantGensearch>();
		for(int index : marked){
			VariantGensearch temp = model.getVariant(index).clone();
			temp.setPosition(((Integer)model.getValueAt(index, AlignmentVariantsModel.POS_INDEX)) - 1);
			int group = model.getVariantsGroup(index);
			temp.setChromosome(model.getGroupChromosome(group).getName());
			markedVariants.add(temp);
		}
		return markedVariants;
	}
	
	/**
	 * Returns true when the report was opened, or when every marked variant has a stored known
	 * variant for its patient and alignment whose genomic HGVS contains the variant's simple name.
	 * With nothing marked it returns true. One unmatched marked variant is enough to return false.
	 */
	private boolean areVariantsSavedHeuristic(){
		if(reportOpened){
			return true;
		}
		KnownVariants known = controller.getKnownVariants();
		for(int index : marked){
			VariantGensearch temp = model.getVariant(index);
			int group = model.getVariantsGroup(index);
			ReferenceAlignment alignment = alignments.get(group);
			boolean found = false;
			for(VariantStored candidate : known.getVariants(controller.getProject().getProjectLocation(), alignment.getRawAlignment().getRawData().getPatient().getPatientIdInternal(), alignment.getId())){
				// A substring test, so a stored HGVS string that only contains the simple name
				// still counts as a match.
				if(candidate.getGenomicHGVS().contains(HGVSDNA.getSimpleVariantName(temp))){
					found = true;
					break;
				}
			}
			if(!found){
				return false;
			}
		}
		return true;
	}

	/**
	 * Same order and length as marked, one alignment per marked index, so an alignment can appear
	 * more than once.
	 */
	private List<ReferenceAlignment> getMarkedVariantsAlignments(){
		List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
		for(int index : marked){
			ReferenceAlignment alignment = this.alignments.get(model.getVariantsGroup(index));
			alignments.add(alignment);
		}
		return alignments;
	}
	
	/**
	 * Only reachable when a patient is set, since updateReportButton enables it only then and
	 * setupGUI adds it to the menu only then. It fills the report metadata from the configuration,
	 * project, patient and alignments and opens the report dialog for the marked variants.
	 */
	private final AbstractAction reportVariants = new AbstractAction("Report", Icons.getReportIcon()){
		@Override
		public void actionPerformed(ActionEvent arg0) {
			reportOpened = true;
			List<VariantGensearch> markedVariants = getMarkedVariants();
			MetaDataFake meta = new MetaDataFake();
			meta.setSubmitterEmail(controller.getConfig().getEmail());
			meta.setSubmitterName(controller.getConfig().getName());
			meta.setSubmitterInstitute(controller.getConfig().getInstitute());
			meta.setOffset(0);
			meta.setPatientGender(patient.getGender().toString());
			meta.setPatientId(patient.getPatientId());
			meta.setPatientRealName(patient.getLastName() + " " + patient.getFirstName());
			meta.setPatientProjectName(patient.getName());
			meta.setProjectName(controller.getProject().getName());
			meta.setProject(controller.getProject().getProjectLocation());
			meta.setProjectType("XML");
			meta.setInternalPatientId(patient.getPatientIdInternal());
			meta.setSpeciesName("" + new Human().getId());
			meta.setPatientPhenotype(patient.getPhenotype());
			meta.setValidation(patient.getValidationStatus());
			List<ReferenceAlignment> alignments = getMarkedVariantsAlignments();
			List<Pair<Chromosome, String>> temp = new ArrayList<Pair<Chromosome,String>>();
			String referenceVersion = "";
			String alignerName = null;
			String alignerOptions = null;
			String scannerName = "GensearchNGS";
			String scannerOptions = null;
			Map<Chromosome, Reference> references = new HashMap<Chromosome, Reference>();
			Set<String> rois = new HashSet<String>();
			// Only the alignments of marked variants supply references and the reference version;
			// each chromosome's reference is loaded once, and a failed load is logged and left out
			// of the map.
			for(ReferenceAlignment alignment : alignments){
				if(!references.containsKey(alignment.getReferenceChromosome())){
					try {
						references.put(alignment.getReferenceChromosome(), getReference(alignment));
					} catch (IOException e) {
						Utils.logException(e);
					}
				}
				Pair<Chromosome, String> tempPair = new Pair<Chromosome, String>(alignment.getReferenceChromosome(), alignment.getId());
				temp.add(tempPair);
				// The first alignment sets the version; any later alignment with a different
				// version turns it into "mixed".
				if(referenceVersion.isEmpty()){
					referenceVersion = alignment.getReferenceVersion();
				}else{
					if(!referenceVersion.equals(alignment.getReferenceVersion())){
						referenceVersion = "mixed";
					}
				}
			}
			// All alignments of the dialog, not only those with marked variants, supply regions of
			// interest and the aligner and scanner settings. A setting that differs between
			// alignments becomes an empty string.
			for(ReferenceAlignment alignment : me.alignments){
				// The restriction text is split on single spaces, and the set removes duplicates
				// across alignments.
				for(String roi : alignment.getVariantRoIRestrictions().split(" ")){
					rois.add(roi);
				}
				if(alignerName == null){
					alignerName = alignment.getRawAlignment().getAlignerName();
				}else{
					if(!alignerName.equals(alignment.getRawAlignment().getAlignerName())){
						alignerName = "";
					}
				}
				if(alignerOptions == null){
					alignerOptions = alignment.getRawAlignment().getAlignmentOptions();
				}else{
					if(!alignerOptions.equals(alignment.getRawAlignment().getAlignmentOptions())){
						alignerOptions = "";
					}
				}
				if(scannerOptions == null){
					scannerOptions = alignment.getVariantOptions();
				}else{
					if(!scannerOptions.equals(alignment.getVariantOptions())){
						scannerOptions = "";
					}
				}
			}
			meta.setAlignerOptions(alignerOptions);
			meta.setAlignerName(alignerName);
			meta.setVariantScannerName("GensearchNGS");
			meta.setVariantScannerOptions(scannerOptions);
			meta.setReferenceVersion(referenceVersion);
			// Sorted and joined with ", "; the names {"B", "A"} become "A, B".
			List<String> roiNames = new ArrayList<String>(rois);
			Collections.sort(roiNames);
			String roiRestriction = "";
			for(int i = 0; i < roiNames.size(); i++){
				roiRestriction += roiNames.get(i);
				if(i != roiNames.size() - 1){
					roiRestriction += ", ";
				}
			}
			meta.setVariantRoIRestrictions(roiRestriction);
			KnownVariants knownVariants = controller.getKnownVariants();
			VariantReport report = new VariantReport(controller.getGui(), controller.getRegionsOfInterest(), meta, temp, references, knownVariants, markedVariants, new File(controller.getProject().getBaseDirectory()));
			report.setFilters(markedFilters);
			report.showDialog();
		}
	};
	
	/**
	 * Writes the visible variants to a VCF or CSV file, sorted by chromosome and position, after
	 * filling in coding and protein HGVS names where a gene and a reference are available.
	 */
	private final AbstractAction export = new AbstractAction("Export list", Icons.getExportIcon()){
		@Override
		public void actionPerformed(ActionEvent e) {
			   JFileChooser  fc = new JFileChooser ();
			    ArrayList<String> endings = new ArrayList<String>();
			    endings.add(".vcf");
			    endings.add(".csv");  
			    EndingFileFilter filter = new EndingFileFilter(endings);
			       fc.setFileFilter(filter);
			       int returnVal = fc.showSaveDialog(content);
			       File file = null;
			       if (returnVal == JFileChooser.APPROVE_OPTION) {
			           file = fc.getSelectedFile();
			          String name = file.getName().toLowerCase();
			    	   // The ending test is done on the lowercased name, so "out.CSV" is kept
			    	   // while "out" becomes "out.vcf".
			    	   if(!name.endsWith(".vcf") && !name.endsWith(".csv")){
			    		   file = new File(file.getAbsolutePath() + ".vcf");
			    	   }
			    	   // If the user declines to overwrite an existing file, nothing is written.
			    	   if(!SwingTools.approveOverride(content, file)){
			    		   return;
			    	   }
			    	   //all scanner options should be the same 
			    	   String scannerOptions = null;
					 for(ReferenceAlignment alignment : alignments){
						 if(scannerOptions == null){
							 scannerOptions = alignment.getVariantOptions();
						 }else{
							 if(!scannerOptions.equals(alignment.getVariantOptions())){
								 scannerOptions = "";
							 }
						 }
					 }
					 try {
						Species species = getSpecies();
						int referenceVersion = getReferenceVersion();
						VariantsWriter writer = VariantsWriterFactory.createWriter(file, species, referenceVersion, "", new String[]{""});
						List<VariantGensearch> allVariants = getVisibleVariants();
						// Orders by chromosome, then by position inside one chromosome.
						Collections.sort(allVariants, new Comparator<VariantGensearch>() {
							@Override
							public int compare(VariantGensearch o1, VariantGensearch o2) {
								if(o1.getChromosome().equals(o2.getChromosome())){
									return o1.getPosition() - o2.getPosition();
								}
								return o1.getChromosome().compareTo(o2.getChromosome());
							}
						});
						// References are keyed by chromosome name; alignments with no reference
						// path, a missing file or a failed load leave no entry, and their variants
						// get no protein HGVS.
						Map<String, Reference> references = new HashMap<String, Reference>();
						for(int i = 0; i < alignments.size(); i++){
					    	FastaRandomAccess fasta = null;
					    	if(!alignments.get(i).getReference().isEmpty() && new File(alignments.get(i).getReference()).exists()){
					    		try {
									fasta = getReference(alignments.get(i));
									references.put(alignments.get(i).getReferenceChromosomeName(), fasta);
								} catch (IOException e2) {
									Utils.logException(e2);
								}
					    	}
						}
						for(VariantGensearch variant : allVariants){
							/**
							 * Calculate coding/ protein HGVS
							 */
							Gene variantGene = VariantReport.getGene(controller.getRegionsOfInterest(), variant, null);
							if(variantGene != null){
								// Coding HGVS is set only for a variant within 1000 bases of the
								// gene bounds, on a valid gene whose selected transcript is
								// protein coding. For a gene spanning 5000 to 9000, a variant at
								// 4100 qualifies and one at 3900 does not.
								if((variantGene.getStart() - 1000) <= variant.getPosition() && (variantGene.getStop() + 1000) >= variant.getPosition() && variantGene.isValid() && variantGene.getTranscript(variantGene.getSelectedTranscript()).getType() == Transcript.Type.Protein){
									variant.setCodingHGVS(HGVSDNA.getCodingName(variant, variantGene, variantGene.getSelectedTranscript()));
								}
								Reference ref = references.get(variant.getChromosomeName());
								if(ref != null){
									variant.setProteinHGVS(HGVSProtein.getName(ref, variantGene.getTranscript(variantGene.getSelectedTranscript()), variant.getChromosome().getName(), variant));
								}
								
							}
							writer.write(variant.getChromosome().getName(), variant);
						}
						writer.close();
						JOptionPane.showMessageDialog(me, "Saved variants file", "Export finished", JOptionPane.INFORMATION_MESSAGE);
					} catch (IOException e1) {
						Utils.logException(e1);
					}
				}
		}
	};
    
    /**
     * Holding Ctrl while triggering the action starts the slow online check with its annotations
     * reset.
     */
    private final AbstractAction onlineCheck = new AbstractAction("Check variants online", Icons.getWeb()){
    	@Override
    	public void actionPerformed(ActionEvent arg0) {
    		progressOnline.setVisible(true);
    		startOnlineCheckerSlow((arg0.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
    	}
    };

    /**
     * Table row filter that keeps a row only when every non-empty visual filter accepts its
     * variant. With no filters or no loaded variants, every row is shown. The variant is found
     * through its group and its index inside that group, and the first failing filter ends the
     * test.
     */
    private class MyRowfilter extends RowFilter<TableModel, Integer> {
       private List<VisualVariantFilter> filters; 
        
        public MyRowfilter () {
            super();
        }

        @Override
        public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
            // Variants can be null after die(), and filters is null until dataUpdated first
            // assigns it.
            if(filters == null || filters.isEmpty() || variants == null){
                return true;
            }
            AlignmentVariantsModel model = (AlignmentVariantsModel) entry.getModel();
            int index = entry.getIdentifier();
            int variantsGroupIndex = model.getVariantsGroup(index);
            int variantIndexInGroup = model.getVariantsIndexInsideGroup(index);
            Variants group = variants[variantsGroupIndex];
            VariantGensearch variant = group.getAll().get(variantIndexInGroup);
            Chromosome chromosome = model.getGroupChromosome(variantsGroupIndex);
            for(VisualVariantFilter filter : filters){
                if(filter.isNotEmptyFilter() && !filter.isValidVariant(variant, chromosome)){
                        return false;
                }
            }
            return true;
        }
    };

    private final MyRowfilter filter = new MyRowfilter();

    /**
     * Builds the right-click menu. It reads the mouse event stored under the "event" key and does
     * nothing when the click lands outside any row.
     */
    private final AbstractAction popup = new AbstractAction() {
    	@Override
    	public void actionPerformed(ActionEvent arg0) {
    		MouseEvent e = (MouseEvent)getValue("event");
    		int index = table.rowAtPoint(e.getPoint());
    		if(index >= 0){
    			//right click
    			boolean found = false;
				// A click on a row that is already selected keeps a multi-row selection; a click
				// on any other row replaces the selection with that row.
				for(int row : table.getSelectedRows()){
					if(row == index){
						found = true;
						break;
					}
				}
				if(!found){
					table.getSelectionModel().setSelectionInterval(index, index);
				}
				JPopupMenu menu = new JPopupMenu();
				List<VariantGensearch> variants = new ArrayList<VariantGensearch>();
				List<Integer> variantsIndexes = new ArrayList<Integer>();
				List<Integer> groups = new ArrayList<Integer>();
				if(table.getSelectedRows().length > 1){
					menu.add(new JMenuItem(NumberFormat.getInstance().format(table.getSelectedRows().length) + " Variants"));
					menu.addSeparator();
				}
				// When any selected variant is already marked, the menu offers only Unmark for the
				// whole selection; otherwise it offers the mark submenu.
				boolean oneMarked = false;
				for(int row : table.getSelectedRows()){
					int modelIndex = table.convertRowIndexToModel(row);
					VariantGensearch variant = model.getVariant(modelIndex);
					int group = model.getVariantsGroup(modelIndex);
					variant.setChromosome(model.getGroupChromosome(group).getName());
					variants.add(variant);
					groups.add(model.getVariantsGroup(modelIndex));
					variantsIndexes.add(modelIndex);
					if(variant.getMarkedType() != VariantGensearch.MarkedType.NotMarked){
						oneMarked = true;
					}
				}
				if(patient != null){
					if(oneMarked){
						menu.add(new AbstractAction("Unmark"){
							@Override
							public void actionPerformed(ActionEvent arg0) {
								for(int i = 0; i < variants.size(); i++){
									// The list holds Integer objects, so this removes the matching
									// model index by value rather than by position.
									marked.remove(variantsIndexes.get(i));
									variants.get(i).setMarked(VariantGensearch.MarkedType.NotMarked);
									updateReportButton();
								}
							}
						});
					}else{
						menu.add(createMarkMenu(variants, variantsIndexes));
					}
				}
				// Visualize and the plugin entries need exactly one selected variant; the plugins
				// are those of that variant's alignment group.
				if(variants.size() == 1){
					menu.add(visualize);
					VariantGensearch variant = variants.get(0);
					VariantGuiUtils.addVariantPluginMenu(menu, variant, null, variantsInfoPlugins.get(groups.get(0)));
				}
				menu.addSeparator();
    			menu.add(copy);
	    		menu.show(e.getComponent(), e.getX(), e.getY());
    		}
    	}
    };
    
    /**
     * Called after marking and on every title update, so both buttons follow the marked list and
     * the visible row count.
     */
    private void updateReportButton(){
    	reportVariants.setEnabled(patient != null && marked.size() > 0);
    	//update export button, since it is also dependent in the amount of visible rows
    	export.setEnabled(table.getRowCount() > 0);
    }
    
    /**
     * Used by the keyboard bindings; it marks the current selection after converting each view row
     * to its model index.
     */
    private AbstractAction createMarkAction(final MarkedType type){
    	return new AbstractAction("Mark"){
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] selected = table.getSelectedRows();
				if(selected.length > 0){
					List<Integer> indexes = new ArrayList<Integer>();
					List<VariantGensearch> variants = new ArrayList<VariantGensearch>();
					for(int index : selected){
						index = table.convertRowIndexToModel(index);
						indexes.add(index);
						variants.add(model.getVariant(index));
					}
					markVariants(variants, indexes, type);
				}
			}
		};
    }
    
	/**
	 * One entry per mark type except NotMarked, labelled with a coloured square, the type name and
	 * its key binding, with a separator after Neutral.
	 */
	private JMenu createMarkMenu(final List<VariantGensearch> variants, final List<Integer> variantIndexes){
		JMenu markMenu = new JMenu("Mark variant");
		for(final MarkedType type : MarkedType.values()){
			if(type != MarkedType.NotMarked){
				String name = "<html>" + HtmlTools.createHtmlColoredText("&#x25A0;", type.color) + " " + type.name + " <u><i>" + type.keyBinding + "</i></u></html>";
				AbstractAction markAction = new AbstractAction(name){
					@Override
					public void actionPerformed(ActionEvent arg0) {
						markVariants(variants, variantIndexes, type);
					}
				};
				markMenu.add(markAction);
			}
			if(type == MarkedType.Neutral){
				markMenu.addSeparator();
			}
		}
		return markMenu;
	}
	
	/**
	 * Returns the species shared by all alignments, or the default species when they differ or the
	 * list is empty.
	 */
	private Species getSpecies(){
		Species species = null;
		for(ReferenceAlignment alignment : alignments){
			if(species == null){
				species = alignment.getSpecies();
			}else{
				if(!species.equals(alignment.getSpecies())){
					species = null;
					break;
				}
			}
		}
		if(species == null){
			species = Species.getDefaultSpecies();
		}
		return species;
	}
	
	/**
	 * version takes the first id found that is not -1, and later ids do not change it. For ids -1,
	 * 3, 4 the result is 3. A negative result, including an empty list, falls back to the species
	 * default version.
	 */
	private int getReferenceVersion(){
		int version = -1;
		Species species = getSpecies();
		for(ReferenceAlignment alignment : alignments){
			int temp = species.getVersionId(alignment.getReferenceVersion());
			if(version == -1){
				version = temp;
			}else{
				if(version == temp){
					break;
				}
			}
		}
		if(version < 0){
			return species.getDefaultVersion();
		}else{
			return version;
		}
	}
	
	/**
	 * Adds each model index to marked only once; marking an already marked variant again only
	 * changes its type. The report button and the marked filter snapshot are then updated.
	 */
	private void markVariants(List<VariantGensearch> variants, List<Integer> variantIndexes, MarkedType type){
		for(int i = 0; i < variants.size(); i++){
			int index = variantIndexes.get(i);
			if(!marked.contains(index)){
				marked.add(index);
			}
			variants.get(i).setMarked(type);
		}
		updateReportButton();
		updateMarkedFilters();
	}
	
	/**
	 * The first mark records the current filters; a later mark made under a different filter list
	 * empties the snapshot, so the report receives no filters that do not apply to every mark.
	 */
	private void updateMarkedFilters(){
		List<VariantFilter> filters = filterPanel.getFilters();
		if(markedFilters == null){
			markedFilters = filters;
		}else{
			if(!filters.equals(markedFilters)){
				markedFilters = Collections.emptyList();
			}
		}
	}
    
    private final AbstractAction copy = new AbstractAction("Copy", Icons.getCopyIcon()) {
    	@Override
    	public void actionPerformed(ActionEvent arg0) {
    		copyTool.actionPerformed(new ActionEvent(this, 0, "Copy"));
    	}
    };
    
    /**
     * A gene counts as on the region of interest when it has at least one default transcript
     * there.
     */
    private boolean isGeneOnRoI(Gene gene){
    	return controller.getRegionsOfInterest().getDefaultTranscript(gene).size() > 0;
    }
    
    /**
     * Opens the alignment viewer at the selected variant. A gene name is passed only when one gene
     * covering the position can be chosen.
     */
    private final AbstractAction visualize = new AbstractAction("Visualize", Icons.getViewerIcon16()) {
    	@Override
    	public void actionPerformed(ActionEvent arg0) {
    		int index = table.getSelectedRow();
    		if(index >= 0){
    			int modelIndex = table.convertRowIndexToModel(index);
    			VariantGensearch variant = model.getVariant(modelIndex);
    			ReferenceAlignment alignment = alignments.get(model.getVariantsGroup(modelIndex));
    			String geneName = "";
    			Gene gene = null;
    			for(int i = 0; i < variant.getGenesCount(); i++){
    				Gene temp = variant.getGene(i);
    				if(temp.getStart() <= variant.getPosition() && temp.getStop() >= variant.getPosition()){
    					// With two covering genes, the one on the region of interest wins; if both
    					// or neither are on it, no gene name is used. For example, genes A (on
    					// RoI) and B (off RoI) both covering the position give A.
    					if(gene != null){
    						//select the gene that is part of a transcript that is in the RoI
    						//if both genes are on the RoI or both are outside, cancel the selection
    						if(!isGeneOnRoI(gene) && isGeneOnRoI(temp)){
    							gene = temp;
    						}else if(isGeneOnRoI(gene) && !isGeneOnRoI(temp)){
    							//keep the current gene
    						}else{//both inside or both outside
    							gene = null;
    							break;
    						}
    					}else{
    						gene = temp;
    					}
    				}
    			}
    			if(gene != null){
    				geneName = gene.getName();
    			}
    			controller.visualizeAlignment(alignment, variant.getPosition(), geneName, "");
    		}
    	}
    };
    private IconButton hideButton;
    
    /**
     * Builds one variant info manager and one external plugin list per alignment, and checks each
     * plugin's availability up front.
     */
    public AlignmentVariantsList(JFrame root, FrameWorkController controller, List<ReferenceAlignment> alignments) {
        this.alignments = alignments;
        this.controller = controller;
        managers = new VariantInfoManager[alignments.size()];
        Chromosome[] chromosomes = getChromosomes();
        for(int i = 0; i < alignments.size(); i++){
        	managers[i] = new VariantInfoManager(chromosomes[i]);
        	List<AbstractVariantsPlugin> plugins = PluginFactory.createExternalVariantInfoPlugins(managers[i], alignments.get(i).getReferenceChromosome());
        	for(AbstractVariantsPlugin plugin : plugins){
        		plugin.checkAvailability();
        	}
        	variantsInfoPlugins.add(plugins);
        }
        //determine, if possible, the patient
        for(ReferenceAlignment alignment : alignments){
            if(this.alignment != null){
                this.alignment = null;
                break;
            }
            this.alignment = alignment;
        }
        // Patients are compared by identity; two distinct Patient objects, even for the same
        // person, leave patient null.
        if(this.alignment == null){
            for(ReferenceAlignment alignment : alignments){
                Patient temp = alignment.getRead().getPatient();
                if(patient == null){
                    patient = temp;
                }else{
                    if(patient != temp){
                        patient = null;
                        break;
                    }
                }
            }
        }else{
            patient = this.alignment.getRead().getPatient();
        }
    }

    /**
     * Builds the content on the event thread; content() itself starts the background loading.
     */
    @Override
    public void showDialog(){
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
                setSize(new Dimension(1100, 600));
                setContentPane(content());
            }
        });
    }
    
    /**
     * Returns false to keep the dialog open when the user answers No to the unsaved-marks
     * question; any other answer, including closing the question dialog, continues. The checker
     * threads are then interrupted and the large structures dropped.
     */
    @Override
    protected boolean die() {
    	if(!areVariantsSavedHeuristic()){
    		int answer = JOptionPane.showConfirmDialog(me,
    				"<html>There are unsaved marked variants, are you sure you want to close?<br>You can save them by using the report button.</html>",
    				"Close confirmation", JOptionPane.YES_NO_OPTION);
    		if(answer == JOptionPane.NO_OPTION){
    			return false;
    		}
    	}
    	if(typeCheckerThread != null){
    		typeCheckerThread.interrupt();
    	}
    	if(onlineSlowCheckerThread != null){
    		onlineSlowCheckerThread.interrupt();
    	}
    	if(onlineCheckerThread != null){
    		onlineCheckerThread.interrupt();
    	}
    	//trigger GC collection
    	variants = null;
    	model = null;
    	genes = null;
    	genome = null;
    	table = null;
        return true;
    }

    /**
     * Assigns the affected genes to all variants
     */
    private void updateVariantGenes(Genes genes, Variants variants){
        if(genes.getAll().size() != 0){
            for(int i = 0; i < variants.getCount(); i++){
                VariantGensearch variant = variants.getAll().get(i);
                VariantTools.setAffectedGenesForVariant(variant, genes, controller.getRegionsOfInterest());
            }
        }else{
            Utils.warning("No genes for " + genes.getChromosome());
        }
    }

    /**
     * Sets the relevant-phenotype flag on variants with a gene affected by any of the phenotypes.
     * Results are cached per gene for this call only. With no phenotypes, nothing is changed.
     */
    private void checkVariantsForPhenotypes(Variants variants, PhenotypeID[] phenotypes){
        Map<Gene, Boolean> cache = new HashMap<Gene, Boolean>();
        if(phenotypes.length > 0){
            for(int i = 0; i < variants.getCount(); i++){
                VariantGensearch variant = variants.getAll().get(i);
                //variants already known to be relevant need no further check
                if(!variant.hasRelevantPhenotype()){
                    for(Gene gene : variant.getGenes()){
                        // Once a gene sets the flag, the remaining genes of that variant are
                        // skipped, so the flag ends true if any gene matches. For genes G1 (no
                        // match) and G2 (match) the flag becomes false, then true.
                        if(!variant.hasRelevantPhenotype()){
                            boolean found = false;
                            if(!cache.containsKey(gene)){
                                for(int loop = 0; loop < phenotypes.length; loop++){
                                    if(gene.isAffected(phenotypes[loop])){
                                        found = true;
                                        break;
                                    }
                                }
                                cache.put(gene, found);
                            }else{
                                found = cache.get(gene);
                            }
                            variant.setHasRelevantPhenotype(found);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates one gene source per distinct chromosome and loads their details in parallel on at
     * most three threads, or fewer when fewer processors are available. The calling thread blocks
     * until every load has released the semaphore once, then returns the per-alignment array.
     */
    private Genes[] getGenes(){
        HashMap<Chromosome, Genes> genesCache = new HashMap<Chromosome, Genes>();
        HashMap<Chromosome, Boolean> loadAllDetails = new HashMap<Chromosome, Boolean>();
        Genes[] genes = new Genes[alignments.size()];
        progressLoading.setIndeterminate(false);
        for(int i = 0; i < alignments.size(); i++){
            ReferenceAlignment alignment = alignments.get(i);
            if(!genesCache.containsKey(alignment.getReferenceChromosome())){
                Genes temp = GenesFactory.createGeneSource(alignment.getReferenceChromosome());
                Chromosome chromosome = alignment.getReferenceChromosome();
                genesCache.put(chromosome, temp);
                // The first alignment seen for a chromosome decides this flag: it is true when
                // that alignment has no reference gene. The loader receives the negated value.
                loadAllDetails.put(chromosome, alignment.getReferenceGene().isEmpty());
            }
            genes[i] = genesCache.get(alignment.getReferenceChromosome());
        }
        final ExecutorService executor = Executors.newFixedThreadPool(Math.min(3, Runtime.getRuntime().availableProcessors()), new ThreadFactory(){
            public Thread newThread(Runnable r) {
                return new Thread(r, "Gene details loader");
            }
            });
        final AtomicInteger index = new AtomicInteger(0);
        final Semaphore synchronizer = new Semaphore(0);
        int loadingChromosomes = 0;
        for(final Chromosome chromosome : genesCache.keySet()){
        	loadingChromosomes++;
            final boolean loadDetails = loadAllDetails.get(chromosome);
            final Genes temp = genesCache.get(chromosome);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    temp.loadAllGeneDetails(!loadDetails);
                    synchronizer.release();
                    final int realIndex = index.incrementAndGet();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is completed chromosomes over distinct chromosomes; 2 of 4
                            // gives 50.
                            progressLoading.setValue((int)(((double)realIndex / (double)genesCache.values().size()) * 100));
                        }
                    });
                }
            });
        }
        // One acquire per submitted chromosome, matching the one release each task makes after
        // loading.
        for(int i = 0; i < loadingChromosomes; i++){
        	try {
				synchronizer.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        executor.shutdown();
        return genes;
    }
    
    /**
     * Every chromosome is built for the Human species from the alignment's chromosome name and
     * reference version, whatever species the alignment reports.
     */
    private Chromosome[] getChromosomes(){
    	Chromosome[] chromosome = new Chromosome[alignments.size()];
    	Human human = new Human();
    	for(int i = 0; i < alignments.size(); i++){
    		ReferenceAlignment alignment = alignments.get(i);
    		chromosome[i] = new Chromosome(human, human.getChromosomeId(alignment.getReferenceChromosomeName()), human.getVersionId(alignment.getReferenceVersion()));
    	}
    	return chromosome;
    }
    
    //can be null if the chromosomes differ!
    private Chromosome getUnifiedChromosome(){
    	Chromosome[] chromosomes = getChromosomes();
    	if(chromosomes.length == 0){
    		return null;
    	}
    	Chromosome temp = chromosomes[0];
    	for(Chromosome chr : chromosomes){
    		if(!chr.equals(temp)){
    			temp = null;
    			break;
    		}
    	}
    	return temp;
    }
    
    /**
     * The reference is read with the alignment's offset and restricted to its chromosome and
     * reference gene.
     */
    private FastaRandomAccess getReference(ReferenceAlignment alignment) throws IOException{
    	FastaRandomAccess fasta = new FastaRandomAccess(alignment.getReferenceOffset());
		fasta.setup(alignment.getReference(), alignment.getReferenceChromosomeName(), alignment.getReferenceGene());
		return fasta;
    }
    
    /**
     * Returns an array parallel to alignments with null entries for an empty path, a missing file
     * or a failed load. Paths that do not exist are gathered into a single error message,
     * pluralised when more than one is missing.
     */
    private Reference[] getReferences(){
    	Reference[] references = new Reference[alignments.size()];
    	Set<String> missingReferences = new HashSet<String>();
    	for(int i = 0; i < alignments.size(); i++){
    		FastaRandomAccess fasta = null;
    		if(!alignments.get(i).getReference().isEmpty() && new File(alignments.get(i).getReference()).exists()){
	    		try {
					fasta = getReference(alignments.get(i));
				} catch (IOException e) {
					Utils.logException(e);
				}
    		}else if(!alignments.get(i).getReference().isEmpty()){
    			missingReferences.add(alignments.get(i).getReference());
    		}
    		references[i] = fasta;
    	}
    	if(missingReferences.size() > 0){
    		String error = "Could not find all references: \n";
    		for(String reference : missingReferences){
    			error += reference + "\n";
    		}
    		JOptionPane.showMessageDialog(this, error, "Missing reference" + (missingReferences.size() > 1 ? "s" : ""), JOptionPane.ERROR_MESSAGE);
    	}
    	return references;
    }

    /**
     * Without a single patient no phenotypes are used, so prioritizing and phenotype checks see an
     * empty array.
     */
    private PhenotypeID[] getPhenotypes(){
        if(patient == null){
            return new PhenotypeID[0];
        }else{
            return PhenotypeIDFactory.getIds(patient.getPhenotype());
        }
    }
    
    /**
     * Reads each alignment's variant file, limits it to the reference region when an offset is
     * set, assigns affected genes and phenotype relevance, and returns one Variants per alignment.
     * genes must already be loaded, because genes[i] is used for the matching alignment.
     */
    private Variants[] getVariants() throws IOException{
    	long start = System.currentTimeMillis();
    	Variants[] variants = new Variants[alignments.size()];
    	PhenotypeID[] phenotypes = getPhenotypes();
    	for(int i = 0; i < alignments.size(); i++){
    		ReferenceAlignment alignment = alignments.get(i);
			Variants reader = null;
			try {
				reader = Variants.createFromFile(alignment.getVariants(), alignment.getReferenceChromosome(), alignment.getReferenceOffset());
			} catch (UnsupportedDataTypeException e) {
				JOptionPane.showMessageDialog(null, e.getMessage(), "Loading error", JOptionPane.ERROR_MESSAGE);
			}
			if(reader == null){
				reader = new VariantsFake();
			}
			// With an offset, only variants between the offset and the offset plus the reference
			// length are kept; for offset 10000 and a 5000-base reference that is 10000 to 15000.
			if(alignment.getReferenceOffset() != 0){
				FastaSequential fasta = new FastaSequential(alignment.getReference(), alignment.getReferenceChromosomeName(), alignment.getReferenceGene());
				reader.setRegionFilter(alignment.getReferenceOffset(), alignment.getReferenceOffset() + fasta.getLength());
				fasta.close();
			}
			reader.load();
			// The alignment's stored variant count is corrected to the number actually loaded.
			if(alignment.getVariantsCount() != reader.getAll().size()){
				alignment.setVariantsCount(reader.getAll().size());
			}
			updateVariantGenes(genes[i], reader);
			checkVariantsForPhenotypes(reader, phenotypes);
			variants[i] = reader;
    	}
    	System.out.println("Loaded all variants in " + (System.currentTimeMillis() - start)  + " ms");
    	return variants;
    }
    
    /**
     * Marks variants that are already stored as known for the patient and flags them as locally
     * known. It needs the model, so it runs at the end of setupGUI.
     */
    private void preMarkKnownVariants(Variants variants, KnownVariants known){
    	//check known variants for auto marking
		if(patient == null){
			return;
		}
		PatientStored patientKnown = known.getPatient(controller.getProject().getProjectLocation(), patient.getPatientIdInternal());
		if(patientKnown != null){
			List<VariantStored> knownVariants = known.getVariants(controller.getProject().getProjectLocation(), patient.getPatientIdInternal());
			for(VariantStored variant : knownVariants){
				// Each stored variant is looked up only at its own position and matched by HGVS
				// substring, as in the close check.
				List<VariantGensearch> temp = variants.getRegion(variant.getPosition(), variant.getPosition());
				for(VariantGensearch var : temp){
					if(variant.getGenomicHGVS().contains(HGVSDNA.getSimpleVariantName(var))){
						var.setLocalyKnown(true);
						int modelIndex = model.getVariantIndex(var);
						// Variants not in the model, or already marked, keep their state; the
						// snapshot is emptied because these marks come from storage rather than
						// from the current filters.
						if(modelIndex != -1 && !marked.contains(modelIndex)){
							markVariants(Arrays.asList(var), Arrays.asList(modelIndex), variant.getType());
							markedFilters = Collections.emptyList();
						}
						updateReportButton();
					}
				}
			}
		}
    }
    
    /**
     * Shows a loading placeholder and starts the loader thread. The order matters: genes before
     * variants, since getVariants uses genes, and the GUI is built on the event thread only after
     * both have finished.
     */
    protected JPanel content() {
        content.add(Box.createVerticalGlue());
        content.add(new JLabel("Download genes, loading variants"));
        progressLoading.setIndeterminate(true);
        content.add(progressLoading);
        content.add(Box.createVerticalGlue());
        new Thread(new Runnable() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions from making the dialog visible are ignored, so loading
                            // goes on regardless.
                            setVisible(true);
                        } catch (Exception e) {
                            
                        }
                    }
                });
                genes = getGenes();
                boolean errorGenesLoading = false;
                // A single error message is shown when any alignment got no genes.
                for(Genes genesInfo : genes){
                    if(genesInfo.getAll().size() == 0){
                        errorGenesLoading = true;
                    }
                }
                if(errorGenesLoading){
                     JOptionPane.showMessageDialog(me, "Could not load genes information, please check your logfile", "Genes loading error", JOptionPane.ERROR_MESSAGE);
                }
                try {
					variants = getVariants();
				} catch (IOException e) {
					Utils.logException(e);
				}
				// Saving stays enabled when variants failed to load or the project is not
				// writable; only a writable project with a non-updateable source disables it.
				boolean updateable = true;
				if(variants != null && controller.getProject().isWritable()){
					for(Variants variantSource : variants){
						if(!variantSource.isUpdateable()){
							updateable = false;
						}
					}
				}
				saveAnnotations.setEnabled(updateable);
                // The genome is built from the per-alignment array, so a shared gene source can
                // appear in it more than once.
                genome = new GenesGenome(Species.UNKNOWN, Arrays.asList(genes));
                try {
					Interactome interactome = InteractomeFactory.createInteractome(controller.getProject().getInteractomeType(), controller.getProject().getInteractome());
					interactome.annotateGenes(genome);
				} catch (IOException e) {
					Utils.logException(e);
				}
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setupGUI();
                    }
                });
            }
        }, "Gene list loader").start();
        return content;
    }

    private void filterHideAction() {
        filterPanel.setVisible(!filterPanel.isVisible());
        if (filterPanel.isVisible()) {
            hideButton.setIcon(Icons.getDoubleDownIcon());
        } else {
            hideButton.setIcon(Icons.getDoubleUpIcon());
        }
    }
    
    /**
     * Lists every mark type except NotMarked with its colour, name and key binding, one per line.
     */
    public static String getKnownTooltip(){
    	String tooltip = "<html>";
		for(MarkedType type : MarkedType.values()){
			if(type != MarkedType.NotMarked){
				tooltip += HtmlTools.createHtmlColoredText("&#x25A0;", type.color) + " " + type.name + " <u><i>" + type.keyBinding + "</i></u><br>";
			}
		}
		tooltip += "</html>";
		return tooltip;
    }
    
    /**
     * Replaces the placeholder with the real interface on the event thread. The model must exist
     * before the table, the type checker before dataUpdated starts it, and the model before
     * preMarkKnownVariants looks up indexes.
     */
    private void setupGUI() {
    	content.removeAll();
    	JMenuBar menuBar = new JMenuBar();
    	JMenu file = new JMenu("File");
    	// The report entry needs a single patient.
    	if(patient != null){ //only in patient scope
    		file.add(reportVariants);
    		file.addSeparator();
    	}
    	file.add(export);
    	menuBar.add(file);
    	JMenu annotations = new JMenu("Annotations");
    	JMenuItem onlineCheckMenuItem = new JMenuItem(onlineCheck);
    	onlineCheckMenuItem.setToolTipText("Checks the variants on ensembl");
    	annotations.add(onlineCheckMenuItem);
    	annotations.add(annotate);
    	annotations.addSeparator();
		annotations.add(saveAnnotations);
		menuBar.add(annotations);
    	JMenu tools = new JMenu("Tools");
    	tools.add(statistics);
    	tools.add(affectedGenes);
    	tools.add(artExport);
    	tools.add(prioritizes);
    	menuBar.add(tools);
    	setJMenuBar(menuBar);
    	JButton exportButton = new JButton(reportVariants);
    	JLabel legendLabel = SwingTools.boldenJLabel("Legend");
    	legendLabel.setToolTipText(getKnownTooltip());
		content.add(SwingTools.createLine(legendLabel, Box.createHorizontalGlue(), new JButton(onlineCheck)));
        content.add(progressOnline);
        progressOnline.setVisible(false);
        content.add(progressType);
        progressType.setToolTipText("Dowloading variant type information");
        progressType.setVisible(true);
        content.add(progressVCF);
        progressVCF.setToolTipText("Annotating using VCF file");
        progressVCF.setVisible(false);
        // variants may be null here if loading failed.
        model = new AlignmentVariantsModel(variants, controller.getKnownVariants());
        table = new JTable(model);
        copyTool = new JTableExcelCopyTool(table);
        sorter = new TableRowSorter<TableModel>(model);
        //consequences
        sorter.setComparator(AlignmentVariantsModel.TYPE_INDEX, new Comparator<Consequence>() {
            @Override
            public int compare(Consequence o1, Consequence o2) {
                return o1.getType().type - o2.getType().type;
            }
        });
        //synonymous at bottom
        sorter.setComparator(AlignmentVariantsModel.KNOWN_INDEX, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // "No" is turned into "!", which sorts before letters and digits, so in ascending
                // order "No" rows come first; "No" against "Yes" compares "!" with "Yes" and puts
                // "No" before "Yes".
                if(o1.equals("No")){
                    o1 = "!";
                }
                if(o2.equals("No")){
                    o2 = "!";
                }
                return o1.compareTo(o2);
            }
        });
        
        //signs by size
        sorter.setComparator(AlignmentVariantsModel.NAME_INDEX, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Names without ">" are treated as indels and sort after substitutions. Two indels
                // with the same first character and different lengths sort by length, so "delA"
                // comes before "delAT"; everything else compares as text.
                boolean firstIndel = !o1.contains(">");
                boolean secondIndel = !o2.contains(">");
                if(firstIndel && secondIndel){
                    if(o1.length() > 0 && o2.length() > 0 && o1.charAt(0) == o2.charAt(0) && o1.length() != o2.length()){
                        return o1.length() - o2.length();
                    }
                    return o1.compareTo(o2);
                }else if(firstIndel){
                    return 1;
                }else if(secondIndel){
                    return -1;
                }else{
                    return o1.compareTo(o2);
                }
            }
        });
        table.setRowSorter(sorter);
        table.addMouseListener(new TableMouseListener(null, popup));
        // One renderer draws every column type the model uses.
        VariantCellRenderer renderer = new VariantCellRenderer(model, controller.getKnownVariants(), controller.getRegionsOfInterest());
        table.setDefaultRenderer(Double.class, renderer);
        table.setDefaultRenderer(Float.class, renderer);
        table.setDefaultRenderer(Integer.class, renderer);
        table.setDefaultRenderer(String.class, renderer);
        table.setDefaultRenderer(Chromosome.class, renderer);
        table.setShowGrid(true);
        TableColumnModel cm = table.getColumnModel();
        TableTooltip tooltips = new TableTooltip();
        for (int i = 0; i < model.getColumnNames().length; i++) {
            cm.getColumn(i).setHeaderValue(model.getColumnNames()[i]);
            // Preferred widths are the model's sizes times 1000, so only their ratios matter.
            cm.getColumn(i).setPreferredWidth(model.getPreferedSizes()[i] * 1000);
            tooltips.setToolTip(cm.getColumn(i), model.getToolTips()[i]);
            // The score column is taken out of the view until Prioritize adds it back.
            if(i == AlignmentVariantsModel.WOLF_SCORE){
                scoreColumn = cm.getColumn(i);
                table.removeColumn(scoreColumn);
            }
        }
        table.getTableHeader().addMouseMotionListener(tooltips);
        // Every mark type, NotMarked included, is bound to the key of its binding's first
        // character and to the matching numpad key, both running createMarkAction on the current
        // selection.
        for(int i = 0; i < MarkedType.values().length; i++){
        	MarkedType type = MarkedType.values()[i];
        	KeyStroke mark = KeyStroke.getKeyStroke(("" + type.keyBinding).charAt(0), 0);
        	// An integer binding of 3 maps to VK_NUMPAD3. Both keys trigger the same mark action.
        	KeyStroke markNB = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0 + type.keyBinding, 0);
        	table.getInputMap().put(mark, "mark_" + type.name);
        	table.getInputMap().put(markNB, "mark_" + type.name);
        	table.getActionMap().put("mark_" + type.name, createMarkAction(type));
        }
        JScrollPane scroll = new JScrollPane(table);
        content.add(scroll);
        // A null chromosome is passed when alignments differ.
        filterPanel = new VariantFilterPanel(this, controller.getProject(), controller.getKnownVariants(), getUnifiedChromosome(), controller.getRegionsOfInterest() , VisualVariantFilter.FilterEnvironment.FrameworkList);
        filterPanel.loadFilters();
        filterPanel.setBorder(new TitledBorder(""));
        hideButton = new IconButton(new AbstractAction("", Icons.getDoubleDownIcon()) {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                filterHideAction();
            }
        }, "Hide/Show filter panel");
        filterLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        JPanel filterHeaderLine = SwingTools.createLine(filterLabel, Box.createHorizontalGlue(), hideButton, Box.createHorizontalStrut(10));
        filterHeaderLine.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        content.add(filterHeaderLine);
        content.add(filterPanel);
        content.add(SwingTools.createRightAlignedLine(exportButton, new JButton(new AbstractAction("Close", Icons.getCloseIcon()) {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Sends a window-closing event, so this button takes the same path as closing the
                // window from its frame.
                dispatchEvent(new WindowEvent(me, WindowEvent.WINDOW_CLOSING));
            }
        })));
        // Created before dataUpdated, which starts the type checker on it.
        typeChecker = new VariantTypeChecker(model, table, genes, getReferences(), this, controller.getRegionsOfInterest());
        updateTitle();
        startOnlineCheckerFast();
        updateReportButton();
        startLocalChecker();
        //fire an update in the table
        dataUpdated(filterPanel);
        if(variants != null){
        	for(Variants variantsTemp : variants){
        		preMarkKnownVariants(variantsTemp, controller.getKnownVariants());
        	}
        }
    }

    /**
     * Only runs while visible. With 120 variants in the model and 100 shown, the count part reads
     * "100 (20 filtered) ", followed by the patient name when there is one.
     */
    private void updateTitle() {
        if(isVisible()){
            String patients = "";
            if(patient != null){
                patients = ", " + patient.getName();
            }
            int total = model.getRowCount();
            int shown = table.getRowCount();
            int filtered = total - shown;
            String number = NumberFormat.getInstance().format(shown) + " ";
            if(filtered > 0){
                number += "(" + NumberFormat.getInstance().format(filtered) + " filtered) ";
            }
            setTitle(getTitleName() + " " + number + patients);
            updateReportButton();
        }
    }
    
    /**
     * Every filter change restarts the check on the same checker, after interrupting the previous
     * thread.
     */
    private void startTypeChecker(){
    	if(typeCheckerThread != null){
    		typeCheckerThread.interrupt();
    		typeCheckerThread = null;
    	}
    	progressType.setVisible(true);
		typeCheckerThread = new Thread(typeChecker, "Variant type checker");
		typeCheckerThread.start();	
    }
    
    /**
     * Started once per dialog; it reports progress through this dialog as a ProgressListener.
     */
    private void startOnlineCheckerFast(){
        VariantOnlineChecker onlineChecker = new VariantOnlineChecker(model, managers, table, false, this);
        onlineCheckerThread = new Thread(onlineChecker, "Fast variant online info checker");
        onlineCheckerThread.start();
    }
    
    /**
     * Synchronized, and join waits for the old slow checker to stop, so two slow checkers never
     * run at once; the caller blocks until the old thread ends.
     */
    private synchronized void startOnlineCheckerSlow(boolean reset){
    	//starting a new slow checker always terminates the old one
    	if(onlineSlowCheckerThread != null){
    		onlineSlowCheckerThread.interrupt();
    		try {
				onlineSlowCheckerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		onlineSlowCheckerThread = null;
    	}
    	VariantOnlineChecker onlineChecker = new VariantOnlineChecker(model, managers, table, true, this);
    	onlineChecker.setResetAnnotation(reset);
        onlineSlowCheckerThread = new Thread(onlineChecker, "Slow variant online info checker");
        onlineSlowCheckerThread.start();
    }

    /**
     * Checks the model against stored known variants on its own thread without progress reporting.
     */
    private synchronized void startLocalChecker(){
    	VariantLocalChecker local = new VariantLocalChecker(model, controller.getKnownVariants());
    	new Thread(local, "Locally known variant checker").start();
    }
    
    @Override
    public void dataUpdated(VariantFilterPanel source) {
        String filtersName = "Filters";
        int filterCount = source.getVisualFilters().size() - 1;//one filter is by default always present
        if(filterCount == 1){
            filtersName = "1 filter";
        }else if(filterCount > 1){
            filtersName = filterCount + " filters";
        }
        filterLabel.setText(filtersName);
        if(source.getVisualFilters().size() <= 1){
            sorter.setRowFilter(null);
        }else{
            // Works on a copy so the sort below leaves the panel's list untouched; filters are
            // sorted by ascending type importance.
            filter.filters = new ArrayList<VisualVariantFilter>(filterPanel.getVisualFilters());
            //sort by filter type importance
            Collections.sort(filter.filters, new Comparator<VisualVariantFilter>() {
                @Override
                public int compare(VisualVariantFilter o1, VisualVariantFilter o2) {
                    return o1.getFilter().getType().getImportance() - o2.getFilter().getType().getImportance();
                }
            });
            sorter.setRowFilter(filter);
        }
        updateTitle();
        startTypeChecker();
    }

	@Override
	public void jobFinished(Object source) {
		if(source instanceof FileAnnotater){
			progressVCF.setVisible(false);
		}else{
			progressOnline.setVisible(false);
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
		    		updateTitle();
				}
			});
		}
	}

	@Override
	public void jobFailed(Object source, String error) {
		if(source instanceof FileAnnotater){
			progressVCF.setVisible(false);
		}else{
			progressOnline.setVisible(false);
		}
	}

	@Override
	public void progressChanged(Object source, int progress) {
		if(source instanceof FileAnnotater){
			progressVCF.setValue(progress);
		}else{
			progressOnline.setValue(progress);
		}
	}
	
    /**
     * Also shows the bar again, since typeProgressFinished hides it.
     */
    public void typeProgressChanged(int progress) {
    	progressType.setValue(progress);
    	progressType.setVisible(true);
	}

    /**
     * Hides the type progress bar and refreshes the title and buttons.
     */
    public void typeProgressFinished(){
    	progressType.setVisible(false);
    	updateTitle();
    }
}
