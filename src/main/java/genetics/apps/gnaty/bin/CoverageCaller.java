/*
 * Computes coverage for every sequence listed in a BAM file's header and writes all results into
 * one BED file. Each contig gets its own CoverageCalculator, run on the calling thread one after
 * another. All of them share a single writer, which is closed after the last contig.
 */
package genetics.apps.gnaty.bin;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.gnaty.coverage.CoverageBedWriter;
import genetics.apps.gnaty.coverage.CoverageCalculator;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.CLITools;
import genetics.lib.tools.Config;
import genetics.lib.tools.Pair;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class CoverageCaller {

    private static void printHelp() {
        System.out.println("GNATY coverage analysis " + Config.getVersionString() + "");
        System.out.println("Usage: coverage -bam alignment.bam -out coverage.bed");
        System.out.println();
        System.out.println("General Options:");
        System.out.println(" -bam\tSorted BAM file to calculate coverage for");
        System.out.println(" -out\tOutput bed file");
    }

    /**
     * Main entry point of coverage tool.
     *
     * @param args Arguments, run GNATY coverage without arguments to see options.
     */
    public static void main(String[] args) throws IOException {
        // Two arguments are the minimum for one option with its value, as in "-bam a.bam".
        if (args.length < 2) {
            printHelp();
        } else {
            long start = System.currentTimeMillis();
            String bam = CLITools.getOption(args, "-bam", "", ConfigOption.Type.STRING);
            String output = CLITools.getOption(args, "-out", "", ConfigOption.Type.STRING);

            // Processing needs a non-empty -bam path to an existing file; -out is optional.
            if (!bam.isEmpty() && new File(bam).exists()) {
                if (output.isEmpty()) {
                    // Without -out, the BAM path gets .bed appended, so a.bam writes to a.bam.bed.
                    output = bam + ".bed";
                    System.out.println("No output file specified, writing to " + output);
                }

                // Contigs come from the BAM as pairs whose first element is the contig name. The
                // loop follows this list's order, which sets the order in which contigs are
                // written.
                List<Pair<String, Integer>> contigs = BamTools.getSequenceInfos(new File(bam));
                CoverageCalculator coverage;

                // The writer is created once, outside the loop, so every contig writes into the
                // same file.
                Writer outputWriter = CoverageBedWriter.createWriter(new File(output));

                for (Pair<String, Integer> contig : contigs) {
                    Chromosome chromosome = new Chromosome(contig.a);
                    // The contig name builds the Chromosome and is also passed as the calculator's
                    // second argument. The remaining arguments are the same for every contig.
                    coverage = new CoverageCalculator(bam, contig.a, null, chromosome, 0, -1, "");

                    coverage.setWriter(outputWriter);

                    coverage.runJob();
                }

                // The writer is closed only after every contig has run.
                outputWriter.close();
                System.out.println("Total time " + (System.currentTimeMillis() - start) + " ms");
            } else {
                System.err.println("No valid bam file was specified: " + bam);
            }
        }
    }

}
