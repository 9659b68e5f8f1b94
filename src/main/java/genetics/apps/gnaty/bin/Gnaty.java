/*
 * Picks one of four tool mains by the first argument, matched case-insensitively, and hands it the
 * remaining arguments. Unless --no-track is set, a bug report file name is registered before the
 * tool runs, and usage statistics are sent after it returns.
 */
package genetics.apps.gnaty.bin;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.lib.tools.CLITools;
import genetics.lib.tools.Config;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main entry point of all GNATY tools. Parses first entry of params and calls the corresponding tool.
 *
 */
public class Gnaty {

    public static final String APP_NAME = "GNATY";

    /**
     * These are the command words recognised as the first argument. The help and error texts list
     * the same words.
     */
    private static final String VARIANTS = "caller";
    private static final String COVERAGE = "coverage";
    private static final String VARIANT_STATS = "variant_stats";
    private static final String FASTA_INDEX = "index";

    private static void printHelp() {
        System.out.println("GNATY tools " + Config.getVersionString());
        System.out.println("Use " + VARIANTS + ", " + COVERAGE + ", " + VARIANT_STATS + " or " + FASTA_INDEX + " as parameter to activate the corresponding tool");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // Help is printed when there are no arguments or --help is set. Only the no-argument case
        // also prints an error line.
        boolean printHelp = CLITools.getOption(args, "--help", "false", ConfigOption.Type.BOOLEAN).equals("true");
        if (args.length == 0 || printHelp) {
            if (!printHelp) {
                System.err.println("No parameters specified");
            }

            printHelp();
        } else {
            // Tracking is on by default. Setting --no-track to true skips both the bug file setup
            // and the statistics call.
            boolean track = !CLITools.getOption(args, "--no-track", "false", ConfigOption.Type.BOOLEAN).equals("true");

            if (track) {
                Utils.setBugFile("gnatyBugs.php");
            }

            try {
                String command = args[0];

                // The remaining arguments are passed on. For example, "coverage -bam a.bam" passes
                // ["-bam", "a.bam"]. --no-track is Gnaty's own flag and is not passed on (the index
                // tool takes exactly one argument).
                List<String> rest = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
                // List.remove(Object) drops only the first occurrence, so a repeated --no-track
                // would still reach the tool once.
                rest.remove("--no-track");
                String[] newArgs = rest.toArray(new String[0]);

                // An unknown command only prints an error; execution still continues to the
                // statistics step.
                if (command.equalsIgnoreCase(VARIANTS)) {
                    VariantCaller.main(newArgs);
                } else if (command.equalsIgnoreCase(COVERAGE)) {
                    CoverageCaller.main(newArgs);
                } else if (command.equalsIgnoreCase(VARIANT_STATS)) {
                    VariantStatistics.main(newArgs);
                } else if (command.equalsIgnoreCase(FASTA_INDEX)) {
                    FastaIndexGeneratorTool.main(newArgs);
                } else {
                    System.err.println("Command "+command+" not recognized. Use " + VARIANTS + ", " + COVERAGE + ", " + VARIANT_STATS + " or " + FASTA_INDEX);
                }
            } catch (IOException e) {
                // An IOException from any tool is logged here rather than thrown, so statistics
                // are still sent. An InterruptedException propagates out of main and skips them.
                Utils.logException(e);
            }

            if (track) {
                Utils.sendUserStats("gnaty.php", "");
            }
        }
    }

}
