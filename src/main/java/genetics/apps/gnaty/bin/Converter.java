/*
 * A command-line entry point that reads the options for up to two raw data files and their quality
 * files, runs one RawDataConverter over them, and prints the elapsed time.
 */
package genetics.apps.gnaty.bin;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.gnaty.converter.RawDataConverter;
import genetics.lib.tools.CLITools;
import genetics.lib.tools.Config;

import java.io.IOException;

public class Converter {

    /**
     * Main entry point of Converter application.
     *
     * @param args Arguments, use --help for explanation.
     * @throws IOException When a output file could not be written.
     * @throws InterruptedException When the conversion is interrupted.
     */
    public static void main(String[] args) throws IOException, InterruptedException {

        // --help is read as a boolean option that defaults to false, so its value is compared with
        // the string "true".
        boolean printHelp = CLITools.getOption(args, "--help", "false", ConfigOption.Type.BOOLEAN).equals("true");
        // Fewer than two arguments cannot hold even one option and its value, so usage is printed
        // instead. The error line is left out when help was asked for.
        if (args.length < 2 || printHelp) {
            if (!printHelp) {
                System.err.println("Not enough parameters");
            }
            printHelp();
        } else {
            // Each option falls back to an empty string when absent. No check is made here, so the
            // converter receives whatever was given, including empty paths.
            String dataFirst = CLITools.getOption(args, "-data", "", ConfigOption.Type.STRING);
            String dataFirstQuality = CLITools.getOption(args, "-dataQuality", "", ConfigOption.Type.STRING);
            String dataSecond = CLITools.getOption(args, "-dataPair", "", ConfigOption.Type.STRING);
            String dataSecondQuality = CLITools.getOption(args, "-dataPairQuality", "", ConfigOption.Type.STRING);
            String output = CLITools.getOption(args, "-out", "", ConfigOption.Type.STRING);
            String outputPair = CLITools.getOption(args, "-outPair", "", ConfigOption.Type.STRING);

            // The timer starts before the converter is built, so the printed time covers both
            // setup and conversion.
            long start = System.currentTimeMillis();
            RawDataConverter converter = new RawDataConverter(dataFirst, dataFirstQuality, dataSecond, dataSecondQuality, output, outputPair);
            converter.convert();
            System.out.println("Finished in " + (System.currentTimeMillis() - start) + "ms");
        }

    }

    /**
     * Prints the tool name with its version string.
     */
    private static void printHelp() {
        System.out.println("GNATY raw data converter " + Config.getVersionString());
        System.out.println("TODO");
    }

}
