/*
 * Describes Staphylococcus agnetis as a single-chromosome genome whose versions are three strains.
 * A version index picks the same position in STRAINS and in STRAINS_VERSION, so the two arrays
 * must keep the same length and order.
 */
package genetics.lib.resources.genome.species;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;

public class StaphylococcusAgnetis extends Species {
    private static final String[] STRAINS = new String[]{"COL", "N315", "NCTC_8325"};
    /**
     * Parallel to STRAINS: index 1 pairs "N315" with "NC_002745".
     */
    private static final String[] STRAINS_VERSION = new String[]{"NC_002951", "NC_002745", "NC_007795"};

    @Override
    public int getId() {
        return 5;
    }

    @Override
    public String getName() {
        return "Staphylococcus agnetis";
    }

    @Override
    public int getChromosomes() {
        return 1;
    }

    @Override
    public String getChromosomeName(int index) {
        return ""+(index+1);
    }

    @Override
    public String getChromosomeNCBIName(Chromosome chr) {
        return null;
    }

    @Override
    public int getChromosomeId(String chromosome) {
        return 0;
    }

    @Override
    public int getVersions() {
        return STRAINS.length;
    }

    @Override
    public int getDefaultVersion() {
        return 0;
    }

    @Override
    public String getVersionName(int index) {
        if (index >= 0 && index < STRAINS.length) {
            return STRAINS[index];
        } else {
            return "";
        }
    }

    @Override
    public int getVersionId(String version) {
        // Case-insensitive search, so "n315" gives 1; an unknown strain gives -1.
        for (int i = 0; i < STRAINS.length; i++) {
            if (STRAINS[i].equalsIgnoreCase(version)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Returns the entry paired with a strain index, or an empty string when the index is out of
     * range, for example 3.
     */
    public String getStrainVersion(int index) {
        if (index >= 0 && index < STRAINS_VERSION.length) {
            return STRAINS_VERSION[index];
        } else {
            return "";
        }
    }




    @Override
    public int getChromosomePloidy(Patient.Gender gender, int chrIndex) {
        return 1;
    }

    @Override
    public int getChromosomeLength(int version, int chromosomeId) {
        // Only version 0, the COL strain, has a known length; the other strains return -1.
        if (version == 0) {
            return 2809422;
        } else {
            return -1;
        }
    }
}
