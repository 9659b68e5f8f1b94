/*
 * Builds alignment metadata from the "meta" config section. With type "config", a MetaDataFile is
 * filled from many keys and then given a phenotype and a sequencing type; any other type gets a
 * MetaDataFake. Numeric fields are parsed with default values instead of being read directly.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.apps.visualization.viewer.data.dataSources.local.MetaDataFile;
import genetics.lib.data.alignments.meta.AlignmentMetaData;
import genetics.lib.data.alignments.meta.MetaDataFake;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

/**
 * Creates the {@link AlignmentMetaData} object
 *
 */
public class MetaDataFactory {

    private static String id = "meta";

    public static AlignmentMetaData createMetaData(ConfigReader configReader){
        String type = configReader.getType(id);
        if (type.equals("config")){
            // A missing or unparseable species falls back to -1. The species name, not its id, is
            // what MetaDataFile receives.
            int speciesId = Utils.parseInt(configReader.getValue(id, "species"), -1);
            // The arguments are positional and must follow MetaDataFile's constructor order
            // exactly. The parseInt defaults are 0 for offset and -1 for startPos; all other
            // values are passed as the raw strings read from the config.
            MetaDataFile meta = new MetaDataFile(Species.getSpecies(speciesId).getName(),
                    configReader.getValue(id, "chromosome"),
                    Utils.parseInt(configReader.getValue(id, "offset"),0),
                    configReader.getValue(id, "version"),
                    configReader.getValue(id, "gene"),
                    configReader.getValue(id, "transcript"),
                    configReader.getValue(id, "gender"),
                    configReader.getValue(id, "patientId"),
                    configReader.getValue(id, "internalId"),
                    configReader.getValue(id, "patientName"),
                    configReader.getValue(id, "patientName2"),
                    configReader.getValue(id, "name"),
                    configReader.getValue(id, "email"),
                    configReader.getValue(id, "institute"),
                    configReader.getValue(id, "alignmentId"),
                    Utils.parseInt(configReader.getValue(id, "startPos"), -1),
                    configReader.getValue(id, "project"),
                    configReader.getValue(id, "projectName"),
                    configReader.getValue(id, "projectType"),
                    configReader.getValue(id, "alignerName"),
                    configReader.getValue(id, "alignerOptions"),
                    configReader.getValue(id, "scannerName"),
                    configReader.getValue(id, "scannerOptions"),
                    configReader.getValue(id, "roiRestrictions"));
            meta.setPatientPhenotype(configReader.getValue(id, "phenotype"));
            // The datatype is stored as a numeric id. When it is absent or unparseable, the id of
            // SequencingType.DNA is used, and the id is then mapped back to a SequencingType.
            meta.setDatatype(SequencingType.getById(Utils.parseInt(configReader.getValue(id, "datatype"), SequencingType.DNA.id)));
            return meta;
        }else{
            Utils.warning("No metadata found");
        }
        // Non-config types still get a usable fake object rather than null.
        return new MetaDataFake();
    }
}
