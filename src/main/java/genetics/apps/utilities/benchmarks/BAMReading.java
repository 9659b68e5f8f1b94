/*
 * Times one full pass over a BAM file's aligned reads, discarding each read, and prints the
 * elapsed wall-clock milliseconds.
 */
package genetics.apps.utilities.benchmarks;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.bam.SequenceBAM;

import htsjdk.samtools.util.CloseableIterator;

import java.io.IOException;

public class BAMReading
{

    public static void main(String[] args) throws IOException
    {
	SequenceBAM bam = new SequenceBAM("/home/exampleuser/Development/CallerPublication/data/NA12878.chrom20.ILLUMINA.bwa.CEU.low_coverage.20121211.bam", null, "chr20", "", 0);
	CloseableIterator<AlignedRead> it = bam.iterator();
	// The clock starts after the BAM is opened and the iterator is created, so only the iteration
	// itself is measured.
	long start = System.currentTimeMillis();
	while (it.hasNext())
	{
	    it.next();
	}
	System.out.println("Total " + (System.currentTimeMillis() - start) + " ms");
    }

}
