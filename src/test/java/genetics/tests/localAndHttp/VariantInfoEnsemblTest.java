/*
 * Queries VariantInfoEnsembl for human chromosome 20 on the HG19 version. One test has
 * getInformationSlow fill in a variant's known status; the other checks the details URL and the
 * name.
 */
package genetics.tests.localAndHttp;

import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.info.VariantInfo;
import genetics.lib.resources.variants.info.ensembl.VariantInfoEnsembl;

import java.io.IOException;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The same junit-benchmarks chart settings as the Ensembl gene tests, with their own file
 * prefixes.
 */
@AxisRange(min = 0, max = 0.01)
@BenchmarkMethodChart(filePrefix = "ensembl-variant")
@BenchmarkHistoryChart(filePrefix = "ensembl-variant-history", maxRuns = 10)
public class VariantInfoEnsemblTest {

    @Test
    public void testKnown() throws IOException {
        // The Chromosome is built directly from a numeric chromosome and version, not through a
        // species lookup.
        VariantInfo info = new VariantInfoEnsembl(new Chromosome(new Human(), 20, Human.Version.HG19.id));
        VariantGensearch variant = new VariantGensearch(30432556);
        variant.setReality("A");
        variant.setReference("G");
        // The position is passed both to the variant and to the call. The call writes its result
        // into the variant, where an observed A against a reference G must come back with known
        // status 1.
        info.getInformationSlow(30432556, variant, null);

        assertTrue(variant.getKnownStatus() == 1);
    }

    @Test
    public void testBasicStuff() {
        VariantInfo info = new VariantInfoEnsembl(new Chromosome(new Human(), 20, Human.Version.HG19.id));
        // Only the URL scheme and a non-empty name are checked, so no data is fetched.
        assertTrue(info.getDetailsUrl().startsWith("http://"));
        assertTrue(info.getName().length() > 0);
    }
}
