/*
 * Command-line tool that aligns one FASTQ file, or a FASTQ pair, against a reference FASTA with a
 * Gensearch2Aligner. main prints help or hands the arguments to runAlignment. runAlignment
 * launches a GensearchLighthouse when -g is given, then builds the aligner in prepareAligner. It
 * runs the aligner on a separate thread, waits for it, and closes the lighthouse. The aligner's
 * own option list is used both to print help and to apply values from the same argument array. The
 * instance listens to the job; it prints progress and ignores the finish and failure callbacks.
 */
package genetics.apps.utilities.aligner;

import genetics.apps.framework.data.external.align.gensearch2.Gensearch2Aligner;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.network.GensearchLighthouse;
import genetics.lib.tools.CLITools;
import genetics.lib.tools.Config;
import genetics.lib.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GensearchAligner implements  ProgressListener<FrameWorkPlugin>{

    /**
     * Stays null unless -g is among the arguments, and is passed to the aligner constructor as it
     * stands.
     */
    private GensearchLighthouse lighthouse;

    private static void printHelp(){
        System.out.println("GensearchNGS aligner "+ Config.getVersionString()+", NGS sequence aligner");
        System.out.println("Usage: java -jar aligner.jar -r REFERENCE -s FASTQ -o OUTPUTBAM");
        System.out.println();
        System.out.println("General Options:");
        System.out.println(" -r\tReference fasta file, mandatory");
        System.out.println(" -s\tFastq sequence file, mandatory");
        System.out.println(" -p\tFastq pair sequence file, optional");
        System.out.println(" -o\tOutput bam file, mandatory");
        System.out.println(" -t\tNumber of threads, optional");
        System.out.println();

        System.out.println("Aligner Options:");
        Gensearch2Aligner aligner = new Gensearch2Aligner();
        // Same call as in parseAlignerOptions except for the final boolean argument.
        List<ConfigOption> options = aligner.getOptions(true,-1L,-1,-1, SequencingType.UNKOWN,true);

        CLITools.printOptions(options);

        System.out.println();
        System.out.println("Commands:");
        System.out.println(" -help\tShows this help");

    }

    /**
     * Only the reference, reads and output are mandatory; the pair file and thread count are not
     * checked here. A false result makes prepareAligner return null, so no alignment runs.
     */
    private static boolean checkParameters(String referenceFile, String sequences, String output){
        if (referenceFile==null || sequences==null || output==null){
            System.out.println("Not all necessary parameters where specified");
            printHelp();
            return false;
        }
        return true;
    }

    private List<ConfigOption> parseAlignerOptions(String[] parameters){
        Gensearch2Aligner aligner = new Gensearch2Aligner();
        List<ConfigOption> options = aligner.getOptions(true,-1L,-1,-1,SequencingType.UNKOWN,false);

        CLITools.applyOptions(options,parameters);
        return options;
    }

    private Gensearch2Aligner prepareAligner(String[] parameters){
        String referenceFile = CLITools.getOption(parameters, "-r",null, ConfigOption.Type.STRING);
        String sequences = CLITools.getOption(parameters, "-s",null, ConfigOption.Type.STRING);
        String pair = CLITools.getOption(parameters,"-p",null, ConfigOption.Type.STRING);
        String output = CLITools.getOption(parameters, "-o",null, ConfigOption.Type.STRING);
        // Falls back to "1" when -t is absent, and is turned into an int with fallback 1 when the
        // aligner is built.
        String threads = CLITools.getOption(parameters,"-t","1", ConfigOption.Type.INTEGER);
        if (!checkParameters(referenceFile,sequences,output))
            return null;

        // The reference gets an empty name; only its file path is set.
        FrameWorkReference reference = new FrameWorkReference("");
        reference.setFile(referenceFile);

        PatientRawData read = new PatientRawData("Gensearch");
        read.setRawSourceFile(sequences);
        read.setRawSourceFilePair(pair);

        // Stays null without -p, which gives a single-end run.
        File pairFile = null;
        if(pair!=null)
            pairFile = new File(pair);

        Gensearch2Aligner aligner = new Gensearch2Aligner(lighthouse,null,new File(sequences),pairFile,read,Utils.parseInt(threads,1));
        List<FrameWorkReference> references = new ArrayList<>();
        references.add(reference);
        aligner.setReferences(references);

        // Aligner options come from the same argument array as the general flags above.
        List<ConfigOption> options = parseAlignerOptions(parameters);
        aligner.setOptions(options);

        File outputFile = null;
        // checkParameters already rejected a null output, so only an empty string leaves the
        // alignment file null here.
        if (output!=null && !output.isEmpty())
            outputFile = new File(output);
        aligner.setAlignmentFile(outputFile);

        return aligner;
    }

    private void runAlignment(String[] parameters){
        // Must run before prepareAligner, because the lighthouse is handed to the aligner's
        // constructor.
        for (String p:parameters){
            if (p.equals("-g")){
                lighthouse = new GensearchLighthouse();
                lighthouse.launch();
            }
        }

        Gensearch2Aligner aligner = prepareAligner(parameters);
        if (aligner!=null){
            aligner.addJobProgressListener(this);

            // The aligner runs as a Runnable; join blocks until it ends. An interruption is only
            // printed, and execution falls through to closing the lighthouse.
            Thread alignerThread = new Thread(aligner);

            alignerThread.start();

            try{
                alignerThread.join();
            }
            catch (InterruptedException e){
                e.printStackTrace();
            }
        }

        // Reached even when prepareAligner returned null, so a launched lighthouse is closed in
        // every case.
        if (lighthouse!=null)
            lighthouse.close();
    }


    public static void main(String[] args){
        long start = System.currentTimeMillis();
        Config.log = false;

        // -help is recognised only as the first argument; no arguments at all also shows help.
        if (args.length==0 || args[0].equals("-help")){
            printHelp();
            return;
        }

        GensearchAligner me = new GensearchAligner();
        me.runAlignment(args);

        // Integer division truncates the time, so 2999 ms prints as 2s.
        System.out.println("Finished alignment in : "+((System.currentTimeMillis()-start)/1000L)+"s");

        // Ends the JVM with status 0 even if other threads are still alive, and even after a
        // parameter check failed.
        System.exit(0);
    }

    @Override
    public void jobFinished(FrameWorkPlugin source) {

    }

    @Override
    public void jobFailed(FrameWorkPlugin source, String error) {

    }

    @Override
    public void progressChanged(FrameWorkPlugin source, int progress) {
        System.out.println("Progress: "+progress);
    }
}
