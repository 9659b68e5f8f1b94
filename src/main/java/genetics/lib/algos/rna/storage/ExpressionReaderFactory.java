/*
 * Chooses a reader by file extension. A name ending in .ges, in any letter case, opens the custom
 * gzipped binary reader. Every other name goes to the HTseq reader, the only one given the gene
 * list.
 */
package genetics.lib.algos.rna.storage;

import genetics.lib.algos.rna.storage.custom.ExpressionReaderGensearchNGS;
import genetics.lib.algos.rna.storage.htseq.ExpressionReaderHTseq;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.genome.Chromosome;

import java.io.File;
import java.io.IOException;

public class ExpressionReaderFactory {

	public static ExpressionReader createReader(final File input, final Chromosome chromosome, final long totalReads, final Genes genes) throws IOException
	{
		if (input.getName().toLowerCase().endsWith(".ges"))
			return new ExpressionReaderGensearchNGS(input, chromosome, totalReads);
		
		return new ExpressionReaderHTseq(input, chromosome, totalReads, genes);
	}
}
