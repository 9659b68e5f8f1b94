/*
 * JUnit tests for VCFReader: header fields and record counting on a sample file, skipping a
 * malformed record, the static allele-offset helper, and parsing single data lines from several
 * callers. Line parsing goes through VCFReader.parseVariant with four boolean flags and takes the
 * first returned variant. The tests then check chromosome, position, alleles, coverage, read count
 * and frequency. Positions come back one lower than the VCF POS for substitutions and insertions
 * but unchanged for the deletion case. A separate check maps clinical-significance strings to
 * ClinicalSignificance values.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.variants.vcf.HTSJDKVCFReader;
import genetics.lib.data.variants.vcf.VCFReader;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class VCFTests {

	/**
	 * Relative path, resolved against the working directory, so the tests must run from the
	 * project root.
	 */
	private static final File TEST_VCF = new File("data/vcf/test.vcf");

	@Test
	public void testHeaderReading() throws IOException {
		VCFReader reader = new VCFReader(TEST_VCF);

		Assert.assertEquals("GensearchNGS", reader.getSourceName());
		Assert.assertEquals("VCFv4.0", reader.getFileFormat());

		int counter = 0;
		while (reader.hasNext()) {
			reader.next();
			counter++;
		}
		// The sample file must contain exactly 10 data records after the header.
		Assert.assertEquals(10, counter);
		reader.close();
	}

	@Test
	public void testOffsetCalculation() {
		// The cases cover substitution, empty and null alleles, and insertions and deletions of
		// one or two bases. For example, AC against A gives 1, and ACC against AC gives 2.
		Assert.assertEquals(0, VCFReader.getOffset("A", "C"));
		Assert.assertEquals(0, VCFReader.getOffset("", ""));
		Assert.assertEquals(0, VCFReader.getOffset(null, null));
		Assert.assertEquals(0, VCFReader.getOffset("A", "AC"));
		Assert.assertEquals(1, VCFReader.getOffset("AC", "A"));
		Assert.assertEquals(1, VCFReader.getOffset("AC", "ACC"));
		Assert.assertEquals(2, VCFReader.getOffset("ACC", "AC"));
		Assert.assertEquals(0, VCFReader.getOffset("A", "ACG"));
		Assert.assertEquals(1, VCFReader.getOffset("ACG", "A"));
	}

	@Test
	public void testRecordsAfterMalformedRecord() throws IOException {
		// The second record has a non-numeric position; it is skipped and the third still read.
		String vcf = "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
				+ "1\t100\t.\tA\tG\t50\tPASS\t.\n1\tx\t.\tC\tT\t50\tPASS\t.\n1\t300\t.\tG\tA\t50\tPASS\t.\n";
		// The stream constructor also receives the content length; here that is the string length,
		// which equals the byte count for ASCII.
		VCFReader reader = new VCFReader(new ByteArrayInputStream(vcf.getBytes(StandardCharsets.US_ASCII)), vcf.length());
		ArrayList<Integer> positions = new ArrayList<>();
		while (reader.hasNext()) {
			positions.add(reader.next().getPosition());
		}
		reader.close();
		// POS values 100 and 300 come back as 99 and 299. The record with POS "x" yields no entry,
		// and reading does not stop at it.
		Assert.assertEquals(Arrays.asList(99, 299), positions);
	}

	@Test
	public void testParsingSNP() {
		// get variants straight from the vcf file
		String variant1 = "1	121485008	rs67791268	T	A	0	.	DP=10;AF=0.2";

		VariantGensearch var = VCFReader.parseVariant(variant1, true, false,false, false).get(0);
		Assert.assertNotNull(var);
		Assert.assertEquals("1", var.getChromosomeName());
		// The SNP at VCF POS 121485008 is stored at 121485007, one lower.
		Assert.assertEquals(121485007, var.getPosition());
		Assert.assertEquals("rs67791268", var.getID());
		Assert.assertEquals("T", var.getReference());
		Assert.assertEquals("A", var.getReality());
		// The coverage at index 0 comes from the INFO value DP=10, and the frequency from AF=0.2.
		Assert.assertEquals(10, var.getCoverage(0));
		Assert.assertEquals(0.2, var.getFrequency(), 0.0001);

	}

	@Test
	public void testParsingDeletion() {
		String variant1 = "1	121485008	rs67791268	TT	T	0	.	DP=10;AF=0.2";
		VariantGensearch var = VCFReader.parseVariant(variant1, true, false,false, false).get(0);
		Assert.assertNotNull(var);
		Assert.assertEquals("1", var.getChromosomeName());
		// Unlike the SNP and insertion cases, the deletion TT to T keeps the VCF value 121485008.
		Assert.assertEquals(121485008, var.getPosition());
		Assert.assertEquals("rs67791268", var.getID());
		Assert.assertEquals("TT", var.getReference());
		Assert.assertEquals("T", var.getReality());
		Assert.assertEquals(10, var.getCoverage(0));
		Assert.assertEquals(0.2, var.getFrequency(), 0.0001);
	}

	@Test
	public void testParsingInsertion() {
		String variant1 = "1	121485008	rs67791268	T	TT	0	.	DP=10;AF=0.2";
		VariantGensearch var = VCFReader.parseVariant(variant1, true, false,false, false).get(0);
		Assert.assertNotNull(var);
		Assert.assertEquals("1", var.getChromosomeName());
		// The insertion T to TT is shifted down by one like the SNP, to 121485007.
		Assert.assertEquals(121485007, var.getPosition());
		Assert.assertEquals("rs67791268", var.getID());
		Assert.assertEquals("T", var.getReference());
		Assert.assertEquals("TT", var.getReality());
		Assert.assertEquals(10, var.getCoverage(0));
		Assert.assertEquals(0.2, var.getFrequency(), 0.0001);

	}
	
	@Test
	@Ignore
	public void testHTSJDK() throws IOException{
		// The test is ignored; it only checks that this reader and the HTSJDK-based reader return
		// the same number of records from the sample file.
		VCFReader reader = new VCFReader(TEST_VCF);
		HTSJDKVCFReader reader2 = new HTSJDKVCFReader(TEST_VCF);
		
		ArrayList<VariantGensearch> listOne = new ArrayList<>();
		while (reader.hasNext()) {
			listOne.add(reader.next());
		}
		
		ArrayList<VariantGensearch> listTwo = new ArrayList<>();
		while (reader2.hasNext()) {
			listTwo.add(reader2.next());
		}
		
		Assert.assertEquals(listOne.size(), listTwo.size());
		
		reader.close();
		reader2.close();
		
	}
	
	public void testVarscan2(){
		
		String variant1 = "20	61795	.	G	T	.	PASS	ADP=13;WT=0;HET=1;HOM=0;NC=0	GT:GQ:SDP:DP:RD:AD:FREQ:PVAL:RBQ:ABQ:RDF:RDR:ADF:ADR	0/1:25:13:13:6:7:53.85%:2.6087E-3:40:32:5:1:3:4";
		VariantGensearch var = VCFReader.parseVariant(variant1, true, true,false, false).get(0);
		Assert.assertNotNull(var);
		Assert.assertEquals("20", var.getChromosomeName());
		Assert.assertEquals(61794, var.getPosition());
		Assert.assertEquals("G", var.getReference());
		Assert.assertEquals("T", var.getReality());
		Assert.assertEquals(13, var.getCoverage(0));
		Assert.assertEquals(0.5385, var.getFrequency(), 0.0001);
		
	}
	
	@Test
	public void testSamtools(){
		String variant1 = "20	61098	.	C	T	5.46014	.	DP=3;SGB=-0.379885;RPB=1;MQB=1;BQB=1;MQ0F=0;AF1=0.499901;AC1=1;DP4=2,0,1,0;MQ=60;FQ=7.79953;PV4=1,1,1,0 GT:PL	0/1:34,0,65";
		// These flags differ from the other tests and select the samtools-style fields. Coverage 3
		// comes from DP=3, and one alternate read from DP4=2,0,1,0 (third plus fourth value). The
		// expected frequency 1/3 ≈ 0.33 must fall within 0.01.
		VariantGensearch var = VCFReader.parseVariant(variant1, false, true,true, false).get(0);
		Assert.assertNotNull(var);
		Assert.assertEquals("20", var.getChromosomeName());
		Assert.assertEquals(61097, var.getPosition());
		Assert.assertEquals("C", var.getReference());
		Assert.assertEquals("T", var.getReality());
		Assert.assertEquals(3, var.getCoverage(0));
		Assert.assertEquals(1, var.getReads(0));
		Assert.assertEquals(0.33, var.getFrequency(), 0.01);
	}
	
	@Test
	public void parseClinSig(){
		Assert.assertEquals(ClinicalSignificance.EMPTY, VCFReader.parseClinsig(""));
		Assert.assertEquals(ClinicalSignificance.OTHER, VCFReader.parseClinsig("255"));
		// A trailing pipe list after 255 still gives OTHER, the same as 255 alone.
		Assert.assertEquals(ClinicalSignificance.OTHER, VCFReader.parseClinsig("255|2|1"));
		Assert.assertEquals(ClinicalSignificance.UNTESTED, VCFReader.parseClinsig("1"));
		// The strings 2|0,2 and 2|0,5 differ only in their last number and must map to BENIGN and
		// PATHOGENIC.
		Assert.assertEquals(ClinicalSignificance.BENIGN, VCFReader.parseClinsig("2|0,2"));
		Assert.assertEquals(ClinicalSignificance.PATHOGENIC, VCFReader.parseClinsig("2|0,5"));
	}
}
