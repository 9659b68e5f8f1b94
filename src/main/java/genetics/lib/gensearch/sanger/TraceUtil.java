/*
 * Draws annotations for a Sanger trace image onto a caller's Graphics2D: yellow mutation bands,
 * reference bases and called bases. Trace positions become image x through getScaledPosition, and
 * baseline offsets become image y through transmute. In reverse sense, positions are mirrored
 * against the image width and bases are read through ReverseSequence.reverseBase. getBaseCallsFont
 * picks the text size from the width scale. The methods are static and share no state, but they
 * leave the Graphics2D's color, and for the text methods its font, changed.
 */
package genetics.lib.gensearch.sanger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

public class TraceUtil {

    /**
     * Multiplies the position by the scale and subtracts the double remainder of position modulo
     * scale. It adds 1 when that remainder is at least 0.5, then truncates. For example, 10 at
     * scale 1.5 has remainder 1.0, so it gives 15 - 1 + 1 = 15, and 10 at scale 2.0 has remainder
     * 0, so it gives 20.
     */
    public static int getScaledPosition(int originalPosition, double widthScale) {
        if (originalPosition % widthScale < 0.5) {
            return (int) (originalPosition*widthScale - (originalPosition % widthScale));
        } else {
            return (int) (originalPosition*widthScale - (originalPosition % widthScale) + 1);
        }
    }

	/**
	 * Draws the vertical mark indicating the mutation
	 * TODO : find or do a usefull GUI
	 *
	 * @param g
	 * @param mutPositions
	 */
	public static Graphics2D drawMutationsMarkers(Graphics2D g, int[] mutPositions, boolean forwardSense, int height, int width, double widthScale) {

		// Mirroring writes into a new array, so the caller's array is left untouched, and the
		// later 0/width test runs on the mirrored values.
		if (!forwardSense) {
			// inversion des positions des mutations
			int[] tmp = new int[mutPositions.length];
			for (int p=0; p<mutPositions.length; p++) {
				tmp[p] = width - mutPositions[p];
		    }
		    mutPositions = tmp;
		}

		// affichage des mutations sur le trace mais
		// à la bonne echelle
		g.setColor(Color.yellow);

        // Half-width of each marker band. At scale 1.0 this is 5, so each marker is ten one-pixel
        // lines from x-5 to x+4.
        int scaledPosition = getScaledPosition(5, widthScale);

	    for (int p=0; p<mutPositions.length; p++) {

		    int mutationPosition = getScaledPosition(mutPositions[p], widthScale);

            // Positions equal to 0 or to width get no marker. After mirroring, a raw 0 becomes
            // width and is skipped as well.
            if (mutPositions[p] != 0 && mutPositions[p] != width) {
                for (int i = -scaledPosition; i < scaledPosition; i++) {
                    g.drawLine(mutationPosition + i, 0, mutationPosition + i, height);
                }
            }
	    }

		return g;
	}

    /**
     * Affiche les bases de la sequence de reference
     * TODO : corriger
     * @param g
     * @param refBase
     * @param refBasePosition
     * @param refIntronBefore
     * @param refIntronBeforePosition
     * @param refIntronAfter
     * @param refIntronAfterPosition
     */
    public static void drawReferenceSequence(Graphics2D g, String refBase, int[] refBasePosition,
            char[] refIntronBefore, int[] refIntronBeforePosition,
            char[] refIntronAfter, int[] refIntronAfterPosition,
                                      double widthScale, int imageHeight, boolean forwardSense, int imageWidth,
                                      boolean textRef, boolean colorReference) {

        // Offset that transmute turns into a y value: -35 gives height-19, and the textRef value
        // -15 gives height-39.
        int REFERENCEBASELINE = -35;

        // TODO : corriger
        if (textRef) {
            REFERENCEBASELINE = -15;
        }

        int[] reverseReferencePosition = new int[0];

        int skipPosition = 0;

        Color acolor = Color.green.darker();

        Color ccolor = Color.blue;

        Color gcolor = Color.black;

        Color tcolor = Color.red;

        // bases de la reference en mode reverse
        if (!forwardSense) {

            // inversion des positions de la reference
            int numberOfBlanks = refBase.lastIndexOf(" ")+1;

            // numberOfBlanks is the index just past the last space, or 0 when there is none. Only
            // positions from that index on are kept, each mirrored as imageWidth minus position.
            reverseReferencePosition = new int[refBasePosition.length - numberOfBlanks];
            for (int i=numberOfBlanks; i<refBasePosition.length; i++) {
                reverseReferencePosition[i - numberOfBlanks] = imageWidth - refBasePosition[i];
            }
        }

        // The reference text is italic whenever colorReference is set.
        Font f = getBaseCallsFont(widthScale, colorReference);

        g.setColor(Color.black);

        g.setFont(f);

        int refBaseLength = refBase.length();

        int reverseOffset = refBase.length();

        if (forwardSense) {
            // Stops at the shorter of the string and the position array. Bases with a negative
            // position are not drawn.
            for(int i=0;i<refBasePosition.length && i<refBaseLength; i++) {

                if( refBasePosition[i] >= 0 ) {

                    // mise à jour de la couleur de la reference en fonction de la base lue
                    if (colorReference) {
                        switch(refBase.charAt(i)) {
                            case 'A' :
                            case 'a' :
                                g.setColor(acolor);
                                break;
                            case 'C' :
                            case 'c' :
                                g.setColor(ccolor);
                                break;
                            case 'G' :
                            case 'g' :
                                g.setColor(gcolor);
                                break;
                            case 'T' :
                            case 't' :
                                g.setColor(tcolor);
                                break;
                            default :
                                g.setColor(Color.black);
                        }
                    } else {
                        g.setColor(Color.black);
                    }

                    // Lowercase letters from this set are drawn in red, uppercased and 10 units
                    // lower, and they do not consume a position. For "ACgT" at [10,20,30,40], A
                    // and C take 10 and 20. The g decrements skipPosition to -1 and takes index 1
                    // (20, under C). T then takes index 2 (30).
                    if ("acgtryswkmbdhvn".contains(refBase.substring(i, i + 1))) {
                        skipPosition--;
                        g.setColor(Color.RED);
                        g.drawChars(refBase.toUpperCase().toCharArray(), i, 1, getScaledPosition(refBasePosition[Math.max(i+skipPosition, 0)], widthScale) - 5, transmute(REFERENCEBASELINE - 10, imageHeight, 1));
                    } else {
                        // Uppercase bases take their x from the position shifted back by the
                        // number of lowercase letters seen so far.
                        g.drawChars(refBase.toCharArray(), i, 1, getScaledPosition(refBasePosition[i+skipPosition], widthScale) - 5, transmute(REFERENCEBASELINE, imageHeight,1));
                    }
                }
            }
        } else {

            // The second and third conditions hold only while the refBase length, plus
            // skipPosition, stays positive.
            for(int i=0;i<reverseReferencePosition.length && i<i+skipPosition+reverseOffset && i<i+reverseOffset; i++) {

                // The sign test uses the mirrored array, but the x drawn below is read from
                // refBasePosition counted from the end of refBase and mirrored again.
                if( reverseReferencePosition[i] >= 0 ) {

                    // mise à jour de la couleur de la reference en fonction de la base lue
                    if (colorReference) {
                        // The color comes from character i of the reversed reference string.
                        switch(ReverseSequence.reverseBase(refBase).charAt(i)) {
                            case 'A' :
                            case 'a' :
                                g.setColor(acolor);
                                break;
                            case 'C' :
                            case 'c' :
                                g.setColor(ccolor);
                                break;
                            case 'G' :
                            case 'g' :
                                g.setColor(gcolor);
                                break;
                            case 'T' :
                            case 't' :
                                g.setColor(tcolor);
                                break;
                            default :
                                g.setColor(Color.black);
                        }
                    } else {
                        g.setColor(Color.black);
                    }
                    // Any exception while drawing one base is caught and ignored, so that base is
                    // not drawn and the loop moves on.
                    try {
                        // This test reads refBase from its end. In this branch skipPosition only
                        // feeds the loop condition.
                        if ("acgtryswkmbdhvn".contains(refBase.substring(refBase.length() - i - 1, refBase.length() - i))) {
                            skipPosition--;
                            g.setColor(Color.RED);
                            g.drawChars(ReverseSequence.reverseBase(refBase).toCharArray(), i, 1, getScaledPosition(imageWidth - refBasePosition[refBase.length() - i - 1], widthScale) - 5, transmute(REFERENCEBASELINE - 10, imageHeight, 1));
                        } else {
                            g.drawChars(ReverseSequence.reverseBase(refBase).toCharArray(), i, 1, getScaledPosition(imageWidth - refBasePosition[refBase.length() - i - 1], widthScale) - 5, transmute(REFERENCEBASELINE, imageHeight, 1));
                        }
                    } catch (Exception e){}
                }
            }
        }
    }

    /**
     * Draws for each peak the called base
     *
     * @param g
     * @param polyFirstBase
     * @param polyFirstBasePosition
     * @param forwardSense
     * @param imageHeight
     * @param imageWidth
	 * @param widthScale
     */

    public static void drawBaseCalls(Graphics2D g, char[] polyFirstBase, int[] polyFirstBasePosition,
		boolean forwardSense, int imageHeight, int imageWidth, double widthScale) {
        // bases appelees pour chaque peak et couleur
        int traceLength = imageWidth;
        char[] tempFirst = polyFirstBase;
        // With transmute, -17 places the called bases at imageHeight-37.
        int POLYFIRSTBASELINE = -17, POLYSECONDBASELINE = -29;

        // couleurs associees aux bases appelees
        Color acolor = Color.green.darker();
        Color ccolor = Color.blue;
        Color gcolor = Color.black;
        Color tcolor = Color.red;
        Color ncolor = Color.pink;

        if (!forwardSense) {
            tempFirst = ReverseSequence.reverseBase(polyFirstBase);
        }


        // polyFirstBasePosition must be at least as long as polyFirstBase. The font is rebuilt
        // each pass, always non-italic.
        for(int i=0;i<polyFirstBase.length;i++) {
            Font f = getBaseCallsFont(widthScale, false);
            g.setFont(f);
            // In reverse sense each base goes through ReverseSequence.reverseBase before coloring.
            // Any letter other than A, C, G or T is pink.
            switch(forwardSense ? polyFirstBase[i] : ReverseSequence.reverseBase(polyFirstBase[i])) {
                case 'A' :
                case 'a' :
                    g.setColor(acolor);
                    break;
                case 'C' :
                case 'c' :
                    g.setColor(ccolor);
                    break;
                case 'G' :
                case 'g' :
                    g.setColor(gcolor);
                    break;
                case 'T' :
                case 't' :
                    g.setColor(tcolor);
                    break;
                default :
                    g.setColor(ncolor);
            }

            if (forwardSense) {
                g.drawChars(polyFirstBase, i, 1, getScaledPosition(polyFirstBasePosition[i], widthScale) - 5, transmute(POLYFIRSTBASELINE, imageHeight,1));
            } else {
                // The x is mirrored against imageWidth, so the called bases line up with the
                // mirrored mutation markers.
                g.drawString("" + ReverseSequence.reverseBase(polyFirstBase[i]), getScaledPosition(traceLength - polyFirstBasePosition[i], widthScale) - 5, transmute(POLYFIRSTBASELINE, imageHeight,1));
            }

        }
    }

    /**
     * convert position in coordinate with bottom left as (0,0)
     * to a position in coordinate with top left as (0,0)
     * @param offset
     * @param height
     * @param scale
     * @return
     */
    private static int transmute (int offset, int height, double scale) {
	    // Subtracts a fixed 54-pixel margin and the scaled offset from the height. For example,
	    // offset -17 at height 200 gives 200 - 54 + 17 = 163.
	    return height - 54 - (int)(offset * scale);
    }

    /**
     * Fills by drawing one vertical line per column from x0 up to x1-1. Nothing is drawn when x1
     * is not greater than x0.
     */
    private static void fillRect(Graphics2D graph, int x0, int y0, int x1, int y1) {
        for (int i = 0; i < x1 - x0; i++) {
            graph.drawLine(x0 + i, y0, x0 + i, y1);
        }
    }

    /**
     * Transforme un char array de majuscules en minuscules
     * Necessaire pour pouvoir detecter d'eventuelles mise en lowercase d'une sequence
     *
     * @param array
     * @return
     */
    public static char[] getCharArrayToLowerCase(char[] array){

        // Returns a new array lowercased under the default locale; for example "ACG" becomes
        // "acg".
        String tempStr = new String(array);

        return tempStr.toLowerCase().toCharArray();
    }

    /**
     * Defines the font used for the base calls
     * Defined by the width scale of the trace image.
     *
     * @param widthScale
     * @return
     */
    private static Font getBaseCallsFont(double widthScale, boolean forceItalic) {

        int fontSize = 0;
        int fontStyle = 0;

        // Width scale maps to font size: below 0.5 gives 6, below 1.0 gives 10, below 1.5 gives
        // 14, otherwise 18. A scale of 1.2 gives 14.
        if (widthScale < 0.5) {
            fontSize = 6;
            fontStyle = Font.PLAIN;
        } else if (widthScale < 1.0) {
            fontSize = 10;
            fontStyle = Font.PLAIN;
        } else if (widthScale < 1.5) {
            fontSize = 14;
            fontStyle = Font.PLAIN;
        } else {
            fontSize = 18;
            fontStyle = Font.PLAIN;
        }

        if (forceItalic) {
            fontStyle = Font.ITALIC;
        }

        return new Font("Arial", fontStyle, fontSize);
    }
    
}
