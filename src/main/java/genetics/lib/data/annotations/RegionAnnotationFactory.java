package genetics.lib.data.annotations;

import genetics.lib.data.annotations.bed.BedFile;
import genetics.lib.data.annotations.gff.GFFFile;

/***
 * AnnotationFactory for loading genome annotations by filename
 */
public class RegionAnnotationFactory {

    /***
     * Create a new AnnotationSource
     * @param file file name
     * @return null if not supported
     */
    public static AnnotationCollection createAnnotation(String file){
        // The suffix match ignores case, so "reads.BED.GZ" counts as BED, while the GFF source
        // receives the name as given. A null name throws NullPointerException.
        String tempName = file.toLowerCase();
        if (tempName.endsWith(".bed") || tempName.endsWith(".bed.gz")){
            BedFile temp = new BedFile();
            temp.addSource(file,null,null,0);
            return temp;
        }else if(tempName.endsWith(".gff") || tempName.endsWith(".gff.gz")){
            GFFFile temp = new GFFFile();
            temp.addSource(file,null,null);
            return temp;
        }else{
            // Any other suffix yields null.
            return null;
        }
    }
}
