/*
 * Central controller that owns the open project and everything loaded from it: patients,
 * references, known variants and regions of interest. It also holds the aligner and
 * variant-scanner plugins and the job manager that runs them. Analysis requests from the window
 * become FrameWorkJob instances, and exclusive jobs are chained through previousExclusive so each
 * one is handed the job before it. The controller also starts and stops optional grid services
 * (RMI, DIRMI and a POP-Java daemon) and advertises them through the lighthouse. The GUI must be
 * attached with setGui after construction, because the update check and the memory warning both
 * call the window.
 */
package genetics.apps.framework.controller;

import genetics.apps.framework.data.external.align.bowtie.BowtieAligner;
import genetics.apps.framework.data.external.align.bowtie2.Bowtie2Aligner;
import genetics.apps.framework.data.external.align.bwa.BWAAligner;
import genetics.apps.framework.data.external.align.bwa.BWAAlignerDistributed;
import genetics.apps.framework.data.external.align.caligner.CAligner;
import genetics.apps.framework.data.external.align.cushaw2.Cushaw2;
import genetics.apps.framework.data.external.align.gensearch2.Gensearch2Aligner;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.dirmi.RemoteDIRMIWorkerNode;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.rmi.RemoteRMIWorkerNode;
import genetics.apps.framework.data.external.align.stampy.StampyAligner;
import genetics.apps.framework.data.external.align.tophat2.TopHat2Aligner;
import genetics.apps.framework.data.external.coverage.CoverageCalculatorPlugin;
import genetics.apps.framework.data.external.importer.BAMImporter;
import genetics.apps.framework.data.external.variant.GroupedVariantsScanner;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.FrameWorkJobListener;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.interfaces.PatientSelectionListener;
import genetics.apps.framework.data.internal.interfaces.tasks.Aligner;
import genetics.apps.framework.data.internal.interfaces.tasks.VariantScanner;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.jobs.JobManager;
import genetics.apps.framework.data.internal.jobs.fake.FakeJob;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.Patients;
import genetics.apps.framework.data.internal.patients.PatientsXML;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.apps.framework.data.internal.roi.RegionGroupContainer;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.framework.data.internal.settings.AnalysisSettingsReader;
import genetics.apps.framework.data.internal.settings.xml.AnalysisSettingsXMLReader;
import genetics.apps.framework.data.internal.updater.UpdaterCore;
import genetics.apps.framework.gui.FrameWorkWindow;
import genetics.apps.gnaty.caller.SequentialVariantCaller;
import genetics.apps.visualization.Launcher;
import genetics.apps.visualization.Main;
import genetics.apps.visualization.launcher.LauncherXML;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.KnownVariantsXML;
import genetics.lib.resources.cloud.CloudFactory;
import genetics.lib.resources.cloud.CloudManager;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.network.GensearchLighthouse;
import genetics.lib.resources.network.GensearchNGSAccessPoint;
import genetics.lib.resources.services.Biomart;
import genetics.lib.resources.services.BiomartMirrorManager;
import genetics.lib.tools.Cache;
import genetics.lib.tools.DownloadProgressListener;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import popjava.service.POPJavaDeamon;

/**
 * Controller for this GUI
 * 
 */
public final class FrameWorkController {
	/**
	 * Created once by the first loadProject and then reused; later project loads only point it at
	 * a new data folder and reload its configuration.
	 */
	private Patients patients;
	private XMLProject project;
	/**
	 * Current selection. selectEntry never stores null here, so after any project load this is an
	 * empty list rather than null.
	 */
	private List<FrameWorkBaseElement> selected;
	private final List<PatientSelectionListener> selectionListeners = new ArrayList<>();
	/**
	 * Every job started by this controller is registered here before startJob is called.
	 */
	private final JobManager jobs = new JobManager();
	/**
	 * Reused across project loads in the same way as patients, and passed to patients.loadConfig
	 * so patient data can resolve reference ids.
	 */
	private ReferenceManagerXML references;
	private final FrameWorkConfig config;
	private FrameWorkWindow gui;
	/**
	 * Holds only the aligners that reported themselves available. An aligner's position in this
	 * list is the id that getAligner and alignRead expect, so the order of checks in
	 * createAligners fixes the ids.
	 */
	private final List<FrameWorkPlugin> aligners = new ArrayList<>();
	/**
	 * Variant scanners indexed the same way as aligners; getDefaultVariantScannerId returns index
	 * 0 of this list.
	 */
	private final List<FrameWorkPlugin> scanners = new ArrayList<>();
	private final List<FrameWorkPlugin> uniqueness = new ArrayList<>();
	private KnownVariants variants;
	private boolean pop = false;
	/**
	 * Advertises this node's grid services. stopDynamicGrid sets it to null, and updateGridStatus
	 * creates it again when the grid is switched back on.
	 */
	private GensearchLighthouse lighthouse;

	private final CloudManager cloudManager;

	/**
	 * Non-null only while the RMI worker is published; updateRMI uses this to tell whether it must
	 * publish or withdraw the worker.
	 */
	private RemoteRMIWorkerNode rmiWorkerNode;
	/**
	 * Non-null only while the DIRMI worker is published, used by updateDIRMI in the same way.
	 */
	private RemoteDIRMIWorkerNode dirmiWorkerNode;

	/**
	 * The daemon's thread; a non-null value means the daemon is running. It is always set or
	 * cleared together with popJavaDeamon.
	 */
	private Thread popJavaDeamonThread;
	private Closeable popJavaDeamon;
	/**
	 * Last job started in exclusive mode. Each new exclusive job receives it through setPrevious,
	 * which links the jobs into a chain.
	 */
	private FrameWorkJob previousExclusive = null;
	
	private RegionsOfInterest regionsOfInterest;
	
	private final boolean allowUpgrade;
	private final UpdaterCore updater = new UpdaterCore();
	
	/**
	 * The order matters here: the configuration is read first so the cache folder, lighthouse and
	 * cloud manager can be built from it. A project is loaded before the plugins are created, and
	 * grid services start only after all of that.
	 */
	public FrameWorkController(boolean pop, boolean allowUpgrade) {
		this.pop = pop;
		this.allowUpgrade = allowUpgrade;
		config = new FrameWorkConfig();
		Cache.setCacheFolder(config.getCacheFolder());
		lighthouse = new GensearchLighthouse();
		cloudManager = CloudFactory.createCloud(config, lighthouse);
		
		if (cloudManager.isCloudConfigured()) {
			cloudManager.retrieveInstances();	
		}
		
		boolean loaded = false;
		// attempt to load one of the old projects
		for (int i = 0; i < config.getProjects(); i++) {
			String projectFile = config.getLastProject(i);
			if (FileTools.exists(projectFile)) {
				Utils.info("Try to load " + projectFile);
				
				// we have to ensure that we can actually work with the self-defined data
				XMLProject temp = new XMLProject(projectFile);
				boolean canOpen = !temp.isReadOnly() && new File(temp.getProjectLocation()).canWrite();
				temp.closeProject();
				if (canOpen) {
					loadProject(projectFile);
					loaded = true;
					break;
				}
			}
		}
		if (!loaded) {
			// no previous project could be opened
			String backup = config.getLastProject(config.getProjects());
			loadProject(backup);
		}
		
		loadPlugins();
		Utils.info("Check online services");

		checkInternetServices();		
		
		if (config.useDynamicGrid()) {
			Utils.info("Start grid");
			// The same method toggles the grid later when settings change; here it runs only when
			// the dynamic grid is enabled.
			updateGridStatus();
		}
		Utils.info("Finished controller loading");
	}
	
	/**
	 * The check runs on its own thread so the window is not blocked. It reads gui, so it may only
	 * be called after setGui has stored the window.
	 */
	private void checkUpdates() {
		this.updater.setUpdateCode(getConfig().getUpdateCode());

		Runnable updateChecker = new Runnable() {
			@Override
			public void run() {
				// Upgrades are offered only if this build is not already updated, upgrades are
				// allowed, an update is possible and the user holds the rights. Otherwise, if the
				// update code is invalid, the window is told only that the code is invalid.
				if (!updater.isUpdated() && allowUpgrade && updater.isUpdatePossible() && updater.hasUpdateRights()) {
					gui.setHasUpgrades(true, updater.isInvalidCode());
				} else if (allowUpgrade && updater.isInvalidCode()) {
					gui.setHasUpgrades(false, true);
				}
			}		
		};
		
		(new Thread(updateChecker, "Update checker")).start();
	}
	
	private void setupGUI() {
		// maxMemory is converted from bytes to megabytes. A 1024 MB heap, for example, gives 1024,
		// which is below 1500 and shows the warning; a 4096 MB heap shows nothing.
		if (Runtime.getRuntime().maxMemory() / (1024 * 1024) < 1500) {
			String tooltip = "<html>GensearchNGS only has " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB memory.<br>";
			tooltip += "Certain features will run slower than expected.<br>";
			if (!Utils.is64Bit()) {
				tooltip += "Please use a 64bit java installation to increase the available memory.";
			} else {
				tooltip += "Make sure you run GensearchNGS through the appropriate startup script.";
			}
			tooltip += "<html>";
			gui.showWarningStatus("Low memory", tooltip);
		}
	}
	
	/**
	 * Closes the current project first. On the first call it builds the reference manager and
	 * patient store; on later calls it reuses them. References are always loaded before patients
	 * because patients.loadConfig resolves entries against them. The method finishes by clearing
	 * the selection, which notifies the listeners.
	 */
	public void loadProject(String projectFile) {
		closeProject();
		
		project = new XMLProject(projectFile);
		if (project.isReadOnly()) {
			Utils.warning("Project already open");
		}
		
		BiomartMirrorManager.setUseExperimentalMirror(project.useExperimentalAnnotation());
		
		Utils.info("will load " + project.getReferenceLocation());
		if (patients == null) {
			references = new ReferenceManagerXML(project.getReferenceLocation());
			patients = new PatientsXML(false);	
			// The data folder is set before loadConfig in both branches, so patient entries are
			// read relative to the new project's folder.
			patients.setDatafolder(project.getDataFolder());
			patients.loadConfig(project.getPatientsLocation(), references);
		} else {
			patients.setDatafolder(project.getDataFolder());
			references.loadConfig(project.getReferenceLocation());
			patients.loadConfig(project.getPatientsLocation(), references);
		}

		// Known variants are opened from the absolute path of the project's known-variants
		// location. A new instance is created on every load.
		variants = new KnownVariantsXML(new File(project.getKnownVariantsLocation()).getAbsolutePath());
		
		// Records this file in the configuration so the constructor can try it again at the next
		// start.
		config.setLastProject(projectFile);
		
		regionsOfInterest = new RegionsOfInterest(new File(project.getRoILocation()), project.getDataFolder());
		
		selectEntry(null);
	}
	
	/**
	 * During the loading process, the default xml (patient, reference, regionsOfInterest)
	 * assumes it is the master data manager of this file. This method forces that the
	 * data will be updated even if the access state of the project has been overwritten.
	 */
	public void forceProject() {
		// Access is forced before anything is reloaded. References are then loaded before patients
		// so the patient entries resolve against the fresh reference set.
		project.forceAccess();
		references.loadConfig(project.getReferenceLocation());
		patients.loadConfig(project.getPatientsLocation(), references);
	}
	
	public void closeProject() {
		if (project != null) {
			project.closeProject();
		}
	}
	
	/**
	 * Builds the layout of a new project. The patient, reference and ROI files are placed in a
	 * subfolder named after the project file, while variants.xml is placed directly in the project
	 * folder. For example, a project named "demo" gets "demo/patients.xml" on a system that uses
	 * "/". Empty files are created for all four; an IOException is logged and the project is still
	 * returned.
	 */
	private XMLProject createProject(String projectFile) {
		XMLProject temp = new XMLProject(projectFile);
		
		
		String projectName = temp.getFileName();
		String patientsFile = projectName + File.separatorChar + "patients.xml";
		String referenceFile = projectName + File.separatorChar + "references.xml";
		String roiFile = projectName + File.separatorChar + "roi.xml";
		// This local holds a file name and shadows the known-variants field within this method.
		String variants = "variants.xml";
				
		// Reads the base directory of the currently loaded project, not the new one, so a project
		// must already be loaded before this is called.
		if (project.getBaseDirectory().isEmpty()) {
			temp.setBaseDirectory("");
		}
		temp.setPatientFile(patientsFile);
		temp.setReferenceFile(referenceFile);
		temp.setRoiFile(roiFile);
		temp.setVariantsFile(variants);
		try {
			FileTools.createFile(temp.getFolder()+ patientsFile);
			FileTools.createFile(temp.getFolder() + referenceFile);
			FileTools.createFile(temp.getFolder() + roiFile);
			FileTools.createFile(temp.getFolder() + variants);
		} catch (IOException e) {
			Utils.logException(e);
		}
		
		return temp;
	}
	
	/**
	 * Copies references, regions of interest and analysis settings into a new project, then
	 * switches to it. Patients are not copied, so the new patients file starts as the empty file
	 * made by createProject.
	 */
	public void duplicateProject(String newProject) {
		XMLProject temp = createProject(newProject);
				
		// create references
		ReferenceManagerXML referenceTemp = new ReferenceManagerXML(temp.getReferenceLocation());
		for (int i = 0; i < references.getReferences(); i++) {
			// Each reference is cloned before it is rebased, so the new base directory is applied
			// to the copy and the current project's reference stays unchanged.
			FrameWorkReference ref = references.getReference(i).clone();
			ref.rebase(temp.getBaseDirectory());
			referenceTemp.addReference(ref);
		}
		
		// create rois
		RegionsOfInterest roi = new RegionsOfInterest(
				new File(temp.getRoILocation()), 
				temp.getFolder() + File.separatorChar + temp.getFileName());
		roi.clone(getRegionsOfInterest());
		
		// std data
		temp.setCreationDate(System.currentTimeMillis());
		temp.setCreationUser(getConfig().getName());
		temp.setFilters(project.getRawFilters());
		temp.setDefaultAlignerName(project.getDefaultAlignerName());
		temp.setUseScanAfterAlignment(project.useScanAfterAlignment());
		temp.setUseScanAfterImport(project.useScanAfterImport());
		temp.setUseExperimentalAnnotation(project.useExperimentalAnnotation());
		
		// The new project is closed before loadProject opens the same file again as the active
		// project.
		temp.closeProject();
		loadProject(newProject);
		
		selectEntry(null);
	}
	
	public void newProject(String projectFile) {
		closeProject();
		XMLProject temp = createProject(projectFile);
		
		Utils.info("use file " + temp.getPatientsLocation() + " " + temp.getReferenceLocation());
		
		temp.setCreationDate(System.currentTimeMillis());
		temp.setCreationUser(getConfig().getName());
		
		temp.closeProject();		
		loadProject(projectFile);
		
		selectEntry(null);
	}
		
	/**
	 * Load plugins for this list
	 */
	public void loadPlugins() {
		// Aligners are created before scanners. Each list is cleared and rebuilt, so calling this
		// again can change which plugin a given id refers to.
		Utils.info("Load aligners");
		createAligners();
		Utils.info("Load variant callers");
		createScanners();
	}
	
	/**
	 * Fetch internet status
	 * 
	 */
	public void checkInternetServices() {		
		// The service check runs on its own thread so a slow network does not hold up the
		// constructor.
		Runnable checker = new Runnable() {
			@Override
			public void run() {
				Biomart.isUp(true);
			}
		};
		final Thread networkStateThread = new Thread(checker, "Network service checker thread");
		networkStateThread.start();
		
		
		// An empty or missing user name falls back to the machine name, and a missing institute
		// becomes "?". With no institute, for example, the string sent is the OS user name, a
		// dash, "?", a dash and the configured or machine name.
		String name = config.getName();
		if (name == null || name.isEmpty()) {
			name = Utils.getMachineName();
		}
		String institute = config.getInstitute();
		if (institute == null) {
			institute = "?";
		}
		
		String php = "gns.php";
		php = "gns_pub.php";
		
		Utils.sendUserStats(php, (Utils.getUsername() + "-" + institute + "-" + name));
	}
	
	/**
	 * Each candidate is built once to test isAvailable and built again to be added. Only available
	 * plugins are added, in this fixed order. If only BWAAligner and BowtieAligner were available,
	 * for example, they would have ids 0 and 1.
	 */
	private void createAligners() {
		aligners.clear();
		if (new Gensearch2Aligner(this).isAvailable(config)) {
			aligners.add(new Gensearch2Aligner(this));
		}
		if (new BWAAligner(config).isAvailable(config)) {
			aligners.add(new BWAAligner(config));
		}
		if (new BWAAlignerDistributed(config).isAvailable(config)) {
			aligners.add(new BWAAlignerDistributed(config));
		}
		if (new CAligner().isAvailable(config)) {
			aligners.add(new CAligner());
		}
		if (new BowtieAligner(config).isAvailable(config)) {
			aligners.add(new BowtieAligner(config));
		}
		if (new TopHat2Aligner().isAvailable(config)) {
			aligners.add(new TopHat2Aligner());
		}
		if (new Bowtie2Aligner(config).isAvailable(config)) {
			aligners.add(new Bowtie2Aligner(config));
		}	
		if (new StampyAligner().isAvailable(config)) {
			aligners.add(new StampyAligner());
		}	
		if (new Cushaw2().isAvailable(config)) {
			aligners.add(new Cushaw2());
		}	
	}
	
	/**
	 * Load variant detection scanners
	 */
	private void createScanners() {
		scanners.clear();
		
		// Only one scanner is checked, so this list holds at most one entry.
		if (new SequentialVariantCaller().isAvailable(config)) {
			scanners.add(new SequentialVariantCaller());
		}
	}
	
	/**
	 * Register a new job listener
	 * @param listener listener
	 */
	public void addJobListener(FrameWorkJobListener listener) {
		jobs.addJobListener(listener);
	}
	
	/**
	 * Run a plugin
	 * @param plugin plugin
	 */
	public void runPlugin(FrameWorkPlugin plugin, boolean exclusive) {
		FrameWorkJob job = new FrameWorkJob(plugin);
		jobs.addJob(job);
		if (exclusive) {
			job.setPrevious(previousExclusive);
			previousExclusive = job;
		}
		job.startJob();
	}
	
	/**
	 * Add selection listeners
	 * @param listener patient selection listener
	 */
	public void addSelectionListeners(PatientSelectionListener listener) {
		// A listener equal to one already registered is ignored, so each listener is notified at
		// most once per selection change.
		if (!selectionListeners.contains(listener)) {
			selectionListeners.add(listener);
		}
	}
	
	/**
	 * Add a reference
	 * @param species spieces
	 * @param version version
	 * @param chromosome chromosome (excl. chr)
	 * @param offset offset of chromsome in nucleid
	 * @param file target file
	 * @return result of adding the reference
	 */
	public boolean addReference(Species species, String version, String chromosome, int offset, String file) {
		return getReferences().addReference(species, version, chromosome, offset, file);

	}
	
	public boolean addReference(Species species, int version, int chromosome, Gene gene, DownloadProgressListener listener) throws IOException {
		return getReferences().addReference(species, version, chromosome, gene, listener);
	}
	
	/**
	 * Notify all selection listeners
	 */
	private void informSelectionListeners() {
		// Every listener receives the same list object that is stored in selected.
		for (PatientSelectionListener listener : selectionListeners) {
			listener.selectionUpdated(selected);
		}
	}
	
	/**
	 * The aligner chosen by id is only used as a prototype. A new instance of the same class is
	 * built for this raw data entry. Nothing happens if the prototype does not support multiple
	 * references or no branch matches its class. The config parameter shadows the configuration
	 * field, which is why the Cushaw2 branch uses this.config.
	 */
	public void alignRead(int aligner, List<ConfigOption> config, PatientRawData rawDataEntry, int scanner, List<ConfigOption> scannerOptions) {
		Aligner obj = getAligner(aligner);
		Aligner align = null;
				
		if (obj.supportsMultipleReference()) {
			// These are separate if statements rather than else-ifs. If an object matched more
			// than one class check, the last matching branch would decide which aligner is used.
			if (obj instanceof TopHat2Aligner) {
				align = new TopHat2Aligner(this, rawDataEntry);
			}
			if (obj instanceof BowtieAligner) {
				align = new BowtieAligner(getConfig(), rawDataEntry);
			}
			if (obj instanceof Bowtie2Aligner) {
				align = new Bowtie2Aligner(getConfig(), rawDataEntry);
			}
			if (obj instanceof BWAAligner) {
				align = new BWAAligner(getConfig(), rawDataEntry);
			}
			if (obj instanceof BWAAlignerDistributed) {
				align = new BWAAlignerDistributed(getConfig(), rawDataEntry);
			}
			if (obj instanceof StampyAligner) {
				align = new StampyAligner(this, rawDataEntry);
			}
			if (obj instanceof CAligner) {
				align = new CAligner(this, rawDataEntry);
			}
			if (obj instanceof Cushaw2) {
				align = new Cushaw2(this.config, rawDataEntry);
			}
			
			if (obj instanceof Gensearch2Aligner) {
				File first = new File(rawDataEntry.getRawSourceFile());
				File second = null;
				// An empty pair path means single-end data, so only the first file is passed and
				// the second stays null.
				if (!rawDataEntry.getRawSourceFilePair().isEmpty()) {
					second = new File(rawDataEntry.getRawSourceFilePair());
				}
				align = new Gensearch2Aligner(getLightHouse(), getCloudManager(), first, second, rawDataEntry, getConfig().getThreads());
			}
			if (align != null) {
				project.setDefaultAlignerName(align.getName());
				List<FrameWorkReference> references = new ArrayList<>();
				// Looks up each reference id listed on the raw data entry, then sorts the
				// references by chromosome so the aligner receives them in chromosome order.
				for (int i = 0; i < rawDataEntry.getReferences(); i++) {
					FrameWorkReference reference = getReferences().getReferenceById(rawDataEntry.getReference(i));
					references.add(reference);
				}		
				Collections.sort(references, new Comparator<FrameWorkReference>() {
					 @Override
					 public int compare(FrameWorkReference o1, FrameWorkReference o2) {
						 return o1.getChromsome().compareTo(o2.getChromsome());
					 }
				 });
				align.setReferences(references);
				
				String configName = align.getName();
				// Options are stored under a name that depends on the sequencing type. DNA uses
				// the aligner's name as it is; any other type appends the type's name field, so
				// settings for each type are kept apart.
				if (rawDataEntry.getDataType() != SequencingType.DNA) {
					configName = configName + rawDataEntry.getDataType().name;
				}
				
				project.setConfig(configName, config);
				align.setOptions(config);
				FrameWorkJob job = new FrameWorkJob(align);
				// The aligner job waits on the previous exclusive job. If a scanner is requested,
				// its job is chained behind the aligner job.
				job.setPrevious(previousExclusive);
				jobs.addJob(job);
				job.startJob();
				
				// run scanner afterwards
				if (scannerOptions != null) {
					GroupedVariantsScanner plugin = new GroupedVariantsScanner(getRegionsOfInterest(), getKnownVariants(), align, scanner, scannerOptions);
					FrameWorkJob scannerJob = new FrameWorkJob(plugin);
					scannerJob.setPrevious(job);
					jobs.addJob(scannerJob);
					scannerJob.startJob();
				}
								
				// The aligner job, not the scanner job, becomes the new end of the exclusive
				// chain, so the next exclusive job is linked to the alignment.
				previousExclusive = job;
			}
		}
	}
	
	/**
	 * Run a variant caller on a bunch of alignments
	 * 
	 * @param alignments list of alignments
	 * @param activeScanner id of the scanner to use
	 * @param scannerOptions list of options related to the scanner
	 */
	public void findVariants(List<ReferenceAlignment> alignments, int activeScanner, 
			List<ConfigOption> scannerOptions) {
		// The scanner options are saved in the project under the plugin's name before the job
		// starts. The job then joins the exclusive chain.
		GroupedVariantsScanner plugin = new GroupedVariantsScanner(getRegionsOfInterest(), getKnownVariants(), alignments, activeScanner, scannerOptions);
		getProject().setConfig(plugin.getName(), scannerOptions);
		FrameWorkJob scannerJob = new FrameWorkJob(plugin);
		scannerJob.setPrevious(previousExclusive);
		previousExclusive = scannerJob;
		jobs.addJob(scannerJob);
		scannerJob.startJob();
	}
	
	/**
	 * Give the user an overview of the complete genome including
	 * large scale variations found
	 * @param ref the reference to be visualized
	 */
	public boolean visualizeReference(FrameWorkReference ref) {

		// Writes a launcher configuration to tempConfig.xml in the base folder and runs the viewer
		// on the calling thread with the main window. Any exception from the viewer is logged
		// rather than passed on.
		LauncherXML xml = new LauncherXML();
		xml.setReferenceSource(ref.getAbsoluteFile());
		String chromosome =  ref.getChromosomeName();
		
		Species species = ref.getChromsome().getSpecies();
		xml.setMetaInformation(species, ref.getChromsome().getId(), ref.getChromsome().getVersion(),
				ref.getOffset(), ref.getGene(), "", 0);
		xml.setGenesSource("BioMart", chromosome, "");
				
		xml.setVariantInfo("BioMart", chromosome);
		
		xml.setLocalVariants(variants.getFile());
		xml.setSubmitterInfo(getConfig().getEmail(), getConfig().getInstitute(), getConfig().getName());
		
		String tempXml = Utils.getBaseFolder() + "tempConfig.xml";
		xml.writeXML(new File(tempXml));
		
		Main viewer = new Main();
		try {
			viewer.run(tempXml, true, getGui());
		} catch(Exception e) {
			Utils.logException(e);
		}
		return false;
	}	
	
	public boolean visualizeAlignment(String id, int pos, String gene) {
		// Returns false when no alignment has this id; otherwise it opens the alignment with no
		// transcript and returns true.
		ReferenceAlignment alignment = getPatients().getAlignment(id);
		if (alignment != null) {
			visualizeAlignment(alignment, pos, gene, "");
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Visualize an alignment
	 * @param entry entry to visualize
	 */
	public void visualizeAlignment(ReferenceAlignment entry) {
		// A position of -1 and empty gene and transcript strings are the defaults passed on by all
		// the shorter overloads.
		visualizeAlignment(entry, -1, "", "");
	}
	
	public void visualizeAlignment(ReferenceAlignment entry, String geneName, String transcript) {
		visualizeAlignment(entry, -1, geneName, transcript);
	}
	
	public void visualizeAlignment(ReferenceAlignment entry, int pos) {
		visualizeAlignment(entry, pos, "", "");
	}
	
	/**
	 * Visualize an alignment
	 * @param entry entry to visualize
	 */
	public void visualizeAlignment(ReferenceAlignment entry, int pos, String geneName, String transcript) {
		LauncherXML xml = new LauncherXML();
		xml.setReferenceSource(entry.getReference());
		
		String chromosome = "";
		// A missing or empty reference chromosome name falls back to the alignment entry's own
		// name.
		if (entry.getReferenceChromosomeName() != null && !entry.getReferenceChromosomeName().isEmpty()) {
			chromosome = entry.getReferenceChromosomeName();
		} else {
			chromosome = entry.getName();
		}
		
		xml.setSequenceSource(entry.getRawAlignment().getAlignmentFile(), chromosome, entry.getReferenceOffset());
		xml.setVariantSource(entry.getVariants(), "", null);
		xml.setCoverage(entry.getCoverage());
		xml.setUniqueness(entry.getUniqueness());
		xml.setGenesSource("BioMart", chromosome, "");
		
		xml.setVariantInfo("BioMart", chromosome);
		
		Patient patient = entry.getRawAlignment().getRawData().getPatient();
		xml.setFrameworkInfo(patient.getPatientId(), patient.getLastName() + " " + patient.getFirstName(), 
				patient.getName(), patient.getPatientIdInternal(), patient.getGender().toString(),
				entry.getId(), project.getProjectLocation(), project.getName(), "XML", patient.getPhenotype());
		xml.setDatatype(entry.getRawAlignment().getRawData().getDataType());
		xml.setLocalVariants(variants.getFile());
		xml.setSubmitterInfo(getConfig().getEmail(), getConfig().getInstitute(), getConfig().getName());
		xml.setDataInfo(entry.getRawAlignment().getAlignerName(), entry.getRawAlignment().getAlignmentOptions(), "GensearchNGS", entry.getVariantOptions(), entry.getVariantRoIRestrictions());
		
		// An empty gene name is replaced by the gene of the alignment's reference.
		if (geneName.isEmpty()) {
			geneName = entry.getReferenceGene();
		}
		
		if (getRegionsOfInterest() != null && getRegionsOfInterest().getRegions() > 0) {
			List<String> sources = new ArrayList<>();
			List<String> names = new ArrayList<>();
			
			// Collects every source of an activated region whose chromosome is null, which matches
			// any chromosome, or equal to this alignment's chromosome.
			for (int i = 0; i < getRegionsOfInterest().getRegions(); i++) {
				for (int loop = 0; loop < getRegionsOfInterest().getRegionSources(i); loop++) {
					Chromosome chr = getRegionsOfInterest().getSourceChromosome(i, loop);
					if (getRegionsOfInterest().isRegionActivated(i) && (
						chr == null || chr.equals(entry.getReferenceChromosome()))) {
						sources.add(getRegionsOfInterest().getRegionFile(i, loop).getAbsolutePath());
						names.add(getRegionsOfInterest().getRegionFile(i, loop).getName());
						// An empty transcript is filled from the first collected source whose gene
						// name equals geneName. A null transcript is left as it is.
						if (transcript != null && transcript.isEmpty() && !geneName.isEmpty() && getRegionsOfInterest().getSourceGeneName(i, loop).equals(geneName)) {
							transcript = getRegionsOfInterest().getSourceTranscriptId(i, loop);
						}
					}
				}
			}	
			xml.setAnnotations(sources, names, "");
		} else {
			// With no regions of interest, no annotations are added to the configuration and only
			// a warning is logged.
			Utils.warning("Warning, regions of interest are not working correctly");
		}
		
		Species species = entry.getSpecies();
		
		xml.setMetaInformation(species, 
				species.getChromosomeId(chromosome),
				species.getVersionId(entry.getReferenceVersion()),				
				entry.getReferenceOffset(), geneName, transcript, pos);
		
		String tempXml = Utils.getBaseFolder() + "tempConfig.xml";
		
		String alConfigs = Utils.getBaseFolder() + "alnConfigs";
		(new File(alConfigs)).mkdir();
		// The viewer settings file is named after the hash code of the project's data folder path,
		// so each data folder gets its own file. The hash can be negative, in which case the name
		// starts with a minus sign.
		String viewerConfig = alConfigs + File.separatorChar + getProject().getDataFolder().hashCode() + "_config.xml";
		// If no settings file for this project exists in the base folder, the same name is tried
		// in an alnConfigs folder inside the data folder. The base-folder path is kept if that
		// folder cannot be written.
		if (!new File(viewerConfig).exists()) {
			alConfigs = getProject().getDataFolder() + File.separatorChar + "alnConfigs";
			File configFolder = new File(alConfigs);
			configFolder.mkdirs();
			if (configFolder.canWrite()) {
				viewerConfig = alConfigs + File.separatorChar + getProject().getDataFolder().hashCode() + "_config.xml";
			}
		}
		xml.setConfigFile(viewerConfig);
		
		xml.writeXML(new File(tempXml));
		
		// A new settings file is seeded from the previous one so viewer settings carry over. The
		// chosen path is then recorded as the latest.
		if (!FileTools.exists(viewerConfig) &&
			!getProject().getLastAlignmentConfig().isEmpty() &&
			FileTools.exists(getProject().getLastAlignmentConfig())) {
			FileTools.copyFile(getProject().getLastAlignmentConfig(), viewerConfig);
		}
		getProject().setLastAlignmentConfig(viewerConfig);

		Utils.info("Open alignment " + entry.getName());
		
		Runnable viewerThread = new Runnable() {
			@Override
			public void run() {
				Utils.info("Open alignment in thread");
				// The "child" argument is passed to the launcher together with the path of the
				// configuration written above.
				Launcher.main(new String[]{tempXml, "child"});
			}
		};
		(new Thread(viewerThread)).start();
	}
	
	public void calculateCoverage(List<ReferenceAlignment> list, List<ConfigOption> actives) {
		// The coverage options are saved under the plugin's name, and the job joins the exclusive
		// chain like findVariants.
		CoverageCalculatorPlugin cov = new CoverageCalculatorPlugin(list, actives);

		FrameWorkJob job = new FrameWorkJob(cov);
		getProject().setConfig(cov.getName(), actives);
		job.setPrevious(previousExclusive);
		previousExclusive = job;
		jobs.addJob(job);
		job.startJob();
	} 
	
	public void runFakeJob() {
		// Starts without joining the exclusive chain.
		FrameWorkJob job = new FrameWorkJob(new FakeJob());
		jobs.addJob(job);
		job.startJob();
	}
	
	public void setGui(FrameWorkWindow gui) {
		// The window has to be stored before checkUpdates and setupGUI run, because both call
		// methods on it.
		this.gui = gui;
		checkUpdates();
		setupGUI();
	}
	
	public FrameWorkWindow getGui() {
		return gui;
	}
	
	/**
	 * Null becomes the shared empty list. Because the check compares references, repeated null
	 * selections notify only once. A different list with the same contents still counts as a
	 * change.
	 */
	public void selectEntry(List<FrameWorkBaseElement> entries) {
		if (entries == null) {
			entries = Collections.emptyList();
		}
		if (entries != selected) {
			selected = entries;
			informSelectionListeners();
		}
	}
	
	/**
	 * Remove a job from the job manager
	 * @param job job to be removed
	 */
	public void removeJob(FrameWorkJob job) {
		jobs.removeJob(job);
	}
	
	
	/**
	 * @return patients
	 */
	public Patients getPatients() {
		return patients;
	}

	/**
	 * @return get current selection
	 */
	public List<FrameWorkBaseElement> getSelectedEntry() {
		return selected;
	}
	
	/**
	 * Get aligner with given id
	 * @param aligner aligner id
	 * @return aligner
	 */
	public Aligner getAligner(int aligner) {
		// Casts the plugin at this list index. An id outside 0 to getAligners()-1 throws
		// IndexOutOfBoundsException.
		return (Aligner) aligners.get(aligner);
	}
	
	/**
	 * @return number of alignment plugins
	 */
	public int getAligners() {
		return aligners.size();
	}
	
	/**
	 * Get SNP detection with the given id
	 * @param detector id of the plugin
	 * @return snp detection plugin
	 */
	public VariantScanner getVariantDetector(int detector) {
		// Casts the plugin at this list index; ids run from 0 to getVariantDetectors()-1.
		return (VariantScanner) scanners.get(detector);
		
	}
	
	/**
	 * Get variant detection plugins number
	 * @return number of variant detection plugins
	 */
	public int getVariantDetectors() {
		return scanners.size();
	}
	
	/**
	 * Get uniqueness plugins number
	 * @return number of uniqeness plugins
	 */
	public int getSimulators() {
		return uniqueness.size();
	}
	
	/**
	 * Get simulator
	 * @param id simulator id
	 * @return simulator
	 */
	public AbstractJob getSimulator(int id) {
		return (AbstractJob) uniqueness.get(id);
	}
	
	/**
	 * @return reference manager
	 */
	public ReferenceManagerXML getReferences() {
		return references;
	}
	
	/**
	 * Get configuration file
	 * @return configuration file
	 */
	public FrameWorkConfig getConfig() {
		return config;
	}
	
	/**
	 * Get known variants data set
	 * @return all known variants
	 */
	public KnownVariants getKnownVariants() {
		return variants;
	}
	
	public void reloadKnownVariants() {
		// Compares the path strings and creates a new data set only when the project now points to
		// a different file.
		if (!variants.getFile().equals(project.getKnownVariantsLocation())) {
			variants =  new KnownVariantsXML(project.getKnownVariantsLocation());
		}
	}
	
	public XMLProject getProject() {
		return project;
	}
	
	public int getDefaultVariantScannerId() {
		 // The default is always the first entry of the scanner list.
		 return 0;
	}
		

		
	/**
	 * Import a bam file into our framework
	 * @param patient patient
	 * @param dataType data type
	 * @param name name of the alignment
	 * @param references list of ids to be assigned to the alignment
	 * @param file file
	 * @param vcf vcf (optional)
	 */
	public FrameWorkJob importAlignment(Patient patient, SequencingType dataType, String name, int[] references, String file, 
			 String vcf, int activeScanner, List<ConfigOption> scannerOptions, FrameWorkJob previousJob) {
		// The import job is linked to previousJob only when one is given; previousExclusive is
		// neither read nor changed here. When a scanner is requested, its job is chained behind
		// the import and returned instead of the import job. Callers can therefore chain further
		// imports after the last job.
		BAMImporter importer = new BAMImporter(patient, dataType, name, references, file, vcf, this, getReferences());
		FrameWorkJob job = new FrameWorkJob(importer);
		if (previousJob != null) {
			job.setPrevious(previousJob);
		}
		jobs.addJob(job);
		job.startJob();
		
		// run scanner afterwards
		if (scannerOptions != null) {
			GroupedVariantsScanner plugin = new GroupedVariantsScanner(getRegionsOfInterest(), getKnownVariants(), importer, activeScanner, scannerOptions);
			FrameWorkJob scannerJob = new FrameWorkJob(plugin);
			scannerJob.setPrevious(job);
			jobs.addJob(scannerJob);
			scannerJob.startJob();
			return scannerJob;
		}
		return job;
	}
	
	/** 
	 * Add a reference to an already imported alignment
	 * 
	 * @param patient patient
	 * @param read alignment
	 * @param name name of the new alignment entry
	 * @param references list of ids to be assigned to the alignment
	 */
	public void addReferenceToAlignment(Patient patient, RawDataAlignment read, String name, int[] references) {
		// The importer is used only for its addReferences call, with no patient, source file or
		// VCF. No job is created, so the work runs on the calling thread.
		BAMImporter importer = new BAMImporter(null, read.getRawData().getDataType(), name, references, null, null, this, getReferences());
		importer.addReferences(patient, read, read.getAlignmentFile());
	}
	
	/**
	 * Update status of the dynamic grid
	 */
	public void updateGridStatus() {
		// Turning the grid off here tears down every published service and the lighthouse.
		if (!config.useDynamicGrid()) {
			stopDynamicGrid();
			return;
		}
		if (config.useDynamicGrid() && lighthouse == null) {
			lighthouse = new GensearchLighthouse();
		}
		
		// The password is set before any service is published so the POP-Java settings are in
		// place first.
		lighthouse.setPOPJavaPassword(config.getPopJavaPassword());
		
		// RMI, DIRMI and the daemon are updated in separate try blocks. A failure in one is logged
		// or printed and does not stop the others or the final lighthouse launch.
		try {
			updateRMI();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NotBoundException e) {
			e.printStackTrace();
		}

		try {
			updateDIRMI();
		} catch (RemoteException e) {
			Utils.logException(e);
		} catch (IOException e) {
			Utils.logException(e);
		}		
		
		try {
			updatePOPDeamon();
		} catch (Exception e) {
			e.printStackTrace();
		}
		lighthouse.launch();
	}
	
	private void updatePOPDeamon() {
		// Starts the daemon only when a password is set, the daemon is enabled and none is running
		// yet. It stops the daemon only when the password is empty or the daemon is disabled and
		// one is running. In every other case nothing changes.
		if (!config.getPopJavaPassword().isEmpty() && config.providePOPDeamon() && popJavaDeamonThread == null) {
			System.out.println("LAUNCH POP-Java DEAMON");
			POPJavaDeamon temp = new POPJavaDeamon(config.getPopJavaPassword());
			popJavaDeamon = temp;
			popJavaDeamonThread = new Thread(temp);
			popJavaDeamonThread.start();
			
			// The daemon is advertised on a fixed port.
			lighthouse.addAccessPoint(new GensearchNGSAccessPoint(GensearchNGSAccessPoint.ServiceType.POPJavaDeamon, 43424));
		} else if ((config.getPopJavaPassword().isEmpty() || !config.providePOPDeamon()) && popJavaDeamonThread != null) {
			if (lighthouse != null) {
				lighthouse.removeAccessPoint(GensearchNGSAccessPoint.ServiceType.POPJavaDeamon);
			}
			
			closePopJavaDeamon();
		}
	}
	
	/**
	 * Closes the daemon, then interrupts its thread, and forgets both.
	 */
	private void closePopJavaDeamon() {
		try {
			// Both the daemon and its thread must be non-null when this is called. An IOException
			// from close is ignored so the thread is still interrupted and both fields are
			// cleared.
			popJavaDeamon.close();
		} catch (IOException e) {
			// do nothing
		}
		popJavaDeamon = null;
		
		popJavaDeamonThread.interrupt();
		popJavaDeamonThread = null;
	}
	
	private void updateRMI() throws AccessException, RemoteException, NotBoundException {
		// Publishes the RMI worker when RMI is enabled and none is running. It withdraws the
		// worker and removes its access point when RMI is disabled and one is running; otherwise
		// nothing changes.
		if (config.provideRMI() && rmiWorkerNode == null) {
			System.out.println("LAUNCH RMI");
			rmiWorkerNode = new RemoteRMIWorkerNode(this);
			rmiWorkerNode.publish();
			lighthouse.addAccessPoint(new GensearchNGSAccessPoint(GensearchNGSAccessPoint.ServiceType.RMI, RemoteRMIWorkerNode.RMI_PORT));
		} else if (!config.provideRMI() && rmiWorkerNode != null) {
			if (rmiWorkerNode != null) {
				System.out.println("CLOSE RMI");
				if (lighthouse != null) {
					lighthouse.removeAccessPoint(GensearchNGSAccessPoint.ServiceType.RMI);
				}
				rmiWorkerNode.depublish();
				rmiWorkerNode = null;
			}
		}
	}
	
	private void updateDIRMI() throws IOException {
		// Works the same way as updateRMI, but for the DIRMI worker and its port.
		if (config.provideDIRMI() && dirmiWorkerNode == null) {
			System.out.println("LAUNCH DIRMI");
			dirmiWorkerNode = new RemoteDIRMIWorkerNode(this);
			dirmiWorkerNode.publish();
			lighthouse.addAccessPoint(new GensearchNGSAccessPoint(GensearchNGSAccessPoint.ServiceType.DIRMI, RemoteDIRMIWorkerNode.DIRMI_PORT));
		} else if (!config.provideDIRMI() && dirmiWorkerNode != null) {
			if (dirmiWorkerNode != null) {
				System.out.println("CLOSE DIRMI");
				if (lighthouse != null) {
					lighthouse.removeAccessPoint(GensearchNGSAccessPoint.ServiceType.DIRMI);
				}
				dirmiWorkerNode.depublish();
				dirmiWorkerNode = null;
			}
		}		
	}

	public void stopDynamicGrid() {
		// Does nothing once the lighthouse is null. The lighthouse is closed before the workers
		// are withdrawn. All the withdrawals share one try block, so an exception from one skips
		// the steps after it.
		if (lighthouse != null) {
			lighthouse.close();
			lighthouse = null;
			
			try {
				if (rmiWorkerNode != null) {
					rmiWorkerNode.depublish();
					rmiWorkerNode = null;
				}
				if (dirmiWorkerNode != null) {
					dirmiWorkerNode.depublish();
					dirmiWorkerNode = null;
				}
				if (popJavaDeamonThread != null) {
					closePopJavaDeamon();
				}
			} catch (NotBoundException e) {
				e.printStackTrace();
			} catch (AccessException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public GensearchLighthouse getLightHouse() {
		return lighthouse;
	}
	
	private void stopCloud() {
		cloudManager.stopInstances();
	}
	
	public void closeFramework() {
		// The cloud instances are stopped before the local grid services.
		stopCloud();
		stopDynamicGrid();
	}
	
	public boolean isPopEnabled() {
		return pop;
	}
	
	public RegionsOfInterest getRegionsOfInterest() {
		return regionsOfInterest;
	}
	
	public CloudManager getCloudManager() {
		return cloudManager;
	}

	public boolean isUpdated() {
		return updater.isUpdated();
	}
		 
	
	
	public void importAnalysisSettings(String source) throws IOException, ParserConfigurationException, SAXException {
		// Copies the filters, default aligner, scan flags, options and annotation choice straight
		// into the current project, then merges in references and region groups.
		AnalysisSettingsReader reader = new AnalysisSettingsXMLReader(source);
		getProject().setFilters(reader.getFilters());
		getProject().setDefaultAlignerName(reader.getDefaultAligner());
		getProject().setUseScanAfterAlignment(reader.scanAfterAlignment());
		getProject().setUseScanAfterImport(reader.scanAfterImport());
		getProject().setOptions(reader.getOptions());
		getProject().setUseExperimentalAnnotation(reader.useExperimentalAnnotation());
		
		ReferenceManagerXML refManager = getReferences();
		for (FrameWorkReference reference : reader.getReferences()) {
			boolean exists = false;
			for (int i = 0; i < refManager.getReferences(); i++) {
				FrameWorkReference referenceExisting = refManager.getReference(i);
				// A reference counts as existing when one already loaded has the same chromosome
				// and gene id. Only references without such a match are added.
				if (reference.getChromsome().equals(referenceExisting.getChromsome()) && 
						reference.getGeneId().equals(referenceExisting.getGeneId())) {
					exists = true;
				}
			}		
			if (!exists) {
				refManager.addReference(reference);
			}
		}
		
		RegionsOfInterest roiManager = getRegionsOfInterest();
		for (RegionGroupContainer group : reader.getRois()) {
			// Every region group from the file is added, even if the project already holds an
			// equal one.
			roiManager.addGroup(group, null);
		}
	}
}
