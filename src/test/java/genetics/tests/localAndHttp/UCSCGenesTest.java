/*
 * Checks GenesUCSC built from a gene-table URL and a chromosome name. A bad URL gives an empty
 * source, and the UCSC hg19 known-gene table yields genes for chr1. The test is ignored, so it
 * runs only when enabled.
 */
package genetics.tests.localAndHttp;

import genetics.lib.resources.geneinfo.ucsc.GenesUCSC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Ignore;
import org.junit.Test;

public class UCSCGenesTest {


    public static final String KNOWN_GENES_URL = "http://hgdownload.cse.ucsc.edu/goldenPath/hg19/database/knownGene.txt.gz";

    @Test
    @Ignore
    public void ucscGenes() {
        GenesUCSC genes = new GenesUCSC("asdf", "a");
        assertEquals(0, genes.getSize());

        genes = new GenesUCSC(KNOWN_GENES_URL, "chr1");
        assertTrue(genes.getSize() > 0);
    }

}
