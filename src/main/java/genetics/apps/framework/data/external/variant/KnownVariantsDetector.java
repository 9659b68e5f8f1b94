package genetics.apps.framework.data.external.variant;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.PatientsXML;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.gui.tools.variants.alignment.updaters.FileAnnotater;
import genetics.lib.data.variants.AlignmentStored;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.PatientStored;
import genetics.lib.data.variants.VariantReader;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.data.variants.Variants;
import genetics.lib.data.variants.VariantsReaderFactory;
import genetics.lib.data.variants.writer.VariantsWriter;
import genetics.lib.data.variants.writer.VariantsWriterFactory;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.store.VariantInfoManager;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Triplet;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.HGVSDNA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.UnsupportedDataTypeException;

/**
 * Second stage of the analysis, adds known variants informations to variant
 * data.
 * 
 * 
 */
public class KnownVariantsDetector extends AbstractJob {

    /**
     * VariantFile currently being analysed
     */
    private Variants variantFile;

    /**
     * Alignment whose variants file is analysed.
     */
    private ReferenceAlignment alignment;
    /**
     * Enable checks inside cached Known Variants.
     */
    private final boolean checkCache = true;
    /**
     * list of variants, will be used to find the corresponding entries in the
     * variants file.
     */
    private final List<MergedVariant> variants;

    /**
     * Set of files used as annotation sources.
     */
    private final Set<String> annotationFiles = new HashSet<>();
    
    /**
     * String start for variants without patient name.
     */
    public static final String FAKE_PATIENT_NAME_START = "¶";
    
    /**
     * If true, variants are checked with the slow full annotation instead of the cache.
     */
    private boolean fullAnnotate = false;
    
	/**
	 * Creates a new instance. Loads the list of known variants during
	 * construction in order to allow the instance to be reused between scans.
	 *
	 * @param knownVariants
	 *            KnownVariants data to be used during the analysis.
	 */
    public KnownVariantsDetector(KnownVariants knownVariants) {
        // Known variants are merged once here, so a single instance can scan several alignments in
        // turn.
        this.variants = loadData(knownVariants);
    }

	public void setFullAnnotation(boolean fullAnnotate) {
		this.fullAnnotate = fullAnnotate;
	}
	
	
    /**
     * Sets which alignment is under scan, closing the previously loaded variants file.
     * @param alignment alignment to scan
     */
    public void setAlignmment(ReferenceAlignment alignment) {
    	// Dropping the loaded file forces the next runJob to read the new alignment's variants
    	// file.
    	this.alignment = alignment;
        if(variantFile != null) {
        	variantFile.close();
        	variantFile = null;
        }
    }
    
    /**
     * Add a file to annotate from.
     * @param file name of the file to be added.
     */
    public void addAnnotationSource(String file) {
    	// A set, so the same path added twice is read only once.
    	annotationFiles.add(file);
    }
    
    /**
     * Clear annotation sources.
     */
    public void cleanAnnotationSources(){
    	annotationFiles.clear();
    }
    
    /**
     * Annotates data using the annotation source files.
     * @param variants variants to be annotated.
     * 
     * @throws FileNotFoundException file could not be found or opened.
     * @throws IOException file could not be read correctly.
     */
	private void annotateLocally(Variants variants) throws FileNotFoundException, IOException {
		// Every source file is read in full on each call. Only entries on the variants' chromosome
		// are applied.
		for (String file : annotationFiles) {
			VariantReader reader = VariantsReaderFactory.createReader(new File(file));
			while (reader.hasNext()) {
				VariantGensearch entry = reader.next();
				if(entry.getPosition() == 32893636) {
					System.out.println("Debug");
				}
				if (variants.getChromosome().equals(entry.getChromosome())) {
					FileAnnotater.annotate(entry, variants);
				}
			}
			reader.close();
		}
	}
	
	/**
	 * Main analysis method, compares each variant inside the loaded variants
	 * file to the saved variants in KnownVariants. At the end of the process,
	 * the variants file is overwritten with the annotated variants.
	 */
    @Override
    public void runJob() {
        int knownTotal = variants.size();
        int index = 0;
        Set<String> phenotypes = new HashSet<>();
        int count = 0;
        // The reference offset is passed to the loader so file positions line up with known
        // variant positions.
        int offset = alignment.getReferenceOffset();
        try {
            // An unsupported file type is only logged here. Loading is retried at the first known
            // variant that matches this alignment.
            variantFile = Variants.createFromFile(alignment.getVariants(), alignment.getReferenceChromosome(), offset);
            variantFile.load();
        } catch (UnsupportedDataTypeException e) {
        	Utils.logException(e);
        }
        for (MergedVariant var : variants) {
            // Only known variants on the same chromosome name and reference version are compared.
            if (alignment.getReferenceChromosomeName().equals(var.getChromosome())
                    && alignment.getReferenceVersion().equals(var.getReferenceVersion())) {
            	if(variantFile == null) {
                    try {
						variantFile = Variants.createFromFile(alignment.getVariants(), alignment.getReferenceChromosome(), offset);
						variantFile.load();
					} catch (UnsupportedDataTypeException e) {
						Utils.logException(e);
					}
                }
            	int position = var.getPosition();
            	if(variantFile != null) {
	                // The lookup covers a single position. A match needs the known genomic name to
	                // contain the file variant's simple name.
	                List<VariantGensearch> stored = variantFile.getRegion(position, position);
	                for (VariantGensearch tmp : stored) {
	                    if (var.getName().contains(HGVSDNA.getSimpleVariantName(tmp))) {
	                        for (String pheno : var.getPhenotypes()) {
	                            String phenotype = pheno.toLowerCase();
	                            // Phenotypes are lower-cased and then capitalised, for example
	                            // "BREAST CANCER" becomes "Breast cancer", so case variants
	                            // collapse in the set. This relies on MergedVariant storing only
	                            // non-empty phenotypes, since an empty one would make substring
	                            // throw.
	                            String start = phenotype.substring(0, 1).toUpperCase();
	                            String end = phenotype.substring(1);
	                            phenotypes.add(start + end);
	                        }
	                        // Counts every matching known/file variant pair, not distinct file
	                        // variants.
	                        count++;
	                    }
	                }
            	} else {
            		Utils.warning("Could not load the specified variants file: "+alignment.getVariants());
            	}
            }
            index++;
            // Progress runs over all known variants, including those skipped for another
            // chromosome or version.
            setProgress((int) (((double) index / knownTotal) * 100));
        }
        if(variantFile != null) {
			VariantInfoManager variantInfos = new VariantInfoManager(
					alignment.getReferenceChromosome());
			for (VariantGensearch var : variantFile.getAll()) {
				if(var.getPosition() == 32893636) {
    				System.out.println("Debug");
    			}
				// Full annotation uses the slow check. Otherwise only the cache is consulted.
				if(fullAnnotate) {
					variantInfos.checkVariantSlow(var);
				}else{
					variantInfos.checkVariantCache(var);
				}
			}
	
			try {
				// Local source files are applied after the info manager pass.
				annotateLocally(variantFile);
				
			} catch (IOException e) {
				Utils.logException(e);
			}
        }
        if(variantFile != null) {
            try {
            	// The variants are copied before closing, because the writer then overwrites the
            	// same file path.
            	List<VariantGensearch> tempList =  new ArrayList<>(variantFile.getAll());
            	variantFile.close();
            	
                // The variants file is replaced by the annotated variants, each written under the
                // alignment's chromosome name.
                VariantsWriter writer = VariantsWriterFactory.createWriter(new File(alignment.getVariants()), alignment.getSpecies(), alignment.getReferenceChromosome().getVersion(), "",
                		new String[]{""}
                );
                for(VariantGensearch tmp : tempList) {
                	writer.write(alignment.getReferenceChromosomeName(), tmp);
                }
                writer.close();
            } catch (IOException e) {
                Utils.logException(e);
            }
        }
        Utils.info("Variant detection done");
        // Results are saved even when no variants file could be loaded, in which case the count is
        // 0 and there are no phenotypes.
        saveResult(phenotypes, count);
        finished();
    }
    
    /**
     * Saves the results of the analysis, in the ReferenceAlignment related to the
     * analysed alignment.
     *
     * @param phenotypes list of phenotypes found for the alignment.
     * @param variants number of variants found for the alignment.
     */
    private void saveResult(Set<String> phenotypes, int variants) {
        List<String> phenotypeList = new ArrayList<>();
        phenotypeList.addAll(phenotypes);
        alignment.setKnownVariants(variants, phenotypeList);
    }
    
    /**
     * Builds a display name for a patient.
     *
     * @param patient patients informations
     * @return the patient name, empty if nothing is known
     */
    public static String getPatientName(Patient patient) {
        // Gives "Last First ( id ) " (with a trailing space) when names exist, or the id alone
        // otherwise. A null patient or one with nothing known gives "".
        String name = "";
        if (patient != null) {
            if (!patient.getLastName().isEmpty()) {
                name += patient.getLastName() + " " + patient.getFirstName();
            } else if (!patient.getName().isEmpty()) {
                name += patient.getName();
            }
            if (!patient.getPatientId().isEmpty()) {
                if (!name.isEmpty()) {
                    name += " ( " + patient.getPatientId() + " ) ";
                } else {
                    name = patient.getPatientId();
                }
            }
        }
        return name;
    }
	
	/**
	 * Loads all the information from the KnownVariants file, and return the new
	 * Data type.
	 *
	 * Warnings are emitted when patients or projects cannot be found. Patients
	 * without a name are reported with a generated value built from the
	 * project and the patient id.
	 *
	 * @param knownVariants
	 *            variants to be merge together
	 * @return Returns a list of MergedVariants, should not contain duplicates.
	 */
    public static List<MergedVariant> loadData(KnownVariants knownVariants) {
        Map<String, MergedVariant> variantsMap = new HashMap<>();
        // Projects and patient lists are cached by path, so each file is loaded once per call.
        Map<String, XMLProject> projectCache = new HashMap<>();
        Map<String, PatientsXML> patientsCache = new HashMap<>();
        for (Pair<String, String> patientID : knownVariants.getPatients()) {
            PatientStored patientStored = knownVariants.getPatient(patientID.a, patientID.b);
            if (patientStored == null) {
                Utils.warning("Could not find " + patientID.a + " " + patientID.b);
            } else {
                String project = patientStored.getProject();
                if (!projectCache.containsKey(project)) {
                	if(!new File(project).exists()) {
                		Utils.warning("Could not find project "+project);
                	}
                    // A project that cannot be found is still constructed after the warning.
                    projectCache.put(project, new XMLProject(project,true));
                }
                XMLProject tempProject = projectCache.get(project);
                String projectName = tempProject.getBestName();
                if (!patientsCache.containsKey(tempProject.getPatientsLocation())) {
                    PatientsXML tempPatients = new PatientsXML(true);
                    if (!new File(tempProject.getPatientsLocation()).exists()) {
                        Utils.warning("(2)Could not find patients for " + tempProject.getPatientsLocation());
                    }
                    tempPatients.loadConfig(tempProject.getPatientsLocation(), null);
                    patientsCache.put(tempProject.getPatientsLocation(), tempPatients);
                }
                PatientsXML tempPatients = patientsCache.get(tempProject.getPatientsLocation());
                if (tempPatients != null) {
                    Patient generic = tempPatients.getPatientByInternalId(patientStored.getId());
                    String patientName = getPatientName(generic);
                    if (patientName.isEmpty()) {
                        // Generated names start with FAKE_PATIENT_NAME_START and combine the
                        // project path hash with the stored id, so they stay distinct per project.
                        patientName = FAKE_PATIENT_NAME_START + project.hashCode() + "#" + patientStored.getId();
                    }
                    for (String alignmentId : knownVariants.getAlignments(patientID.a, patientID.b)) {
                        AlignmentStored alignment = knownVariants.getAlignment(patientID.a, patientID.b, alignmentId);
                        List<VariantStored> variantList = knownVariants.getVariants(patientID.a, patientID.b, alignmentId);
                        for (int varIndex = 0; varIndex < variantList.size(); varIndex++) {
                            VariantStored variant = variantList.get(varIndex);
                            // The key concatenates version, species, chromosome and genomic HGVS
                            // with no separator. The same variant seen in several patients or
                            // alignments merges into one entry.
                            String key = alignment.getVersion() + alignment.getSpecies() + variant.getChromosomeName() + variant.getGenomicHGVS();
                            MergedVariant stored = variantsMap.get(key);
                            Triplet<String, String, String> index = new Triplet<>(patientID.a, patientID.b, alignmentId);
                            if (stored == null) {
                                stored = new MergedVariant(variant, index);
                                variantsMap.put(key, stored);
                            } else {
                                stored.addVariant(variant, index);
                            }
                            stored.addProject(project, projectName);
                            stored.setSpecies(alignment.getSpecies());
                            stored.setReferenceVersion(alignment.getVersion());
                            // A patient name is added once per merged variant, so it can appear
                            // several times in the list.
                            stored.addPatient(patientName);
                            stored.addType(variant.getType());
                        }
                    }
                } else {
                    Utils.warning("Could not find patients for " + tempProject.getPatientsLocation());
                }
            }
        }
        List<MergedVariant> list = new ArrayList<>(variantsMap.values());
        //adds generic variants
        for(int i = 0; i<knownVariants.getGenericVariants().size(); i++) {
        	VariantStored stored = knownVariants.getGenericVariants().get(i);
        	MergedVariant var = new MergedVariant(stored, new Triplet<>(null,null,null));
        	var.addType(stored.getType());
        	list.add(var);
        }
        return list;
    }

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}
    @Override
    public String getName() {
        return "Known variants detector"; 
    }

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public String getContextName() {
		// Valid only after setAlignmment, and the alignment needs a linked patient.
		return alignment.getRawAlignment().getRawData().getPatient().getName();
	}

}
