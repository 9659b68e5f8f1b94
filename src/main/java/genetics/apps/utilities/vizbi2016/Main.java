package genetics.apps.utilities.vizbi2016;

import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.ReferenceFactory;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Creates images for Vizbi 2015
 */
public class Main {

    /**
     * Tile colors for each base, chosen by the character at the current reference position.
     */
    private static final Color BASE_A = new Color(0x57af26);
    private static final Color BASE_C = new Color(0x444444);
    private static final Color BASE_T = new Color(0xc72830);
    private static final Color BASE_G = new Color(0x5b42ff);

    /**
     * Each source pixel becomes a square of this many output pixels per side, so a 100x80 source
     * yields a 600x480 output.
     */
    private static final int pixelSize = 6;

    /**
     * Paints one bevelled tile: the left column and bottom row are darker, the right column and
     * top row lighter, and the interior uses the given color. The darker test runs first, so the
     * top-left and bottom-right corner pixels come out darker.
     */
    private static void drawPixel(BufferedImage outputImage, int xStart, int yStart, Color color) {

        for (int y = yStart; y < yStart + pixelSize; y++) {
            for (int x = xStart; x < xStart + pixelSize; x++) {

                Color tempColor = color;
                if (x == xStart || y == yStart + pixelSize - 1) {
                    tempColor = Colors.createDarkerColor(tempColor);
                } else if (x == xStart + pixelSize - 1 || y == yStart) {
                    tempColor = Colors.createLighterColor(tempColor);
                }

                outputImage.setRGB(x, y, tempColor.getRGB());
            }
        }


    }

    private static char getRandomDNA(){
        switch ((int)(Math.random()*3)){
            case 0:
                return 'A';
            case 1:
                return 'C';
            case 2:
                return 'T';
            case 3:
                return 'G';
        }
        return 'A';
    }

    /**
     * Loads the source image and reference, paints one tile per non-white pixel, and writes the
     * result as a PNG to out.
     */
    private static void createImage(final String source, final String reference, final String out) throws IOException {
        BufferedImage img = ImageIO.read(new File(source));

        Reference ref = ReferenceFactory.createReference(reference, "", "", 0);

        System.out.println(img.getWidth()+" "+img.getHeight());

        // ARGB is needed so that pixels without a tile can stay transparent.
        BufferedImage outputImage = new BufferedImage(img.getWidth()*pixelSize,img.getHeight()*pixelSize, BufferedImage.TYPE_INT_ARGB);

        // Alpha 0 makes every output pixel start transparent, so white source pixels leave
        // see-through gaps.
        Color background = new Color(0,0,0,0);
        for (int y = 0; y < outputImage .getHeight(); y++) {
            for (int x = 0; x < outputImage .getWidth(); x++) {
                outputImage .setRGB(x,y,background.getRGB());
            }
        }

        // The whole reference is taken as one string, from position 0 to its full length.
        String refSequence = ref.getRandomSequence(0,ref.getLength());
        System.out.println("Ref length "+ref.getLength()+" "+reference);
        // refIndex advances only when a tile is drawn, so bases are used in reading order: rows
        // top to bottom, left to right within each row.
        int refIndex=0;

        int blackPixels = 0;

        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // Only opaque pure white (0xFFFFFFFF) is skipped, so a transparent pixel
                // (0x00FFFFFF) or an off-white one such as 0xFFFEFEFE still takes a base.
                int p = img.getRGB(x,y);
                // every non-white pixel consumes the next reference base
                if (p!=0xFFFFFFFF) {
                    blackPixels++;
                    // Once the reference runs out, any remaining non-white pixels are counted but
                    // not drawn, so they stay transparent.
                    if (refSequence.length()>refIndex) {

                        Color base = null;
                        switch(refSequence.charAt(refIndex)){
                            case 'A':
                                base = BASE_A;
                                break;
                            case 'C':
                                base = BASE_C;
                                break;
                            case 'G':
                                base = BASE_G;
                                break;
                            case 'T':
                                base = BASE_T;
                                break;
                        }

                        // Tile origins are scaled by pixelSize, so source pixel (3,2) becomes the
                        // block starting at (18,12).
                        drawPixel(outputImage, x*pixelSize,y*pixelSize, base);

                        refIndex++;
                    }
                }
            }

        }

        // This count includes non-white pixels beyond the end of the reference, so it can exceed
        // the number of tiles drawn.
        System.out.println("Source image has "+blackPixels+" black pixels");

        ImageIO.write(outputImage, "png", new File(out));
    }

    public static void main(String[] args) throws IOException {

        // The four images are independent, but an IOException in one call propagates and skips the
        // calls after it.
        createImage("/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/heart.png", "/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/heart_MYH6-201.fasta", "/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/heart_out.png");
        createImage("/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/eye.png", "/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/eye_PAX6-201.fasta", "/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/eye_out.png");
        createImage("/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/lung.png", "/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/lung_EGFR-003.fasta", "/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/lung_out.png");
        createImage("/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/brain2.png", "/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/brain_FOXP2-202.fasta", "/home/user/Dropbox/PHD/papers/Publishing/Vizbi2015/brain2_out.png");
    }

}
