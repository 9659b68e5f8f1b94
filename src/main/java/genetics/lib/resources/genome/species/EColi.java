/*
 * Describes E. coli as a genome with one chromosome, labelled "1", and one version, "default", at
 * id 0. Every lookup returns a fixed value whatever arguments it is given.
 */
package genetics.lib.resources.genome.species;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;

public class EColi extends Species {

    @Override
    public int getId() {
        return 3;
    }

    @Override
    public String getName() {
        return "E.Coli";
    }

    @Override
    public int getChromosomes() {
        return 1;
    }

    @Override
    public String getChromosomeName(int index) {
        // Turns the zero-based index into a one-based label, so index 0 gives "1"; the index is
        // not range-checked.
        return ""+(index+1);
    }

    @Override
    public String getChromosomeNCBIName(Chromosome chr) {
        return null;
    }

    @Override
    public int getChromosomeId(String chromosome) {
        // Any string maps to index 0, the only chromosome, so no name is ever rejected.
        return 0;
    }

    @Override
    public int getVersions() {
        return 1;
    }

    @Override
    public String getVersionName(int index) {
        return "default";
    }

    @Override
    public int getVersionId(String version) {
        return 0;
    }

    @Override
    public int getDefaultVersion() {
        return 0;
    }

    @Override
    public int getChromosomePloidy(Patient.Gender gender, int chrIndex) {
        return 1;
    }

    @Override
    public int getChromosomeLength(int version, int chromosomeId) {
        // The same length is returned for every version and chromosome id.
        return 5386;
    }
}
