/*
 * Describes the human genome with 25 chromosome indexes: 0 to 21 for chromosomes 1 to 22, then 22
 * for X, 23 for Y and 24 for MT. The same numbering drives getChromosomeName, getChromosomeId,
 * getChromosomePloidy and getChromosomeLength, so all four must change together. Versions come
 * from the nested Version enum, keyed by its id field, with HG19 as the default. NCBI names are
 * built from the chromosome index plus, for HG18 only, a suffix chosen per chromosome.
 */
package genetics.lib.resources.genome.species;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.Utils;

public class Human extends Species {


    /**
     * Ids 0 to 2 are the real assemblies counted by getVersions; UNKNOWN, id -1, is what getById
     * returns for any other id.
     */
    public enum Version {
        HG18(0, "GRCh36", "hg18"),
        HG19(1, "GRCh37", "hg19"),
        HG38(2, "GRCh38", "hg38"),
        UNKNOWN(-1, "Unknown", "Unknown");;

        public int id;
        public String longName;
        public String shortName;

        Version(int id, String longName, String shortName) {
            this.id = id;
            this.longName = longName;
            this.shortName = shortName;
        }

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
        return 0;
    }

    @Override
    public String getName() {
        return "Human";
    }

    @Override
    public int getChromosomes() {
        return 25;
    }

    @Override
    public String getChromosomeName(int index) {
        // Indexes up to 21 are shown as their one-based number, so index 0 is "1" and index 21 is
        // "22".
        if (index <= 21) {
            return "" + (index+1);
        } else {
            switch (index) {
                case 22:
                    return "X";
                case 23:
                    return "Y";
                case 24:
                    return "MT";
                default:
                    return "Invalid";
            }
        }
    }

    @Override
    public String getChromosomeNCBIName(Chromosome chr) {
        // Converts the zero-based id to a one-based number and zero-pads it to six digits: id 6
        // gives chrId 7 and "NC_000007.", and id 22 gives "NC_000023.".
        int chrId = chr.getId() + 1;
        String name;
        if (chrId < 10) {
            name = "NC_00000" + chrId  + ".";
        } else {
            name = "NC_0000" + chrId + ".";
        }

        // Only HG18 appends a suffix, picked by chromosome number; for chrId 7 the result becomes
        // "NC_000007.12". For every other version the prefix is returned still ending in its dot.
        if (chr.getVersion() == Version.HG18.id) {
            switch (chrId) {
                case 1 :
                case 8 :
                case 10 :
                case 13 :
                case 17 :
                case 20 :
                case 22 :
                case 23 :
                    name += '9';
                    break;
                case 2 :
                case 3 :
                case 4 :
                case 6 :
                case 9 :
                case 12 :
                    name += "10";
                    break;
                case 5 :
                case 11 :
                case 15 :
                case 16 :
                case 18 :
                case 19 :
                case 24 :
                    name += '8';
                    break;
                case 14 :
                case 21 :
                    name += '7';
                    break;
                case 7 :
                    name += "12";
                    break;
            }
        } else if (chr.getVersion() == Version.HG19.id ||  chr.getVersion() == Version.HG38.id) {
        }



        return name;
    }

    @Override
    public int getVersions() {
        return 3;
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
        // Removes case and every "chr", so "chr7" and "7" both parse to 7 and return index 6; text
        // that does not parse takes the -1 fallback, fails the range check and is then matched
        // against x, y, mt or m.
        chromosome = chromosome.toLowerCase().replace("chr", "");

        int id = Utils.parseInt(chromosome, -1);
        if (id > 0 && id <= getChromosomes()) {
            return id - 1;
        }

        if (chromosome.equals("x"))
            return 22;
        if (chromosome.equals("y"))
            return 23;
        if (chromosome.equals("mt") || chromosome.equals("m"))
            return 24;
        return -1;
    }

    @Override
    public int getVersionId(String version) {
        // Tested in order: a string containing "18" or "36" is HG18, then one containing "20" or
        // "38" is HG38, and anything else, such as "hg19" or "GRCh37", is HG19.
        if (version.contains("18") || version.contains("36"))
            return Version.HG18.id;
        else if (version.contains("20") || version.contains("38"))
            return Version.HG38.id;
        else
            return Version.HG19.id;
    }

    @Override
    public int getDefaultVersion() {
        return Version.HG19.id;
    }

    /**
     * Any gender value other than Male, including null, takes the female counts of two X and no Y.
     */
    @Override
    public int getChromosomePloidy(Patient.Gender gender, int chrIndex) {
        if (chrIndex == 22) {    // X chromosome
            return gender == Patient.Gender.Male ? 1 : 2;
        } else if (chrIndex == 23) { // Y chromosome
            return gender == Patient.Gender.Male ? 1 : 0;
        } else if (chrIndex == 24) { // Mito chromosome
            return 100;
        } else {                  // Any other chromosome
            return 2;
        }
    }

    @Override
    public int getChromosomeLength(int version, int chromosomeId) {
        // Only HG19 has a table of lengths, indexed as in getChromosomeName, so index 22, X, gives
        // 155270560; any other version returns -1.
        if (version == Version.HG19.id) {
            switch (chromosomeId) {
                case 0:
                    return 249250621;
                case 1:
                    return 243199373;
                case 2:
                    return 198022430;
                case 3:
                    return 191154276;
                case 4:
                    return 180915260;
                case 5:
                    return 171115067;
                case 6:
                    return 159138663;
                case 7:
                    return 146364022;
                case 8:
                    return 141213431;
                case 9:
                    return 135534747;
                case 10:
                    return 135006516;
                case 11:
                    return 133851895;
                case 12:
                    return 115169878;
                case 13:
                    return 107349540;
                case 14:
                    return 102531392;
                case 15:
                    return 90354753;
                case 16:
                    return 81195210;
                case 17:
                    return 78077248;
                case 18:
                    return 59128983;
                case 19:
                    return 63025520;
                case 20:
                    return 48129895;
                case 21:
                    return 51304566;
                case 22:
                    return 155270560;
                case 23:
                    return 59373566;
                case 24:
                    return 16571;
                default:
                    // Indexes outside 0 to 24 get a fixed 250000000 rather than -1.
                    return 250000000;
            }
        }
        return -1;
    }


}
