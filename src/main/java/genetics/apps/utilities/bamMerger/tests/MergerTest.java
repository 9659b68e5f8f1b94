/*
 * JUnit tests for the path splitter and for AlignmentMerger's argument checks. Splitting must
 * return the pieces in their original order, and building a merger from empty reference and BAM
 * lists must fail with InvalidParameterException.
 */
package genetics.apps.utilities.bamMerger.tests;

import genetics.apps.utilities.bamMerger.MergerMain;
import genetics.lib.algos.merger.AlignmentMerger;
import genetics.lib.tools.exceptions.InvalidParameterException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class MergerTest
{
    @Test
    public void testFileSpliting()
    {
	String one = "asdf";
	List<String> files = MergerMain.getFilesList(one);
	Assert.assertEquals(1L, files.size());
	Assert.assertEquals(one, files.get(0));
	
	// Joining with File.separator keeps the expected split the same on any platform.
	String two = "asdf" + File.separator + "qwer" ;
	files = MergerMain.getFilesList(two);
	Assert.assertEquals(2L, files.size());
	Assert.assertEquals("asdf", files.get(0));	
	Assert.assertEquals("qwer", files.get(1));	
    }
    
    @Test
    (expected = InvalidParameterException.class)
    public void constructorEmptyTest() throws InvalidParameterException
    {
	List<String> references = new ArrayList<>();
	List<String> bams = new ArrayList<>();
	// No assertion follows: the test passes only if this constructor throws the expected
	// exception.
	new AlignmentMerger(references, bams);
    }
    
    @Test
    (expected = InvalidParameterException.class)
    public void constructorOneBamTest() throws InvalidParameterException
    {
	List<String> references = new ArrayList<>();
	List<String> bams = new ArrayList<>();

	new AlignmentMerger(references, bams);
    }
}
