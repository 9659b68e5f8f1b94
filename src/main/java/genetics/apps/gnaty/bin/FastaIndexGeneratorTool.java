package genetics.apps.gnaty.bin;

import genetics.lib.data.reference.fasta.FastaIndexGenerator;
import genetics.lib.tools.Config;

import java.io.File;
import java.io.IOException;

public class FastaIndexGeneratorTool {

    private static void printHelp() {
        System.out.println("GNATY fasta index creator " + Config.getVersionString() + "");
        System.out.println("Usage: index reference.fasta");
        System.out.println();
    }

    /**
     * Main entry point.
     *
     * @param args Arguments, 1 parameter, the path to the fasta file.
     * @throws IOException When the file could not be read.
     */
    public static void main(String[] args) throws IOException {
        long start = System.currentTimeMillis();

        // Exactly one argument, the fasta path, is accepted.
        if (args.length != 1) {
            printHelp();

            return;
        }

        String fasta = args[0];

        if (new File(fasta).exists()) {
            FastaIndexGenerator.generateIndexIfNeeded(fasta);
        } else {
            System.err.println("The file " + fasta + " does not exist");
        }

        // Integer division, so 1999 ms prints as "1 s". The line is printed even when the file did
        // not exist.
        System.out.println("Finished fasta index creation in " + (System.currentTimeMillis() - start) / 1000 + " s");

    }

}
