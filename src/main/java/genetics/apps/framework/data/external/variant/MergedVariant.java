package genetics.apps.framework.data.external.variant;

import genetics.lib.data.variants.VariantStored;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Triplet;
import genetics.lib.tools.Utils;
import genetics.lib.tools.enums.ValidationState;
import genetics.lib.tools.variants.Consequence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fuse multiple variants together to create a refined set of variants.
 *
 */
public class MergedVariant {

    /**
     * Stored indexes of variants that were merged, the first two entries of
     * the triplet identify the patient in KnownVariants, the last one is the
     * alignment ID.
     *
     */
    private final List<Triplet<String, String, String>> indexes = new ArrayList<>();

    /**
     * Project files associated to the variants.
     */
    private final Set<String> projects = new HashSet<>();

    /**
     * Project names associated to the variants.
     */
    private final Set<String> projectNames = new HashSet<>();

    /**
     * Reference version of the variants.
     */
    private String referenceVersion = "hg19";

    /**
     * Species associated to the variants.
     */
    private String species = "Human";

    /**
     * Chromosome of the variants.
     */
    private String chromosome = "";

    /**
     * Gene name of the variants.
     */
    private String gene = "";

    /**
     * Variant's genomic HGVS name.
     */
    private String name = "";

    /**
     * variant's coding hgvs.
     */
    private String coding = null;

    /**
     * List of phenotypes associated to the variants.
     */
    private final Set<String> phenotype = new HashSet<>();

    /**
     * Position of the variants.
     */
    private int position;

    /**
     * Most recent save time among the merged variants.
     */
    private long firstSight = -1;

    /**
     * Total count of this variant across the merged variants.
     */
    private int count = 0;

    /**
     * Patient names linked to this variants.
     */
    private final List<String> patients = new ArrayList<>();

    /**
     * Type of variants.
     */
    private final List<VariantGensearch.MarkedType> types = new ArrayList<>();

    /**
     * Pair of names and time of this variant.
     */
    private final List<Pair<String, Long>> reporters = new ArrayList<>();

    /**
     * Validation state of the variant.
     */
    private ValidationState validated = ValidationState.Neutral;

    /**
     * Consequence of the merged variant.
     */
    private Consequence consequence = null;

    /**
     * List of known variants ids.
     */
    private Set<String> ids = new HashSet<>();

	/**
	 * Creates a new MergedVariant based on the passed variants, if more
	 * variants have the same name and positions, they should be merged together
	 * by adding them one by one with addVariant, to merge duplicates.
	 *
	 * @param variant
	 *            VariantStored object that should be tracked.
	 * @param index
	 *            Location of the variant inside the saved knownVariants.
	 */
    MergedVariant(VariantStored variant, Triplet<String, String, String> index) {
        // The first variant fills the fields that keep their first value.
        addVariant(variant, index);
    }

    /**
     * Adds a project associated to the variant.
     *
     * @param file project's file
     * @param name project's name
     */
    public void addProject(String file, String name) {
        projects.add(file);
        projectNames.add(name);
    }

    /**
     * Add a variants to this variants, Pretends all the variants passed are
     * taken from the same projects, if they are not they are still added.
     * However, properties can be set to the wrong values (for variants that
     * should be on the name project, take the first merged in with this
     * instance).
     *
     * @param variant variant to merge in
     * @param index location of the variant inside the saved knownVariants
     */
    public final void addVariant(VariantStored variant, Triplet<String, String, String> index) {
        // While the state is Neutral, each variant's state replaces it. The first non-Neutral
        // state is kept from then on.
        if (!(validated == ValidationState.Neutral)) {
        } else {
            validated = variant.getValidationState();
        }
        // Chromosome, gene and name keep the first non-empty value seen.
        if (chromosome.isEmpty()) {
            chromosome = variant.getChromosomeName();
        }
        if (gene.isEmpty()) {
            gene = variant.getGene();
        }
        if (name.isEmpty()) {
            name = variant.getGenomicHGVS();
        }
        if (!variant.getPhenotype().isEmpty()) {
            phenotype.add(variant.getPhenotype());
        }
        // The first coding HGVS is kept. Any mismatch sets it to "", and it then stays "".
        if (coding == null) {
            coding = variant.getCodingHGVS();
        } else {
            if (!coding.equals(variant.getCodingHGVS())) {
                //set empty if two different coding hgvs are found.
                coding = "";
            }
        }
        //use the worst consequence
        if (consequence == null) {
            consequence = variant.getWorstConsequence();
        } else if ((consequence.getType().type <= 0 || consequence.getType().type > Consequence.getConsequenceType(variant.getWorstConsequence())) && (variant.getWorstConsequence() != null)) {
            if (variant.getWorstConsequence().getType().type > 0) {
                consequence = variant.getWorstConsequence();
                Utils.warning("Fixed consequence");
            }
        }
        // The position is overwritten each time, so the last variant merged wins.
        position = variant.getPosition();
        // Starts at -1 and keeps the largest save time seen so far.
        firstSight = Math.max(firstSight, variant.getSaveTime());
        String reporter = "";
        if (variant.getReportersName().size() > 0) {
            reporter = variant.getReportersName().get(0);
        }
        // The first reporter is paired with the running maximum save time. For example, times 10
        // then 5 give the second variant's first reporter 10. The other reporters get -1.
        reporters.add(new Pair<>(reporter, firstSight));
        for (int i = 1; i < variant.getReportersName().size(); i++) {
            reporters.add(new Pair<>(variant.getReportersName().get(i), -1L));
        }
        if (variant.getCustomKnownName() != null) {
            // Ids are split on ";" and trimmed. Empty ids, those starting with "Local" and "no" in
            // any case are dropped, so "rs1; Local3; NO" keeps only "rs1".
            for (String id : variant.getCustomKnownName().split(";")) {
                id = id.trim();
                if (!id.isEmpty() && !id.startsWith("Local") && !id.equalsIgnoreCase("no")) {
                    ids.add(id);
                }
            }
        }
        // Counts add up across all merged variants.
        count += variant.getCount();
        indexes.add(index);
    }

    /**
     * Checks is the merged variants contains the specified reporter.
     *
     * @param name text searched in the reporter names, case insensitive
     *
     * @return true if a reporter match, false otherwise
     */
    public boolean containsReporter(String name) {
        // An empty search matches every variant, even one with no reporters.
        if (name.isEmpty()) {
            return true;
        }
        for (Pair<String, Long> report : reporters) {
            // The match is a case-insensitive substring search.
            if (report.a.toLowerCase().contains(name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a patient name to this variants.
     *
     * @param patient name of the patient
     */
    public void addPatient(String patient) {
        this.patients.add(patient);
    }

    /**
     * Gets all the patients names linked to this variants.
     *
     * @return list of patients names
     */
    public List<String> getPatients() {
        // Returns the live list, so changes made by callers affect this variant.
        return patients;
    }

    /**
     * Gets a variants object with all the currently known attributes.
     *
     * @return new variants store
     */
    public VariantStored getVariant() {
        VariantStored stored = new VariantStored(getPosition());
        stored.setChromosome(getChromosome());
        stored.setGene(getGene());
        stored.setGenomicHGVS(getName());
        stored.setSaveTime(firstSight);
        stored.setCount(count);
        stored.setType(getType());
        stored.setWorstConsequence(consequence);
        return stored;
    }

    /**
     * Sets the species associated.
     *
     * @param species
     */
    public void setSpecies(String species) {
        this.species = species;
    }

    /**
     * Sets the reference version.
     *
     * @param version as String
     */
    public void setReferenceVersion(String version) {
        this.referenceVersion = version;
    }

    public int getSize() {
        return indexes.size();
    }

    public String getSpecies() {
        return species;
    }

    public String getChromosome() {
        return chromosome;
    }

    public String getReferenceVersion() {
        return referenceVersion;
    }

    public String getGene() {
        return gene;
    }

    public String getName() {
        return name;
    }

    public String getCodingHGVS() {
        return coding;
    }

    public List<String> getPhenotypes() {
        return new ArrayList<>(phenotype);
    }

    public int getProjects() {
        return projects.size();
    }

    public ValidationState getValidationState() {
        return validated;
    }

    public String getProjectName(int index) {
        if (projectNames.size() <= index) {
            return "";
        }
        // Names come from a set, so an index does not correspond to insertion order or to the
        // project files. An index beyond the size gives "".
        return (String) projectNames.toArray()[index];
    }

    public Triplet<String, String, String> getIndex(int index) {
        return indexes.get(index);
    }

    public int getPosition() {
        return position;
    }

    public void addType(VariantGensearch.MarkedType type) {
        types.add(type);
    }

    /**
     * Gets the type of variants. Return NotMarked if multiple types are
     * observed.
     *
     * @return marked type of variants
     */
    public VariantGensearch.MarkedType getType() {
        // Gives NotMarked when no type was added or when the types differ.
        if (types.size() == 0) {
            return VariantGensearch.MarkedType.NotMarked;
        }
        VariantGensearch.MarkedType base = types.get(0);
        for (VariantGensearch.MarkedType type : types) {
            if (type != base) {
                return VariantGensearch.MarkedType.NotMarked;
            }
        }
        return base;
    }

    public List<VariantGensearch.MarkedType> getTypes() {
        return types;
    }

    public List<Pair<String, Long>> getReporters() {
        return reporters;
    }

    public List<String> getIds() {
        return new ArrayList<>(ids);
    }

}
