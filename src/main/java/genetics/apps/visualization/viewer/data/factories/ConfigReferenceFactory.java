/*
 * Chooses and builds a Reference from the "reference" config section: a FASTA read over HTTP, a
 * random-access FASTA or a binary reference, each given the caller's offset. Returns null when the
 * type matches none of these or when FASTA setup throws.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.apps.visualization.viewer.data.dataSources.http.ReferenceHttp;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.binary.ReferenceBinary;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

import java.io.IOException;

/**
 * Creates Reference data for config.
 *
 */
public class ConfigReferenceFactory {

    private static String id = "reference";

    public static Reference createReference(ConfigReader configReader, int offset){
        // Lower-casing makes the "fasta" and "binary" checks ignore letter case.
        String type = configReader.getType(id).toLowerCase();
        String source = configReader.getValue(id, "source");
        String contig = configReader.getValue(id, "contig");
        String gene = configReader.getValue(id, "gene");

        if (type.contains("fasta")){
            if (source.startsWith("http://") && !type.equalsIgnoreCase("zipFasta")){
                ReferenceHttp ref = new ReferenceHttp(offset);
                ref.setup(source, contig, gene);
                return ref;
            }else{
                try {
                    FastaRandomAccess ref = new FastaRandomAccess(offset);
                    ref.setup(source, contig, gene);
                    return ref;
                } catch (IOException e) {
                    // An IOException during setup is logged, and control then reaches the warning
                    // and null return below.
                    Utils.logException(e);
                }
            }
        }else if(type.equals("binary")){
            return new ReferenceBinary(configReader.getValue(id,"source"), offset);
        }
        Utils.warning("no valid reference was created");
        // Callers must handle a null reference.
        return null;
    }
}
