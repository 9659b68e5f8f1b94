/*
 * Describes the mouse genome with 22 chromosome indexes: 0 to 18 for chromosomes 1 to 19, 19 for
 * X, 20 for Y and 21 for MT. Naming, id lookup and ploidy all rely on that numbering. Versions are
 * MM9 and MM10 in the nested Version enum, with MM10 the default. There is no NCBI name table or
 * length data, so those methods return an empty string and -1.
 */
package genetics.lib.resources.genome.species;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.Utils;

public class Mouse extends Species {

    public enum Version {
        MM9(0, "GRCm37", "mm9"),
        MM10(1, "GRCm38", "mm10"),
        UNKNOWN(-1, "UNKNOWN", "UNKNOWN");

        public int id;
        public String longName;
        public String shortName;

        Version(int id, String longName, String shortName) {
            this.id = id;
            this.longName = longName;
            this.shortName = shortName;
        }

        /**
         * Linear scan by id with an UNKNOWN fallback, which getVersionName relies on to turn an
         * unlisted index into "UNKNOWN".
         */
        public static Version getById(int id) {
            for (Version version : values()) {
                if (version.id == id) {
                    return version;
                }
            }
            return Version.UNKNOWN;

        }
    }

    @Override
    public int getId() {
        return 4;
    }

    @Override
    public String getName() {
        return "Mouse";
    }

    @Override
    public int getChromosomes() {
        return 22;
    }

    @Override
    public String getChromosomeName(int index) {
        if (index <= 18) {
            return "" + (index+1);
        } else {
            switch (index) {
                case 19:
                    return "X";
                case 20:
                    return "Y";
                case 21:
                    return "MT";
                default:
                    return "Invalid";
            }
        }
    }

    @Override
    public String getChromosomeNCBIName(Chromosome chr) {
        return "";
    }

    @Override
    public int getChromosomeId(String chromosome) {
        chromosome = chromosome.toLowerCase().replace("chr", "");

        // After removing case and "chr", numbers 1 to 22 return their value minus one, so "chr5"
        // gives 4; text that does not parse falls through to the X, Y and MT checks.
        int id = Utils.parseInt(chromosome, -1);
        if (id > 0 && id <= getChromosomes()) {
            return id - 1;
        }

        if (chromosome.equals("x"))
            return 19;
        if (chromosome.equals("y"))
            return 20;
        if (chromosome.equals("mt") || chromosome.equals("m"))
            return 21;
        return -1;
    }

    @Override
    public int getVersions() {
        // Excludes UNKNOWN, leaving 2.
        return Version.values().length - 1;
    }

    @Override
    public int getDefaultVersion() {
        return Version.MM10.id;
    }

    @Override
    public String getVersionName(int index) {
        return Version.getById(index).shortName;
    }

    @Override
    public int getVersionId(String versionName) {
        // Matches the exact, case-sensitive short or long name, so "mm10" and "GRCm38" give 1 but
        // "MM10" gives -1, UNKNOWN's id.
        for (Version version : Version.values()) {
            if (version.shortName.equals(versionName) || version.longName.equals(versionName)) {
                return version.id;
            }
        }
        return Version.UNKNOWN.id;
    }

    /**
     * Any gender value other than Male gets two X copies and no Y.
     */
    @Override
    public int getChromosomePloidy(Patient.Gender gender, int chrIndex) {
        if (chrIndex == 19) {    // X chromosome
            return gender == Patient.Gender.Male ? 1 : 2;
        } else if (chrIndex == 20) { // Y chromosome
            return gender == Patient.Gender.Male ? 1 : 0;
        } else if (chrIndex == 21) { // Mito chromosome
            return 100;
        } else {                  // Any other chromosome
            return 2;
        }
    }

    @Override
    public int getChromosomeLength(int version, int chromosomeId) {
        return -1;
    }
}
