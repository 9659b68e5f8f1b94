package genetics.apps.visualization.viewer.gui.tools.reporting;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.alignments.Sequence;
import genetics.lib.data.alignments.meta.AlignmentMetaData;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.variants.AlignmentStored;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.dialog.ProgressDialog;
import genetics.lib.gui.report.HTMLReportTools;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.plugins.variants.alamut.AlamutSearchPlugin;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Pair;
import genetics.lib.tools.coverage.TranscriptCoverage;
import genetics.lib.tools.report.Reporter;
import genetics.lib.tools.report.csv.ReportCSV;
import genetics.lib.tools.report.gensearch.ReportVariantFile;
import genetics.lib.tools.report.html.HtmlVariantReport;
import genetics.lib.tools.report.html.ReportPatient;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.HGVSProtein;
import genetics.lib.tools.variants.VariantFilter;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Dialog to export variants and create reports
 */
public class VariantReport extends AbstractDialog implements TableModelListener{

	/**
	 * Reference to this dialog
	 */
	private final VariantReport me = this;
	
	/**
	 * Variants used in this model
	 */
	private List<VariantStored> var;

	/**
	 * Comment for this set of variants
	 */
	private JTextArea comment;

	/**
	 * Table containing the variants
	 */
	private JTable table;

	/**
	 * Controller used to jump to variants and retrieve the reference
	 */
	private ViewerController controller;

	/**
	 * Folder chosen to open/save filtes from
	 */
	private File defaultFolder=null;

	/**
	 * Metadata for this set of variants
	 */
	private AlignmentMetaData meta;
	
	/**
	 * Model for the variant table
	 */
	private VariantSavingModel model;

	/**
	 * Description of the phenotype giving rise to these variants
	 */
	private JTextField phenotype;

	/**
	 * Main dialog panel
	 */
	private JPanel content;

	/**
	 * Button to send the variants to CafeVariome
	 */
	private JButton variomeButton;

	/**
	 * Interface to the Alamut software
	 */
	private AlamutSearchPlugin alamutPlugin;

	/**
	 * Database of known variants
	 */
	private KnownVariants knownVariants;

	/**
	 * Include low coverage data for exons when creating the html report
	 */
	private JCheckBox includeCoverage;
	
	/**
	 * Include UTR regions in the coverage report
	 */
	private JCheckBox coverageUtr;

	/**
	 * Only create coverage data for low coverage exons
	 */
	private JCheckBox onlyLowCoverage;

	/**
	 * Margin before and after exons
	 */
	private JSpinner margin;

	/**
	 * Required coverage for exons to be considered low coverage
	 */
	private JSpinner minCoverage;

	/**
	 * Mapped gene
	 */
	private Gene selectedGene;

	/**
	 * List of alignments for this project (if available)
	 */
	private List<Pair<Chromosome, String>> alignments;

	/**
	 * Aligned sequence used to calculate the coverage
	 */
	private Sequence alignedSequence;

	/**
	 * Region of Interest for the opened project
	 */
	private RegionsOfInterest roi;

	/**
	 * Reference for each chromosome, used in closed project mode
	 */
	private Map<Chromosome, Reference> references;

	/**
	 * Filters used to filter the variants
	 */
	private List<VariantFilter> markedFilters;
	
	/**
	 * Save the variants to the database
	 */
	private void saveVariantsLocally() {
		Map<String, AlignmentStored> alignmentTemp = new HashMap<>();
		Map<String, List<VariantStored>> variantsTemp = new HashMap<>();
		if (meta.getAlignmentId() == null) {
			for (Pair<Chromosome, String> pair : alignments) {
				AlignmentStored aln = new AlignmentStored();
				aln.setAlignmentId(pair.b);
				Chromosome chr = pair.a;
				aln.setChromosome(chr.getName());
				aln.setSpecies(chr.getSpecies().getName());
				aln.setVersion(chr.getSpecies().getVersionName(chr.getVersion()));
				alignmentTemp.put(pair.b, aln);

			}
		} else {
			AlignmentStored aln = new AlignmentStored();
			aln.setAlignmentId(meta.getAlignmentId());
			aln.setChromosome(meta.getChromosomeName());
			aln.setSpecies(meta.getSpeciesName());
			aln.setVersion(meta.getReferenceVersion());
			alignmentTemp.put(meta.getAlignmentId(), aln);
		}

		String internalId = meta.getInteralId();
		for (int i = 0; i < model.getRowCount(); i++) {
			VariantStored variant = model.getEntry(i);
			// The dialog's current comment and phenotype overwrite those of every row before
			// saving.
			variant.setComment(comment.getText());
			variant.setDisease(phenotype.getText());
			String alnId = null;
			if (meta.getAlignmentId()!=null) {
				alnId = meta.getAlignmentId();
			}else{
				// In closed project mode the variant in row i is filed under the alignment id of
				// entry i of alignments, so that list needs at least as many entries as the model
				// has rows.
				alnId = alignments.get(i).b;
			}
			// One list per alignment id, created on first use.
			List<VariantStored> variants = variantsTemp.get(alnId);
			if (variants == null) {
				variants = new ArrayList<>();
			}
			variants.add(variant);
			variantsTemp.put(alnId, variants);

		}
		long start = System.currentTimeMillis();
		Map<AlignmentStored, List<VariantStored>> variantsMap = new HashMap<>();
		// Every known alignment is put in the map, so an alignment that received no rows is stored
		// with a null variant list.
		for (String key : alignmentTemp.keySet()) {
			AlignmentStored aln = alignmentTemp.get(key);
			List<VariantStored> variants = variantsTemp.get(key);
			variantsMap.put(aln, variants);
		}
		if (knownVariants.addVariants(meta.getProjectFile(),internalId,variantsMap)) {
			JOptionPane.showMessageDialog(content, "The variants have been saved locally", "Variants saved", JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(content, "Could not save variants locally, please check your logfile", "Variants saving failed",
					JOptionPane.ERROR_MESSAGE);
		}

		System.out.println("Saved variants in " + (System.currentTimeMillis() - start));
	}

	/**
	 * Save variants locally
	 */
	@SuppressWarnings("serial")
	private final AbstractAction save=new AbstractAction("Save locally",Icons.getFrameworkSmall()){

		@Override
		public void actionPerformed(ActionEvent event){
			// Saving runs on its own thread so the indeterminate progress dialog can be shown
			// meanwhile; cancel is disabled because saving has no way to stop.
			new Thread(new Runnable(){
				public void run() {
					ProgressDialog pm=new ProgressDialog(dialog,"Save variants",DialogType.Framework);
					pm.setCancelEnabled(false);
					pm.setIndeterminate(true);
					pm.showDialog();
					saveVariantsLocally();
					pm.hideDialog();
				}
			}, "Local variants saving").start();
		}
	};
	
	/**
	 * Submit the variants to cafe variome
	 */
	@SuppressWarnings("serial")
	private final AbstractAction submitVariome=new AbstractAction("Send to CafeVariome",Icons.getCafeVariome()){

		@Override
		public void actionPerformed(ActionEvent event) {
			JOptionPane.showMessageDialog(content,"This feature is currently disabled.","Cafe variome",JOptionPane.INFORMATION_MESSAGE);
		}
	};

	/**
	 * Create a new report
	 * @param reporter
	 */
	private void createReport(Reporter reporter) {
		reporter.setDesease(phenotype.getText());
		reporter.setComment(comment.getText());
		reporter.setAuthorEmail(meta.getSubmitterEmail());
		reporter.setAuthorName(meta.getSubmitterName());
		reporter.setSubjectId(meta.getSubjectId());
		reporter.setSubjectName(meta.getSubjectName());
		reporter.setSubjectInternalName(meta.getSubjectInternalName());
		reporter.setSubjectGender(meta.getSubjectGender());
		reporter.setReferenceVersion(meta.getReferenceVersion());
		reporter.setProjectName(meta.getProjectName());
		reporter.setAuthorInstitute(meta.getSubmitterInstitute());
		reporter.setVariantScannerOptions(meta.getVariantScannerOptions());
		reporter.setValidationState(meta.getValidation());
		// submit must come last, after every header field has been set.
		reporter.submit();
	}

	/**
	 * Export the data into a new report
	 */
	@SuppressWarnings("serial")
	private final AbstractAction export=new AbstractAction("Export data",Icons.getExportIcon()){

		@Override
		public void actionPerformed(ActionEvent event){
			 JFileChooser fc = new JFileChooser();
			 ArrayList<String> endings=new ArrayList<>();
			 endings.add(".csv");
			 endings.add(".vcf");
			 endings.add(".var");
			 EndingFileFilter filter=new EndingFileFilter(endings);
			 fc.setFileFilter(filter); 
			 int returnVal = fc.showSaveDialog(me.dialog);
			 Reporter reporter=null;
			 File file=null;
			 if (returnVal == JFileChooser.APPROVE_OPTION) {
				 file = fc.getSelectedFile();
				 String name=file.getName().toLowerCase();
				 // A name without a known ending gets ".csv" appended; ".txt" is accepted although
				 // the filter does not list it.
				 if(!name.endsWith(".csv") && !name.endsWith(".txt") && !name.endsWith(".var") && !name.endsWith(".vcf")){
					file=new File(file.getAbsolutePath()+".csv");
				 }
				 if(!SwingTools.approveOverride(content, file)){
				      return;
				 }
				 // The name is read again because the file may have been renamed above.
				 name=file.getName().toLowerCase();
				 // CSV and text files get a CSV report, ".var" and ".vcf" get a variant file
				 // report.
				 if(name.endsWith(".csv") || name.endsWith(".txt")){
					 reporter=new ReportCSV(file.getAbsolutePath());
				 }else{
					 reporter=new ReportVariantFile(file);
				 }

			}else{
				return;
			}
			// Exported in the table's current view order; each view index is converted before
			// reading the model.
			for (int i = 0; i < table.getRowCount(); i++) {
				reporter.addEntry(model.getEntry(table.convertRowIndexToModel(i)));
			}
			createReport(reporter);
			JOptionPane.showMessageDialog(content,"The variants have been saved","Variants saved",JOptionPane.INFORMATION_MESSAGE);
		}
	};

	/**
	 * Open a variant within Alamut
	 */
	@SuppressWarnings("serial")
	private final AbstractAction alamutOpen=new AbstractAction("Open in Alamut",Icons.getSmallAlamut()){

		@Override
		public void actionPerformed(ActionEvent arg0) {
			Species species=getSpecies();
			int referenceVersion=getReferenceVersionId();
			for (int i = 0;i < model.getRowCount(); i++) {
				// The plugin built for the project chromosome is reused; without one, each variant
				// gets a plugin for its own chromosome. Every model row is opened, not only the
				// visible ones.
				AlamutSearchPlugin plugin=alamutPlugin;
				VariantStored var=model.getEntry(i);
				if(plugin==null){
					Chromosome chromosome = species.getChromosome(var.getChromosomeName(), referenceVersion);
					plugin=new AlamutSearchPlugin(chromosome);
				}
				plugin.openVariant(var,null);
			}			
		}
	};
	
	/**
	 * Get the species of the meta data
	 * @return species
	 */
	private Species getSpecies() {
		// Null or empty metadata falls back to the default species.
		if (meta != null && meta.getSpeciesName() != null && !meta.getSpeciesName().isEmpty()) {
			return Species.getSpecies(meta.getSpeciesName());
		} else {
			return Species.getDefaultSpecies();
		}
	}

	/**
	 * Get the reference version of the meta data
	 * @return version
	 */
	private int getReferenceVersionId() {
		// Null or empty reference version falls back to the species default version.
		if (meta != null && meta.getReferenceVersion() != null && !meta.getReferenceVersion().isEmpty()) {
			return getSpecies().getVersionId(meta.getReferenceVersion());
		} else {
			return getSpecies().getDefaultVersion();
		}
	}

	/**
	 * Save the data as an html report
	 */
	@SuppressWarnings("serial")
	private final AbstractAction saveHtml=new AbstractAction("Export report",Icons.getHTML()){

		@Override
		public void actionPerformed(ActionEvent event) {
			final List<VariantStored> variants=new ArrayList<>();
			final Set<Transcript> transcripts=new HashSet<>();
			
			// margin is non-null only when content built the coverage panel, so coverage is
			// computed only when those controls exist.
			if(selectedGene!=null && margin!=null && selectedGene.isValid()){
				transcripts.add(selectedGene.getTranscript(selectedGene.getSelectedTranscript()));
			}
			// Rows are taken in view order and converted to model indices, so the report follows
			// the table's current sorting.
			for (int i = 0; i < table.getRowCount(); i++) {
				VariantStored variant=model.getEntry(table.convertRowIndexToModel(i));
				variants.add(variant);
			}
			
			final ProgressDialog pm=new ProgressDialog(dialog,"Report generation", DialogType.Framework);
			// The progress dialog is shown only when coverage has to be loaded, which is the slow
			// part.
			if(transcripts.size()>0){
				pm.setIndeterminate(true);
				pm.setNote("Load coverage data");
				pm.showDialog();
			}
			
			// Coverage is calculated off the event thread so the dialog stays responsive.
			new Thread(new Runnable(){

				@Override
				public void run() {
					List<TranscriptCoverage> coverages=new ArrayList<>();
					for(Transcript transcript:transcripts){
						if(includeCoverage.isSelected()){
							TranscriptCoverage coverage=new TranscriptCoverage(alignedSequence, transcript);
							// Set before calculating, since it decides which bases are read.
							coverage.setIncludeUTR(coverageUtr.isSelected());
							coverage.calculate((Integer)margin.getValue());
							coverages.add(coverage);
						}
					}
					HtmlVariantReport report=new HtmlVariantReport(meta.getSubmitterInstitute(),meta.getProjectName(),variants);
					report.setCoverages(coverages);
					report.setPhenotype(phenotype.getText());
					report.setComment(comment.getText());
					report.setAuthor(meta.getSubmitterName(),meta.getSubmitterEmail());
					report.setReferenceVersion(meta.getReferenceVersion());
					report.setFilters(markedFilters);
					ReportPatient patient=new ReportPatient();
					patient.setId(meta.getSubjectId());
					patient.setGender(meta.getSubjectGender());
					patient.setInternalName(meta.getSubjectInternalName());
					patient.setValidation(meta.getValidation());
					patient.setName(meta.getSubjectName());
					patient.setPhenotype(meta.getPatientPhenotype());
					report.setPatient(patient);
					report.setAlignerInfo(meta.getAlignerName(),meta.getAlignerOptions());
					report.setScannerInfo(meta.getVariantScannerName(),meta.getVariantScannerOptions(),meta.getVariantRoIRestrictions());
					// A required coverage is passed only when both coverage options are selected;
					// otherwise the report gets none.
					if(includeCoverage.isSelected() && onlyLowCoverage.isSelected()){
						report.setRequiredCoverage((Integer)minCoverage.getValue());
					}
					pm.setProgress(100);
					// Saving opens Swing dialogs, so it is posted back to the event thread.
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							HTMLReportTools.saveReport(report,content,defaultFolder);
						}});
				}}).start();
		}
	};

	/**
	 * Jump to a variant
	 */
	@SuppressWarnings("serial")
	private final AbstractAction jump=new AbstractAction("jump"){

		@Override
		public void actionPerformed(ActionEvent event){
			if(controller!=null){
				int index=table.getSelectedRow();
				// A negative index means no row is selected; the view index is converted because
				// the table may be sorted.
				if(index>=0){
					controller.gotoBase(model.getEntry(table.convertRowIndexToModel(index)).getPosition());
				}
			}
		}
	};

	/**
	 * Constructor used when running in opened project mode
	 * @param root			Dialog that created this dialog
	 * @param controller	Controller containing information required for the report
	 * @param knownVariants	Database containing variants reported previously locally
	 * @param meta			Metadata of the current project
	 * @param vars			Variants to use within this report
	 * @param selectedGene	Selected gene for the alignment
	 */
	public VariantReport(JDialog root,ViewerController controller,KnownVariants knownVariants,AlignmentMetaData meta,List<VariantGensearch> vars,Gene selectedGene) {
		super(root,getTitle(meta),DialogType.Viewer);
		this.knownVariants=knownVariants;
		this.selectedGene=selectedGene;
		// controller must not be null here.
		this.alignedSequence=controller.getSequence();
		// setup assigns this.meta, so setupAlamut runs afterwards and getSpecies and
		// getReferenceVersionId see the project metadata.
		setup(controller, meta, vars);
		setupAlamut(meta);
	}

	/**
	 * Constructor used for opened variant files in a project
	 * @param root			Frame that created this dialog
	 * @param meta			Metadata of the current or loaded project
	 * @param vars			Variants to use in this report
	 * @param baseDirectory	Base directory for the current project
	 */
	public VariantReport(JFrame root,AlignmentMetaData meta,List<VariantStored> vars,File baseDirectory) {
		super(root, getTitle(meta), DialogType.Viewer);
		this.meta=meta;
		this.defaultFolder=baseDirectory;
		// Variants are used as stored; setup is not run, so controller stays null, jump does
		// nothing and no known-status or HGVS data is derived.
		setVariants(vars);
		setupAlamut(meta);
	}

	/**
	 * Get the title of the window
	 * @param meta	Metadata on the current project
	 * @return title
	 */
	private static String getTitle(AlignmentMetaData meta) {
		// meta must not be null, as it is read before any field is set.
		return "Report for "+meta.getSubjectInternalName();
	}

	/**
	 * Constructor used in closed project mode
	 * @param root				Frame that created this dialog
	 * @param roi				Data for the regions of interest
	 * @param meta				Metadata of the current project
	 * @param alignments		Alignments in this project
	 * @param references		Reference genome for each chromosome
	 * @param knownVariants		Database containing variants reported previously locally
	 * @param vars				Gensearch variants to use within this report
	 * @param baseDirectory		Base directory for the current project
	 */
	public VariantReport(JFrame root,RegionsOfInterest roi,AlignmentMetaData meta,List<Pair<Chromosome, String>> alignments,Map<Chromosome, Reference> references,KnownVariants knownVariants,List<VariantGensearch> vars,File baseDirectory) {
		super(root,getTitle(meta),DialogType.Framework);
		this.knownVariants=knownVariants;
		this.alignments=alignments;
		this.defaultFolder=baseDirectory;
		this.roi=roi;
		this.references=references;
		// setup assigns this.meta, so the Alamut chromosome is looked up afterwards with the
		// project species and reference version.
		setup(null, meta,vars);
		setupAlamut(meta);
	}

	/**
	 * Set the stored variants
	 * @param vars
	 */
	private final void setVariants(List<VariantStored> vars){
		this.var=vars;
	}

	/**
	 * Setup the Alamut connection
	 * @param meta
	 */
	private void setupAlamut(AlignmentMetaData meta) {
		// The chromosome name must not be null; an empty name leaves alamutPlugin null and Alamut
		// then resolves a chromosome per variant.
		if (!meta.getChromosomeName().isEmpty()) {
			Species species = getSpecies();
			int refVersion = getReferenceVersionId();
			this.alamutPlugin = new AlamutSearchPlugin(species.getChromosome(meta.getChromosomeName(), refVersion));
		}
	}
	
	/**
	 * Get a short name describing the known status
	 * @param knownVariants 
	 * @param var
	 * @return short name
	 */
	public static String getShortKnownName(KnownVariants knownVariants, VariantGensearch var) {
		String name="";
		// Only status 1 with an ID yields that ID; otherwise a locally known variant is named
		// "Local" and any other variant gets an empty name.
		switch(var.getKnownStatus()){
			// known variant
			case VariantGensearch.KNOWN:
				if(var.getID()!=null){
					if(!name.isEmpty()){
						name+="; ";
					}
					name+=var.getID();
				}
				break;
		}
		if(name.isEmpty()){
			if(var.isLocalyKnown()){
				name="Local";
			}
		}
		return name;
	}
	
	/**
	 * Get a name describing the known status
	 * @param knownVariants	Database of known variants
	 * @param var			Gensearch variant
	 * @return name
	 */
	public static String getKnownName(KnownVariants knownVariants,VariantGensearch var){
		String name="";
		// A locally known variant with two stored entries and status 1 with an ID gives "Local(2);
		// " followed by the ID; status 2 without local entries gives "No".
		if (var.isLocalyKnown()) {
			List<VariantStored> storedList = VariantTools.getLocalVariantsFor(knownVariants, var);
			name = "Local(" + storedList.size() + ")";
		}
		switch(var.getKnownStatus()){
			// known variant
			case VariantGensearch.KNOWN:
				if(var.getID()!=null){
					if(!name.isEmpty()){
						name+="; ";
					}
					name+=var.getID();
				}
				break;
			// not known
			case VariantGensearch.UNKNOWN:
				if(!name.isEmpty()){
					name+="; ";
				}
				name+="No";
				break;
		}
		return name;
	}

	/**
	 * Get the zygosity of a variant
	 * @param vars 			Gensearch variant
	 * @param metadata		Metadata of the current project
	 * @return zygosity
	 */
	private static VariantStored.Zygosity getZygosity(VariantGensearch vars,AlignmentMetaData metadata) {
		// A frequency of 0.75 or more counts as homozygous, or hemizygous for a male subject on
		// chromosome X in any case; 0.2 up to 0.75 is heterozygous and anything lower is unknown.
		// For example, 0.8 on "x" for a male gives HEMIZYGOUS and 0.1 gives UNKNOWN. The subject
		// gender must not be null.
		if(vars.getFrequency()>=0.75){
			if(metadata.getSubjectGender().equalsIgnoreCase(Patient.Gender.Male.name) && vars.getChromosomeName().equalsIgnoreCase("X")){
				return VariantStored.Zygosity.HEMIZYGOUS;
			}else{
				return VariantStored.Zygosity.HOMOZYGOUS;
			}
		}else if(vars.getFrequency()>=0.2){
			return VariantStored.Zygosity.HETEROZYGOUS;
		}
		return VariantStored.Zygosity.UNKNOWN;
	}

	/**
	 * Select a gene for a variant
	 * @param roi			Data for the regions of interest
	 * @param var 			Gensearch variant
	 * @param selectedGene	Manually selected Gene
	 * @return gene
	 */
	public static Gene getGene(RegionsOfInterest roi,VariantGensearch var,Gene selectedGene) { 
		// A manually selected gene overrides any lookup.
		if(selectedGene!=null){
			return selectedGene;
		}
		// count genes containing the variant
		int contained=0;
		for(int i=0;i<var.getGenesCount();i++){
			Gene gene=var.getGene(i);
			if(gene.contains(var.getPosition())){
				contained++;
			}
		}
		// The first gene yielding a transcript wins. A default transcript from the regions of
		// interest takes precedence, and a gene's single visible protein transcript is used only
		// when exactly one gene contains the position.
		for(int i=0;i<var.getGenesCount();i++){
			Gene gene=var.getGene(i);
			List<Transcript> t=new ArrayList<>();
			// Without regions of interest no default transcript exists, so only the single visible
			// transcript rule below can apply.
			if(roi!=null){
				t=roi.getDefaultTranscript(gene);
			}
			
			// search for coding genes
			if(t.isEmpty() && contained==1 && gene.contains(var.getPosition()) && gene.getVisibleTranscripts()==1){
				Transcript tmp=gene.getTranscript(gene.getVisibleIndex(0));
				if(tmp.getType()==Transcript.Type.Protein){
					t.add(tmp);
				}
			}
			
			if(t.size()>0){
				Transcript tmp=t.get(0);
				for(int loop=0;loop<gene.getTranscripts();loop++){
					// Matched by identity, not equals; if the transcript is not among the gene's
					// transcripts the selection stays unchanged but the gene is still returned.
					if(tmp==gene.getTranscript(loop)){
						// This changes the selected transcript on the shared Gene object, which
						// the HGVS naming in setup then reads.
						gene.setSelectedTranscript(loop);
						break;
					}
				}
				return gene;
			}
		}
		return null;
	}
	
	/**
	 * Setup the dialog
	 * @param controller	Controller containing information required for the report
	 * @param meta			Metadata of the current project
	 * @param vars			Variants for this project
	 */
	private void setup(ViewerController controller, AlignmentMetaData meta, List<VariantGensearch> vars) {
		if(controller!=null){
			// Files default to the folder holding the project file.
			this.defaultFolder=new File(controller.getMetaData().getProjectFile()).getParentFile();
		}
		List<VariantStored> temp=new ArrayList<>();
		for(VariantGensearch var:vars){
			VariantStored entry=convertToStored(var);
			// A variant without its own chromosome takes the project chromosome.
			if(entry.getChromosomeName()==null || entry.getChromosomeName().isEmpty()){
				entry.setChromosome(meta.getChromosomeName());
			}
			entry.setZygosity(getZygosity(var,meta));
			entry.setCustomKnownName(getKnownName(knownVariants,var));
			entry.setLocalyKnown(var.isLocalyKnown());
			entry.addReporterName(meta.getSubmitterName());
			
			Gene gene=getGene(roi,var,selectedGene);
			Reference reference=null;
			
			// In opened project mode the controller's reference is used; in closed mode the
			// reference is looked up by the gene's chromosome, so no gene means no reference.
			if(controller!=null){
				reference=controller.getReference();
			}else if(references!=null && gene!=null){
				reference=references.get(gene.getChromosome());
			}
			
			if(gene!=null && gene.isValid() && reference!=null){
				entry.setProteinHGVS(HGVSProtein.getName(reference, gene.getTranscript(gene.getSelectedTranscript()), meta.getChromosomeName(), var));
				// Transcript, gene name and coding HGVS are set only within 1000 bases of the gene
				// bounds; for a gene spanning 5000 to 9000 a variant at 4000 qualifies and one at
				// 3999 does not. The protein HGVS above is set regardless of this distance.
				if(gene.getStart()-1000<=var.getPosition() && gene.getStop()+1000>=var.getPosition() && gene.isValid()){
					if(gene.getTranscript(gene.getSelectedTranscript()).getType()==Transcript.Type.Protein){
						entry.setCodingHGVS(HGVSDNA.getCodingName(var,gene,gene.getSelectedTranscript()));
					}
					// Strips the gene prefix from the transcript name, so "GENE1-002" becomes
					// "002"; this gene name replaces the space separated list set by
					// convertToStored.
					entry.setTranscript(gene.getTranscript(gene.getSelectedTranscript()).getName().replace(gene.getName()+"-", ""));
					entry.setGene(gene.getName());
				}
			}
			temp.add(entry);
		}
		// meta and controller are assigned only after all rows are converted.
		setVariants(temp);
		this.controller=controller;
		this.meta=meta;
	}

	/**
	 * Convert a gensearch variant to a stored variant object
	 * @param var	variant to store
	 * @return stored variant object
	 */
	public static VariantStored convertToStored(VariantGensearch var) {
		VariantStored entry= new VariantStored(var.getPosition());
		entry.setReference(var.getReference());
		entry.setReality(var.getReality());
		entry.setPopulationFrequency(var.getPopulationFrequency());
		entry.setFrequency(var.getFrequency());
		entry.setWorstConsequence(var.getWorstConsequence());
		entry.setSiftPrediction(var.getSiftPrediction());
		entry.setPolyPhen2Prediction(var.getPolyPhen2Prediction());
		entry.setChromosome(var.getChromosomeName());
		// Computed from entry itself, so it only sees the fields set before this line.
		entry.setGenomicHGVS(HGVSDNA.getGenomicName(entry));
		entry.setType(var.getMarkedType());
		entry.setReads(1, var.getReads(1));
		entry.setReads(2, var.getReads(2));
		entry.setCoverage(1, var.getCoverage(1));
		entry.setCoverage(2, var.getCoverage(2));
		entry.setQuality(var.getQuality());
		entry.setSaveTime(System.currentTimeMillis());
		
		// If any gene contains the position only those genes are listed, otherwise all nearby
		// genes are; no genes at all gives an empty string.
		boolean useDistantGenes=true;
		for(int i=0;i<var.getGenesCount();i++){
			if (var.getGene(i).contains(var.getPosition())) {
				useDistantGenes = false;
			}
		}

		String genes = "";
		for (int i = 0; i < var.getGenesCount(); i++) {
			Gene gene = var.getGene(i);
			if (useDistantGenes || gene.contains(var.getPosition())) {
				genes += var.getGene(i).getName() + " ";
			}
		}
		entry.setGene(genes.trim());
		return entry;
	}
	
	@Override
	protected void die(){
	}

	/**
	 * Main dialog panel
	 */
	@Override
	protected JPanel content() {
		content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		comment = new JTextArea();
		comment.setRows(4);
		JScrollPane commentScroll = new JScrollPane(comment);

		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
		phenotype = new JTextField();
		phenotype.setText(meta.getPatientPhenotype());
		
		JPanel line1 = new JPanel();
		line1.setLayout(new BoxLayout(line1, BoxLayout.X_AXIS));
		line1.add(new JLabel("Phenotype"));
		line1.add(phenotype);
		infoPanel.add(line1);

		JPanel line2 = new JPanel();
		line2.setLayout(new BoxLayout(line2, BoxLayout.X_AXIS));
		line2.add(new JLabel("Comments", SwingConstants.LEFT));
		line2.add(Box.createHorizontalGlue());
		infoPanel.add(line2);

		infoPanel.add(commentScroll);
		infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));

		content.add(infoPanel);

		model = new VariantSavingModel(var);
		table = TableModel.createTable(model);
		model.addTableModelListener(this);
		table.setCellEditor(new DefaultCellEditor(new JTextField()));
		JScrollPane scroll = new JScrollPane(table);
		content.add(scroll);
		table.addMouseListener(new TableMouseListener(jump, null));
		KeyStroke select = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		table.getInputMap().put(select, "select");
		table.getActionMap().put("select", jump);
		// The last toggled column becomes the primary sort key, so rows are ordered by column 1
		// and then by column 2.
		table.getRowSorter().toggleSortOrder(VariantSavingModel.POSITION);
		table.getRowSorter().toggleSortOrder(VariantSavingModel.CHR);

		JPanel endLine = new JPanel();
		endLine.setLayout(new BoxLayout(endLine, BoxLayout.X_AXIS));
		JButton saveButton = new JButton(save);
		endLine.add(saveButton);
        variomeButton = new JButton(submitVariome);
		endLine.add(new JButton(saveHtml));
		endLine.add(new JButton(export));
		endLine.add(new JButton(alamutOpen));
		
		submitVariome.setEnabled(controller!=null && model.isValid());
		// Both checkboxes are created even when no coverage panel is shown, so saveHtml can query
		// them; left unselected they add no coverage to the report.
		onlyLowCoverage = new JCheckBox();
		includeCoverage = new JCheckBox();
		if (selectedGene != null && selectedGene.isValid()) {
			JPanel coveragePanel = new JPanel();
			coveragePanel.setLayout(new BoxLayout(coveragePanel, BoxLayout.Y_AXIS));
			coveragePanel.setBorder(BorderFactory.createTitledBorder("Coverage"));
			// Margin ranges 0 to 500 bases, starting at 0; required coverage ranges 0 to 10000,
			// starting at 15, and stays disabled until "only low coverage" is chosen.
			margin = new JSpinner(new SpinnerNumberModel(0, 0, 500, 1));
			margin.setMaximumSize(new Dimension(200, 50));

			minCoverage = new JSpinner(new SpinnerNumberModel(15, 0, 10000, 1));
			minCoverage.setMaximumSize(new Dimension(150, 50));
			minCoverage.setEnabled(false);
			
			coverageUtr=new JCheckBox();
			// For a non coding transcript UTR inclusion is forced on and locked; the listener
			// below keeps it locked.
			if(!isSelectedTranscriptCoding()){
				coverageUtr.setSelected(true);
				coverageUtr.setEnabled(false);
			}else{
				coverageUtr.setSelected(false);
			}
			
			// The listener is added before includeCoverage is selected below, so that change fires
			// it once and sets the initial enabled state of margin, onlyLowCoverage, minCoverage
			// and coverageUtr.
			includeCoverage.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent event) {
					boolean enabled = includeCoverage.isSelected();
					margin.setEnabled(enabled);
					onlyLowCoverage.setEnabled(enabled);
					minCoverage.setEnabled(enabled && onlyLowCoverage.isSelected());
					if(enabled && isSelectedTranscriptCoding()){
						coverageUtr.setEnabled(true);
					}else{
						coverageUtr.setEnabled(false);
					}
				}

			});
			includeCoverage.setSelected(true);
			onlyLowCoverage.setSelected(false);
			onlyLowCoverage.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent event) {
					boolean enabled = onlyLowCoverage.isSelected();
					minCoverage.setEnabled(enabled);
				}

			});
			coveragePanel.add(SwingTools.createLeftAlignedLine(new JLabel("Include coverage report"), includeCoverage));
			coveragePanel.add(SwingTools.createLeftAlignedLine(new JLabel("Include UTR regions: "), coverageUtr));
			coveragePanel.add(SwingTools.createLeftAlignedLine(new JLabel("Margin (Bases before & after exons)"), margin));
			coveragePanel.add(SwingTools.createLeftAlignedLine(new JLabel("Only show low coverage exons"), onlyLowCoverage));
			coveragePanel.add(SwingTools.createLeftAlignedLine(new JLabel("Required coverage for exons: "), minCoverage));
			content.add(coveragePanel);
		}
		

		
		content.add(endLine);

		// Local saving needs the known variants database and an alignment id or the closed
		// project alignment list, so the button is hidden otherwise.
		saveButton.setVisible(knownVariants != null && (meta.getAlignmentId() != null || alignments != null));
		
		// A database that cannot be modified disables saving and shows the database file in the
		// tooltip.
		if (knownVariants != null && !knownVariants.canModify()) {
			saveButton.setEnabled(false);
			saveButton.setForeground(Color.red);
			saveButton.setToolTipText("<html>Insufficient rights to save variants<br>" + knownVariants.getFile() + "</html>");
		}

		content.setPreferredSize(new Dimension(900, 500));
		return content;
	}

	/**
	 * Check if the selected gene has a coding transcript
	 * @return true if so, false if not
	 */
	private boolean isSelectedTranscriptCoding() {
		// selectedGene must not be null; callers only reach this when the gene is valid.
		return selectedGene.getTranscript(selectedGene.getSelectedTranscript()).getType()==Transcript.Type.Protein;
	}

	@Override
	public void tableChanged(TableModelEvent event) {
		// Keeps the submit action in step with the model after every edit.
		submitVariome.setEnabled(model.isValid());
		if(model.isValid()){
			variomeButton.setToolTipText(null);
		}else{
			variomeButton.setToolTipText("Not all fields required are filled out");
		}
	}

	/**
	 * Set the sequence represented by this report
	 * @param sequence
	 */
	public void setSequence(Sequence sequence) {
		// This sequence supplies the read data for the coverage calculation in the HTML report.
		this.alignedSequence=sequence;
	}

	/**
	 * Set the filters used to filter this variants
	 * @param markedFilters
	 */
	public void setFilters(List<VariantFilter> markedFilters) {
		this.markedFilters=markedFilters;
	}
}
