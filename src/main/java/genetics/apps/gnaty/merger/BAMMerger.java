/*
 * Validates command-line arguments and then merges several BAM alignment files into one output
 * file with AlignmentMerger. main reads each option through CLITools, checks it, and prints a
 * message and returns at the first problem, so nothing is merged unless every check passes. The
 * -bam and -ref values are lists joined with the platform path separator. They are handed to the
 * merger as lists in the given order, and the -c flag sets whether the merger keeps its cache.
 * printHelp only writes usage text to standard output.
 */
package genetics.apps.gnaty.merger;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.lib.algos.merger.AlignmentMerger;
import genetics.lib.tools.CLITools;
import genetics.lib.tools.Config;
import genetics.lib.tools.exceptions.InvalidParameterException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class BAMMerger {
	private static void printHelp(){
		System.out.println("GNATY bam merger " + Config.getVersionString());
		System.out.println("Usage: -bam BAM1.bam"+File.pathSeparatorChar+"BAM2.bam -ref REF1.fasta"+File.pathSeparatorChar+"REF2.fasta -out output.bam");
		System.out.println("");
		System.out.println("General options");
		System.out.println(" -bam\tSpecify alignment (BAM) files, separated with "+File.pathSeparatorChar);
		System.out.println(" -ref\tSpecify reference (FASTA) files, separated with "+File.pathSeparatorChar);
		System.out.println(" -out\tSpecify output file");
		System.out.println(" -a\tRequired amount of consensus alignments per sequence");
		System.out.println(" -f\tOverride existing output file");
		System.out.println(" -help\tDisplay this help information");
	}
	
	public static void main(String[] args){
		// Help is shown on an explicit help flag, or when there are no arguments at all, in which
		// case an error line is printed first.
		final boolean printHelp = CLITools.getOption(args, "--help", "false", ConfigOption.Type.BOOLEAN).equals("true");
		
		if (args.length == 0 || printHelp){
			if (args.length == 0){
				System.err.println("Not enough parameters");
			}
			printHelp();
			return;
		}
		
		final String bamsRaw = CLITools.getOption(args, "-bam", "", ConfigOption.Type.STRING);
		// Requiring the separator rejects a single path: on Unix "a.bam:b.bam" passes and splits
		// into two names, while "a.bam" alone is refused.
		if (bamsRaw.isEmpty() || !bamsRaw.contains(File.pathSeparator)){
			System.err.println("You need to specify at least 2 BAM files with -bam BAM1.bam"+File.pathSeparatorChar+"BAM2.bam");
			return;
		}
		
		final String[] bams = bamsRaw.split(File.pathSeparator);
		
		// Every listed BAM must exist before any work starts; the first missing file ends the run.
		for (String bam : bams){
			if (!new File(bam).exists()){
				System.err.println("Could not find file: "+bam);
				return;
			}
		}
		
		final String refsRaw = CLITools.getOption(args, "-ref", "", ConfigOption.Type.STRING);
		if (refsRaw.isEmpty()){
			System.err.println("No references specified with -ref");
			return;
		}
		
		// Unlike -bam, a single reference with no separator is accepted.
		final String[] references = refsRaw.split(File.pathSeparator);
		for (String ref : references){
			if (!new File(ref).exists()){
				System.err.println("Could not find file: "+ref);
				return;
			}
		}
		
		final String output = CLITools.getOption(args, "-out", "", ConfigOption.Type.STRING);
		if (output.isEmpty()){
			System.err.println("No output file specified with -out");
			return;
		}
		
		// An existing output file is only replaced when -f is given as true.
		if (new File(output).exists() && !CLITools.getOption(args, "-f", "false", ConfigOption.Type.BOOLEAN).equals("true")){
			System.err.println("Output file "+output+" already exists");
			System.err.println("Use the -f option to override it");
			return;
		}
		
		final boolean keepCache = CLITools.getOption(args, "-c", "false", ConfigOption.Type.BOOLEAN).equals("true");
		
		// Parameter and I/O failures from construction or merging print a stack trace and end main
		// normally rather than propagating.
		try {
			AlignmentMerger merger = new AlignmentMerger(Arrays.asList(references), Arrays.asList(bams));
			merger.keepCache(keepCache);
			merger.merge(output);
			
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
