/*
 * Renders the variants of a VCF file into an image for the default species and genome version.
 * args[0] is the variants file, args[1] the file given to ArtImage, and args[2] the output name
 * given to saveImage.
 */
package genetics.apps.utilities.vcfArt;

import genetics.lib.data.variants.VariantsReaderFactory;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.art.ArtAnnotator;
import genetics.lib.tools.art.ArtImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Converts a VCF into an image
 */
public class Main {

    /**
     * Resolved once when the class loads and used for both the image and the annotator.
     */
    private static final Species SPECIES = Species.getDefaultSpecies();

    public static void main(String[] args) throws FileNotFoundException, IOException {

        ArtImage image = new ArtImage(new File(args[1]), SPECIES, SPECIES.getDefaultVersion());
        image.setAnnotator(new ArtAnnotator(SPECIES));
        image.saveImage(VariantsReaderFactory.createReader(new File(args[0])), args[2]);

    }

}
