/*
 * Tests BedRegionReader on single BED lines and on sample files under data/bed. It checks the
 * coordinates, name, score and strand of a parsed line, and how many region groups and subregions
 * each file yields.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.annotations.bed.BedRegion;
import genetics.lib.data.annotations.bed.BedRegionGroup;
import genetics.lib.data.annotations.bed.BedRegionReader;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class NewBedTest {

    @Test
    public void testTrackLineParsing() {
        // Columns are separated by runs of spaces rather than tabs.
        String line = "chr7  127471196  127472363  Pos1  10  -  127471196  127472363  255,0,0";
        BedRegion region = BedRegionReader.readSubregion(line);
        
        Assert.assertNotNull(region);
        // Start and stop both come back one lower than in the line: 127471196 becomes 127471195
        // and 127472363 becomes 127472362.
        Assert.assertEquals(127471195, region.getStart());
        Assert.assertEquals(127472362, region.getStop());
        Assert.assertEquals("Pos1", region.getName());
        Assert.assertEquals(10, region.getScore());
        // A '-' in the strand column makes isForward false.
        Assert.assertEquals(false, region.isForward());     
    }
    
    @Test
    public void shortLineTest() {
        // Only three columns, yet the line still parses, with the same lowered coordinates.
        String line = "chr7  127471196  127472363";
        BedRegion region = BedRegionReader.readSubregion(line);
        
        Assert.assertNotNull(region);
        Assert.assertEquals(127471195, region.getStart());
        Assert.assertEquals(127472362, region.getStop());
    }
    
    @Test
    public void fileLoadTest() {
        // Relative paths, so the test must run from the folder that holds data/bed.
        File file = new File("data/bed/bed1.bed");
        BedRegionReader reader = new BedRegionReader(file);
        
        Assert.assertEquals(1, reader.getRegions());
        
        BedRegionGroup group = reader.getRegion(0);
        Assert.assertEquals(9, group.getSubregionCount());
        
        
        file = new File("data/bed/bed2.bed");
        reader = new BedRegionReader(file);
        
        Assert.assertEquals(1, reader.getRegions());
        
        group = reader.getRegion(0);
        Assert.assertEquals(9, group.getSubregionCount());
        
        file = new File("data/bed/bed3.bed");
        reader = new BedRegionReader(file);
        
        // bed3 yields two groups, each with its own name and nine subregions.
        Assert.assertEquals(2, reader.getRegions());
        
        group = reader.getRegion(0);
        Assert.assertEquals(9, group.getSubregionCount());
        Assert.assertEquals("TilingArray", group.getName());
        
        group = reader.getRegion(1);
        Assert.assertEquals(9, group.getSubregionCount());
        Assert.assertEquals("Histogram", group.getName());
    }
    
    
    @Test
    public void testNoTrackBED() {
        File file = new File("data/bed/bed_notrack.bed");
        BedRegionReader reader = new BedRegionReader(file);
        
        // This file also yields a single group of nine subregions.
        Assert.assertEquals(1, reader.getRegions());
        
        BedRegionGroup group = reader.getRegion(0);
        Assert.assertEquals(9, group.getSubregionCount());
    }
}
