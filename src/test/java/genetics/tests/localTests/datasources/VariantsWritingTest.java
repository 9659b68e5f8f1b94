/*
 * JUnit round-trip test for the Gensearch variant file format. It builds three variants on one
 * HG19 chromosome: a substitution, a deletion and an insertion with an empty reference. It writes
 * them to a temp file with GensearchVariantsWriter, then loads them back through
 * VariantsGensearch. After sorting both lists by position, it checks that count, position,
 * reference and alternate survive. The reader is created before anything is written, and load is
 * called only after the writer is closed.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.variants.Variants;
import genetics.lib.data.variants.gensearch.GensearchVariantsWriter;
import genetics.lib.data.variants.gensearch.VariantsGensearch;
import genetics.lib.data.variants.writer.VariantsWriter;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.FileTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class VariantsWritingTest {

	@Test
	public void testWriteAndLoadGensearch() throws IOException {
		File out = File.createTempFile("variants", ".var");
		Species human = Species.getSpecies("human");
		// The chromosome is index 0 of the human species in the HG19 version. Its name is copied
		// onto each variant so the reader's chromosome matches.
		Chromosome chromosome = new Chromosome(human, 0, Human.Version.HG19.id);
		
		// Generate some variants
		List<VariantGensearch> variants = new ArrayList<VariantGensearch>();
		VariantGensearch var = new VariantGensearch(10);
		var.setChromosome(chromosome.getName());
		var.setReality("A");
		var.setReference("T");
		var.setFrequency(0.5);
		variants.add(var);
		
	 	var = new VariantGensearch(15);
		var.setChromosome(chromosome.getName());
		var.setReality("A");
		var.setReference("AT");
		var.setFrequency(0.5);
		variants.add(var);

		var = new VariantGensearch(20);
		var.setChromosome(chromosome.getName());
		var.setReality("A");
		// An empty reference makes this variant an insertion of A at position 20.
		var.setReference("");
		var.setFrequency(0.5);
		variants.add(var);

		VariantsWriter writer = new GensearchVariantsWriter(out);		
		
		// The reader is created on the same file before it is written. testWriteAndLoad writes,
		// closes and only then calls load.
		testWriteAndLoad(variants,out,writer, new VariantsGensearch(out, chromosome, 0));		

		writer.close();		
		out.delete();
	}
	
	private void testWriteAndLoad(List<VariantGensearch> variants, File out, VariantsWriter writer, Variants reader) throws IOException	{
		
		// Write variants file
		for (VariantGensearch var: variants) {
			writer.write("", var);
		}
		// The writer must be closed before load so the written data is in the file when it is read
		// back.
		writer.close();
		
		// Prints the raw written file to stdout for inspection; the assertions do not use it.
		System.out.println(FileTools.readFileAsString(out.getAbsolutePath()));
		
		// Read variants file
		reader.load();
		List<VariantGensearch> variantsLoaded = reader.getAll();
		
		// Checks
		Assert.assertEquals(variants.size(), variantsLoaded.size());
		
		// Sort variants
		Comparator<VariantGensearch> comparator = new Comparator<VariantGensearch>() {

			@Override
			public int compare(VariantGensearch o1, VariantGensearch o2) {
				// The comparator orders by position, so the loaded order need not match the write
				// order. With positions 10, 15 and 20 the subtraction stays small.
				return o1.getPosition() - o2.getPosition();
			}
			
		};
		Collections.sort(variants, comparator);
		Collections.sort(variantsLoaded, comparator);

		// Compare
		for (int i=0; i<variants.size(); i++) {
			VariantGensearch original = variants.get(i);
			VariantGensearch loaded = variantsLoaded.get(i);
			
			Assert.assertEquals(original.getPosition(), loaded.getPosition());
			// These equality checks require an empty reference to be read back as an empty string,
			// for the position-20 insertion.
			Assert.assertEquals(original.getReference(), loaded.getReference());
			Assert.assertEquals(original.getReality(), loaded.getReality());
		}
	}
}
