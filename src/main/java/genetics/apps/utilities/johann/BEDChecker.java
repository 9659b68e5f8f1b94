/*
 * Compares SNPs from a BED file with reads from a BAM file on one chromosome. Each SNP's source
 * allele comes from its name and is set against the best-covered BAM base. Each SNP lands in
 * exactly one of five counters, so the counters sum to the total. Disagreements are printed with
 * the reference sequence.
 */
package genetics.apps.utilities.johann;

import genetics.lib.data.alignments.Quality;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.annotations.bed.BedRegion;
import genetics.lib.data.annotations.bed.BedRegionGroup;
import genetics.lib.data.annotations.bed.BedRegionReader;
import genetics.lib.data.reference.fasta.FastaRandomAccess;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Compares SNPs from a bed file against the coverage of a BAM file
 *
 */
public class BEDChecker {

	private static final File SOURCE = new File( "/home/bob/Data/output.bed" );
	/**
	 * Index shared by the BAM reader, the FASTA reader and the BED group lookup, so all three must
	 * refer to the same chromosome.
	 */
	private static final int CHR_ID = 0;
	private static final File BAM = new File( "/home/bob/Data/project/XJ_TTC_L002_R1_001.fastq.1944430141.bam9440.merged.bam" );
	private static final File FASTA = new File( "/home/bob/Data/project/references/chr1_hg19.fasta" );
	
	public static void main(String[] args) throws IOException{
		BedRegionReader reader = new BedRegionReader( SOURCE );
		System.out.println( "" + reader.getRegions() );
		SequenceBAM bam = new SequenceBAM( BAM.getAbsolutePath(), null, "chr1", "", CHR_ID );
		FastaRandomAccess fasta = new FastaRandomAccess( CHR_ID );
		fasta.setup( FASTA.getAbsolutePath(), null, null );
		BedRegionGroup group = reader.getRegion( CHR_ID );
		int bothNoCoverage = 0;
		int bamCoverageSourceNot = 0;
		int bamNoCoverageSourceYes = 0;
		int bamSourceMatch = 0;
		int bamSourceMismatch = 0;
		int total = 0;
		for ( int i=0; i<group.getSubregionCount(); i++ ) {
			BedRegion snp = group.getSubregion(i);
			
			bam.loadRegion( snp.getStart(), snp.getStop() );
			String reference = fasta.getRandomSequence( snp.getStart(), snp.getStop() );
			bam.loadRegion( snp.getStart(), snp.getStop() + 1 );
			List<Quality> quality = bam.getRegionQuality();
			// Only the quality at the first position of the loaded range is examined.
			Quality q = quality.get(0);
			
			// source={A, 0.756}
			// bam=   {G, 1.0}
			
			String name = snp.getName();
			// The fifth- and fourth-last characters of the name are taken as alleles, so a name
			// ending in AG:AB gives a='A' and b='G'. A '-' in the first of these marks a site the
			// source did not cover.
			char a = name.charAt( name.length() - 5 );
			char b = name.charAt( name.length() - 4 );
			if ( a == '-') {
				// source not covered
				if ( q.getCoverage(0) == 0 ) {
					bothNoCoverage++;
				}
				else {
					bamCoverageSourceNot++;
				}
			}
			else {
				// source covered
				if ( q.getCoverage(0) == 0 ) {
					bamNoCoverageSourceYes++;
				}
				else {
					char read = q.getBestCoveredBase();
					if ( read == a ) {
						bamSourceMatch++;
					}
					else {
						bamSourceMismatch++;
						// The two numbers are added before any string is joined, so a start of 999
						// prints as 1000.
						System.out.println( snp.getStart() +1+ " " + reference + ">" + q.getBestCoveredBase() + " " + snp.getName() );
					}
				}
			}
			
			total++;
		}
		System.out.println( "Total " + total );
		System.out.println( "Both no covarage " + bothNoCoverage );
		System.out.println( "NGS covarage, source not " + bamCoverageSourceNot );
		System.out.println( "NGS no coverage, source does " + bamNoCoverageSourceYes );
		System.out.println( "NGS and source agree " + bamSourceMatch );
		System.out.println( "NGS and source disagree " + bamSourceMismatch );
		
	}
	
}
