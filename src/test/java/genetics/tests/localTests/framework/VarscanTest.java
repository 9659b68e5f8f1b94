/*
 * Checks that VariantsGensearch never becomes ready when its file path is empty or points to a
 * file that does not exist. Every case uses human chromosome 21 from the species' default version,
 * which is built once per test instance in the fields.
 */
package genetics.tests.localTests.framework;

import genetics.lib.data.variants.gensearch.VariantsGensearch;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class VarscanTest
{
    private Species species = new Human();
    private Chromosome chr21 =  species.getChromosome("chr21", species.getDefaultVersion());


    @Test
    public void basicTest()
    {
        VariantsGensearch var = new VariantsGensearch("", chr21, 0);
        var.load();
        Assert.assertFalse(var.isReady());

        var = new VariantsGensearch("asdf", chr21, 0);
        var.load();
        Assert.assertFalse(var.isReady());

        // Deletes any file named "null" in the working directory first, so this case tests a
        // missing file even if an earlier run left one behind.
        new File("null").delete();
        var = new VariantsGensearch("null", chr21, 0);
        var.load();
        Assert.assertFalse(var.isReady());
    }
}
