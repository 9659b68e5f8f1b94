/*
 * Checks how many mirrors BiomartMirrorManager.getMirrors returns for a species and a version id,
 * covering a null species, an unknown species and several assembly versions of three species.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Elegans;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.genome.species.Mouse;
import genetics.lib.resources.services.BiomartMirrorManager;

import org.junit.Assert;
import org.junit.Test;

public class BiomartMirrorsTest {
    
    @Test
    public void testMirrors() {
        // A null species still yields at least one mirror, while an unrecognised species name
        // yields none.
        Assert.assertTrue(BiomartMirrorManager.getMirrors(null, 1).size() > 0);
        Assert.assertTrue(BiomartMirrorManager.getMirrors(Species.getSpecies("unknown"), 1).size() == 0);

            Human human = new Human();
            // HG18 expects exactly one mirror, and the other human versions expect at least one.
            Assert.assertTrue(BiomartMirrorManager.getMirrors(human, Human.Version.HG18.id).size() == 1);
            Assert.assertTrue(BiomartMirrorManager.getMirrors(human, Human.Version.HG19.id).size() >= 1);
            Assert.assertTrue(BiomartMirrorManager.getMirrors(human, Human.Version.HG38.id).size() > 0);


            Mouse mouse = new Mouse();
            Assert.assertTrue(BiomartMirrorManager.getMirrors(mouse, Mouse.Version.MM10.id).size() > 0);
            Assert.assertTrue(BiomartMirrorManager.getMirrors(mouse, Mouse.Version.MM9.id).size() > 0);
            
            Elegans elegans = new Elegans();
            Assert.assertTrue(BiomartMirrorManager.getMirrors(elegans, Elegans.Version.CE10.id).size() > 0);
            Assert.assertTrue(BiomartMirrorManager.getMirrors(elegans, Elegans.Version.CE6.id).size() > 0);


        
    }
    
}
