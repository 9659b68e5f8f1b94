package genetics.lib.resources.genome.species;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;

public class Elegans extends Species {


    /**
     * The real versions have ids 0 to 4 in order; each constant also carries a long and a short
     * name.
     */
    public enum Version {
        CE1(0, "WS100", "ce1"),
        CE2(1, "WS120", "ce2"),
        CE4(2, "WS170", "ce4"),
        CE6(3, "WS190", "ce6"),
        CE10(4, "WS220", "ce10"),
        UNKNOWN(-1, "Unknown", "Unknown");

        public int id;
        public String longName;
        public String shortName;

        Version(int id, String longName, String shortName) {
            this.id = id;
            this.longName = longName;
            this.shortName = shortName;
        }

        /**
         * Scans every constant for a matching id and falls back to UNKNOWN, so an id of 7 gives
         * UNKNOWN rather than null.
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
        return 1;
    }

    @Override
    public String getName() {
        return "C.Elegans";
    }

    @Override
    public int getChromosomes() {
        return 6;
    }

    @Override
    public String getChromosomeName(int index) {
        switch (index) {
            case 0:
                return "I";
            case 1:
                return "II";
            case 2:
                return "III";
            case 3:
                return "IV";
            case 4:
                return "V";
            case 5:
                return "X";
            default:
                return "Invalid";
        }
    }

    @Override
    public String getChromosomeNCBIName(Chromosome chr) {
        return null;
    }

    @Override
    public int getVersions() {
        // Subtracts one so UNKNOWN is not counted: six constants give 5.
        return Version.values().length - 1;
    }

    @Override
    public String getVersionName(int index) {
        for (Version version : Version.values()) {
            if (index == version.id) {
                return version.shortName;
            }
        }
        return  "";
    }

    @Override
    public int getChromosomeId(String chromosome) {
        // Lower-casing and removing every "chr" lets "chrIV", "IV" and "iv" all reach "iv", which
        // maps to 3; anything unmatched gives -1.
        chromosome = chromosome.toLowerCase().replace("chr", "");

        if (chromosome.equals("i"))
            return 0;
        if (chromosome.equals("ii"))
            return 1;
        if (chromosome.equals("iii"))
            return 2;
        if (chromosome.equals("iv"))
            return 3;
        if (chromosome.equals("v"))
            return 4;
        if (chromosome.equals("x"))
            return 5;
        return -1;
    }

    @Override
    public int getVersionId(String version) {
        // Only "ce6", in any case, selects CE6; every other string, including "ce1", gives CE10's
        // id, 4.
        if (version.equalsIgnoreCase("ce6"))
            return Version.CE6.id;
        else
            return Version.CE10.id;
    }

    @Override
    public int getDefaultVersion() {
        return Version.CE10.id;
    }

    @Override
    public int getChromosomePloidy(Patient.Gender gender, int chrIndex) {
        return 2;
    }

    @Override
    public int getChromosomeLength(int version, int chromosomeId) {
        return -1;
    }


}
