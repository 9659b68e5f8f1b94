/*
 * Answers the Species methods for a species with id -1, empty names, one chromosome and one
 * version, returning fixed values that ignore every argument.
 */
package genetics.lib.resources.genome.species;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;

public class UnknownSpecies extends Species {

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public int getChromosomes() {
        return 1;
    }

    @Override
    public String getChromosomeName(int index) {
        return "";
    }

    @Override
    public String getChromosomeNCBIName(Chromosome chr) {
        return "";
    }

    @Override
    public int getChromosomeId(String chromosome) {
        // Any chromosome string maps to index 0, the single chromosome that getChromosomes
        // reports.
        return 0;
    }

    @Override
    public int getVersions() {
        return 1;
    }

    @Override
    public int getDefaultVersion() {
        return 0;
    }

    @Override
    public String getVersionName(int index) {
        return "";
    }

    @Override
    public int getVersionId(String version) {
        return 0;
    }

    @Override
    public int getChromosomePloidy(Patient.Gender gender, int chrIndex) {
        return 1;
    }

    @Override
    public int getChromosomeLength(int version, int chromosomeId) {
        // Length is -1 for every version and chromosome, the same value the other species return
        // when they have no length.
        return -1;
    }

}
