/*
 * JUnit tests that check a UCSC variant-table line parses to the same variant as the matching
 * dbSNP VCF line. Each test builds both lines for one rs identifier, parses the UCSC line with
 * UCSCVariants.parseLine and the VCF line with VCFReader.parseVariant, and takes the first VCF
 * result. It then compares ID, chromosome, position, reference and alternate. The cases are a
 * deletion, a single-base substitution and an insertion.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.variants.ucsc.UCSCVariants;
import genetics.lib.data.variants.vcf.VCFReader;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.VariantTools;

import org.junit.Assert;
import org.junit.Test;

public class UCSCVariantsTest {

	@Test
	public void testParsing(){
		// The UCSC columns give a start of 10144 and an end of 10145 for the deletion, while the
		// VCF line spells it at 10144 as TA to T.
		String lineUCSC = "585	chr1	10144	10145	rs144773400	0	+	A	A	-/A	genomic deletion	unknown	0	0	near-gene-5	exact	1	1BL,	0";	
		String lineVCF = "1	10144	rs144773400	TA	T	.	.	RS=144773400;RSPOS=10145;dbSNPBuildID=134;SSR=0;SAO=0;VP=0x050000020001000002000200;WGT=1;VC=DIV;R5;OTHERKG";
		
		VariantGensearch ucsc = UCSCVariants.parseLine(lineUCSC);
		VariantGensearch vcf = VCFReader.parseVariant(lineVCF, true, false,false, false).get(0);
		
		Assert.assertNotNull(ucsc);
		Assert.assertEquals("rs144773400", ucsc.getID());
		Assert.assertEquals("1", ucsc.getChromosomeName());
		// Only the lengths of the reference and alternate strings are compared here, not their
		// text.
		Assert.assertEquals(vcf.getReference().length(), ucsc.getReference().length());
		Assert.assertEquals(vcf.getReality().length(), ucsc.getReality().length());
		Assert.assertEquals(vcf.getPosition(), ucsc.getPosition());
	}
	
	@Test
	public void testSNPParsing(){
		String lineUCSC = "585	chr1	10176	10177	rs201752861	0	+	A	A	A/C	genomic single	unknown	0	0vnear-gene-5	exact	1	1	GMI,	0";	
		String lineVCF = "1	10177	rs201752861	A	C	.	.	RS=201752861;RSPOS=10177;dbSNPBuildID=137;SSR=0;SAO=0;VP=0x050000020001000002000100;WGT=1;VC=SNV;R5;OTHERKG";
		
		VariantGensearch ucsc = UCSCVariants.parseLine(lineUCSC);
		VariantGensearch vcf = VCFReader.parseVariant(lineVCF, true, false,false, false).get(0);
		
		Assert.assertNotNull(ucsc);
		Assert.assertEquals(vcf.getID(), ucsc.getID());
		// The UCSC chromosome column reads chr1, but the parsed name must be "1", so the prefix is
		// dropped.
		Assert.assertEquals("1", ucsc.getChromosomeName());
		Assert.assertEquals(vcf.getReference(), ucsc.getReference());
		Assert.assertEquals(vcf.getReality(), ucsc.getReality());
		Assert.assertEquals(vcf.getPosition(), ucsc.getPosition());
		// UCSC start 10176 and VCF POS 10177 must both give 10176, so the VCF parse subtracts one
		// from POS.
		Assert.assertEquals(10176,ucsc.getPosition() );//new coordinates
	}
	

	@Test
	public void testInsertionParsing(){
		// Start and end are both 10352 and the reference column is "-", which is how this line
		// marks the insertion.
		String lineUCSC = "585	chr1	10352	10352	rs145072688	0	+	-	-	-/A	genomic insertion	by-cluster	0	0	near-gene-5	between	1	3	BL,GMI,SSMP,	0";	
		String lineVCF = "1	10352	rs145072688	T	TA	.	.	RS=145072688;RSPOS=10352;dbSNPBuildID=134;SSR=0;SAO=0;VP=0x050000020001000002000200;WGT=1;VC=DIV;R5;OTHERKG";
		
		VariantGensearch ucsc = UCSCVariants.parseLine(lineUCSC);
		VariantGensearch vcf = VCFReader.parseVariant(lineVCF, true, false,false, false).get(0);
		
		Assert.assertNotNull(ucsc);
		Assert.assertEquals(vcf.getID(), ucsc.getID());
		Assert.assertEquals("1", ucsc.getChromosomeName());
		Assert.assertEquals(vcf.getPosition(),ucsc.getPosition());
		// The alleles are compared through VariantTools.isEqual, not by string equality, because
		// the two sources write the insertion differently (T to TA against - and -/A).
		Assert.assertTrue(VariantTools.isEqual(vcf.getReality(), ucsc.getReality()));
		Assert.assertTrue(VariantTools.isEqual(vcf.getReference(), ucsc.getReference()));
	}

}
