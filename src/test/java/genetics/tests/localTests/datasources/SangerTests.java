/*
 * Checks that SCFFileReader opens a sample trace file and reports its sample and base counts. It
 * also checks that the reader throws for a missing path and for a file in another format.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.sanger.SCFFileReader;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.activation.UnsupportedDataTypeException;

import org.junit.Test;

public class SangerTests {
    
    @Test
    public void testBasics() throws IOException {
        SCFFileReader reader = new SCFFileReader("data/ba1/EX2_BRCA1.abi");
        // The counts are only printed, not asserted.
        System.out.println("Samples " + reader.getSamples());
        System.out.println("Bases "+ reader.getBases());
        reader.close();
    }
    
    @Test (expected = FileNotFoundException.class)
    public void testInexistingFile() throws IOException {
        // The constructor is expected to throw, so close is never reached.
        SCFFileReader reader = new SCFFileReader("data/ba1/test.abi");
        reader.close();
    }
    
    @Test (expected = UnsupportedDataTypeException.class)
    public void testInvalidFile() throws IOException {
        SCFFileReader reader = new SCFFileReader("data/bed/bed1.bed");
        reader.close();
    }

}
