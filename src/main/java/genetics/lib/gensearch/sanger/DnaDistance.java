/*
 * Tests case-insensitively whether two nucleotide letters can match: equal letters, an N on either
 * side, or both in one of four groups, each a base plus the IUPAC ambiguity codes that include it.
 */
package genetics.lib.gensearch.sanger;

public class DnaDistance {

    public static boolean get(char aa0, char aa1) {

        String s0 = (aa0 + "").toUpperCase();
        String s1 = (aa1 + "").toUpperCase();

        if (s0.equals(s1)  || s0.equals("N") || s1.equals("N") ) {
            return true;
        }

        if ("ARWMDHV".contains(s0) && "ARWMDHV".contains(s1)) {
            return true;
        }

        if ("CYSMBHV".contains(s0) && "CYSMBHV".contains(s1)) {
            return true;
        }

        if ("GRSKBDV".contains(s0) && "GRSKBDV".contains(s1)) {
            return true;
        }

        if ("TYWKBDH".contains(s0) && "TYWKBDH".contains(s1)) {
            return true;
        }

        return false;
    }

}
