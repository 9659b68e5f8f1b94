/*
 * Opens a BAM-backed Sequence from the "sequence" section when the type is "httpBam" or
 * "localBam". Any other type, or an IOException while opening, returns a SequenceFake instead. The
 * sequencing data type decides whether bisulfite tags are loaded.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.apps.visualization.viewer.data.dataSources.fake.SequenceFake;
import genetics.lib.data.alignments.Sequence;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

import java.io.IOException;

/**
 * Creates objects containing sequencing information (BAM, ...)
 *
 */
public class SequenceFactory {
    private static String id = "sequence";

    public static Sequence createSequence(ConfigReader configReader, int offset, SequencingType dataType){
        String type = configReader.getType(id);
        if (type.equals("httpBam") || type.equals("localBam")){
            try {
                // The section's own "offset" value takes priority; the method's offset argument is
                // used only as the fallback when parsing that key fails.
                SequenceBAM bam = new SequenceBAM(configReader.getValue(id, "bamSource"),
                        configReader.getValue(id, "bamIndexSource"),
                        configReader.getValue(id, "chromosome"),
                        configReader.getValue(id, "gene"),
                        Utils.parseInt(configReader.getValue(id, "offset"), offset));
                // Bisulfite tag loading is switched on only when dataType is DNA_Meth.
                bam.setLoadBisulfiteTags(dataType == SequencingType.DNA_Meth);
                return bam;
            } catch (IOException e) {
                // After logging, control falls through to the fake sequence, so this method never
                // returns null.
                Utils.logException(e);
            }
        }
        Utils.warning("no valid sequence was created");
        return new SequenceFake();
    }
}
