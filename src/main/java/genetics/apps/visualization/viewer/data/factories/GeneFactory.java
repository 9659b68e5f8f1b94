/*
 * Picks a gene source from the "genes" config section: a biomart source built by GenesFactory, a
 * UCSC source read from a file, or a fake placeholder. The biomart path also reads the "meta"
 * section to choose the species' reference version.
 */
package genetics.apps.visualization.viewer.data.factories;

import genetics.apps.visualization.viewer.data.dataSources.fake.GenesFake;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.geneinfo.ucsc.GenesUCSC;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

/**
 * Creates objects containing gene information (biomart, UCSC)
 *
 */
public class GeneFactory {
    private static String id = "genes";

    public static Genes createGene(ConfigReader configReader){
        String type = configReader.getType(id);
        Utils.info(type);
        if (type.equals("biomart")){
            String metaType = configReader.getType("meta");

            // A missing or non-numeric species value is replaced by -1 before the species lookup.
            Species species = Species.getSpecies(Utils.parseInt(configReader.getValue(id, "species"), -1));
            int version = species.getDefaultVersion();
            // The species' default version is kept unless the meta section has type "config"; in
            // that case its version string is mapped to the species' version id.
            if (metaType.equals("config")){
                String versionStr = configReader.getValue("meta", "version");
                version = species.getVersionId(versionStr);
            }
            return GenesFactory.createGeneSource(version, species, configReader.getValue(id, "chromosome"));
        }else if (type.equals("ucsc")){
            return new GenesUCSC(configReader.getValue(id, "source"), configReader.getValue(id, "chromosome"));
        }else{
            // Any other type, including an empty one, returns GenesFake on the fake chromosome, so
            // callers get an object rather than null.
            Utils.warning("No genes defined");
            return new GenesFake(Chromosome.FAKE_CHROMOSOME);
        }
    }

}
