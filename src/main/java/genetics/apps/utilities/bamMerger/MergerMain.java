/*
 * Merges three BAM alignment files into one output BAM. It hands AlignmentMerger a list of
 * per-chromosome reference FASTA paths and a list of BAM paths, then calls merge with the target
 * path. A static helper splits a string on the platform path separator into its non-empty pieces;
 * the tests call that helper directly.
 */
package genetics.apps.utilities.bamMerger;

import genetics.lib.algos.merger.AlignmentMerger;
import genetics.lib.tools.exceptions.InvalidParameterException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class MergerMain
{
    private static void printHelp()
    {
	System.out.println("Awesome help message");
    }

    public static List<String> getFilesList(String input)
    {
	List<String> files = new ArrayList<>();
	// Pattern.quote makes the separator match literally. On Windows the separator is a backslash,
	// which as a bare regex is an incomplete escape and would make split throw.
	for (String file : input.split(Pattern.quote(File.separator)))
	{
	    // Leading, trailing and doubled separators produce empty pieces, which are dropped here.
	    // For example, "/a//b/" gives [a, b], and an empty input gives an empty list.
	    if (!file.isEmpty())
		files.add(file);
	}
	return files;
    }

    public static void main(String[] args) throws InvalidParameterException, IOException
    {
	// The first list holds one FASTA per chromosome, 1 to 22 and then X and Y; the second holds
	// the BAMs to combine. The constructor can throw InvalidParameterException, as the tests
	// expect it to for two empty lists.
	AlignmentMerger merger = new AlignmentMerger(Arrays.asList(
		new String[]{
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr1_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr2_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr3_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr4_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr5_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr6_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr7_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr8_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr9_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr10_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr11_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr12_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr13_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr14_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr15_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr16_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr17_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr18_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr19_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr20_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr21_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chr22_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chrX_hg19.fasta",
		    "/meda/dataShared/NGS/Wuerzburg/RNASeqPaper/references/chrY_hg19.fasta"
		}
		), Arrays.asList(new String[]{
			"/meda/dataShared/NGS/Simulated/gcat/data/23625/gcat_set_045.fastq.gz.filtered.fastq2434.bam",
			"/meda/dataShared/NGS/Simulated/gcat/data/23625/gcat_set_045.fastq.gz.filtered.fastq.bam",
			"/meda/dataShared/NGS/Simulated/gcat/data/23625/gcat_set_045.fastq.gz.filtered.fastq.1999865846.bam"
		    }));
	// All merged alignments go to this single output path.
	merger.merge("/meda/dataShared/NGS/Simulated/gcat/merged.bam");
    }

}
