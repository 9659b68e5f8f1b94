/*
 * Builds an AnnotationGroup from the "annotation" config section. Each listed source file becomes
 * a BED or GFF collection, chosen by its file extension. Sources and names are read as parallel
 * arrays, and all of them share one chromosome value.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.lib.data.annotations.AnnotationGroup;
import genetics.lib.data.annotations.bed.BedFile;
import genetics.lib.data.annotations.gff.GFFFile;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

/**
 * Creates objects containing annotations (BED, GFF)
 *
 */
public class AnnotationFactory {
    /**
     * Section key used for every ConfigReader lookup in this class.
     */
    private static String id = "annotation";

    public static AnnotationGroup createAnnotation(ConfigReader configReader, int offset){
        String type = configReader.getType(id);
        // An empty type means no annotation section is configured; that case logs a warning and
        // falls through to an empty group.
        if (!type.isEmpty()){
            AnnotationGroup group = new AnnotationGroup();
            String[] sources = configReader.getValues(id, "source");
            String[] names = configReader.getValues(id, "name");
            String chromosome = configReader.getValue(id, "chromosome");
            // names[i] is paired with sources[i], so the name list must have at least as many
            // entries as the source list.
            for (int i=0; i< sources.length; i++){
                if (sources[i].endsWith(".bed")){
                    BedFile bed = new BedFile();
                    bed.addSource(sources[i], chromosome, names[i], 0);
                    group.addCollection(bed);
                }else if (sources[i].endsWith(".gff")){
                    GFFFile gff = new GFFFile();
                    gff.addSource(sources[i], chromosome, names[i]);
                    group.addCollection(gff);
                }
            }
            return group;
        }else{
            Utils.warning("No annotation found");
        }
        return new AnnotationGroup();
    }
}
