/*
 * Chooses a writer the same way as the reader factory. A .ges name in any case gets the custom
 * binary writer, which records the chromosome in its header. Any other name gets the HTSeq writer.
 */
package genetics.lib.algos.rna.storage;

import genetics.lib.algos.rna.storage.custom.ExpressionWriterGensearchNGS;
import genetics.lib.algos.rna.storage.htseq.ExpressionWriterHTSeq;
import genetics.lib.resources.genome.Chromosome;

import java.io.File;
import java.io.IOException;

public class ExpressionWriterFactory {

	public static ExpressionWriter createWriter(final File output, final Chromosome chromosome) throws IOException
	{
		if (output.getName().toLowerCase().endsWith(".ges"))
			return new ExpressionWriterGensearchNGS(chromosome, output);

		return new ExpressionWriterHTSeq(output);
	}
}
