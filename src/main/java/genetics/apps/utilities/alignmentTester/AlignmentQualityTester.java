/*
 * Scores every read in a fixed BAM against its reference FASTA and reports score statistics per
 * sequence. main walks each sequence in the BAM header. checkAlignment picks the matching
 * reference file through refNames and queries the reads contained in that sequence. For each read
 * it divides getRecordScore by the best possible score, read length times MATCH_SCORE, and writes
 * that fraction to a per-sequence file. It then prints the min, max and average. getRecordScore
 * compares the aligned bases with the reference over the mapped span and adds the penalties for
 * skipped bases, indels and mismatches.
 */
package genetics.apps.utilities.alignmentTester;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.reference.fasta.FastaRandomAccess;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AlignmentQualityTester{

    /**
     * An indel run costs INDEL_START_SCORE for its first base and INDEL_EXTENSION_SCORE for each
     * further base, so a 3-base deletion scores -9-2-2 = -13.
     */
    private final static int SKIP_SCORE = -1;
    private final static int MATCH_SCORE = 3;
    private final static int MISMATCH_SCORE = -3;
    private final static int INDEL_START_SCORE = -9;
    private final static int INDEL_EXTENSION_SCORE = -2;
    private final static boolean SPLIT_GOOD_BAD = false;


    private static String bam = "/home/jdoe/Data/heuristicTest/chr7GenBowtie2.fastq.78354.bam";

    /**
     * Paired by index with refNames, so both arrays must keep the same length and order.
     */
    private static String[] references = new String[]{
            "/home/jdoe/Data/GeneveIon3Genes/references/chr7_hg19.fasta"
    };

    private static String[] refNames = new String[]{
            "chr7",
    };

    /**
     * Each '#' is replaced by the sequence name, so chr7 writes to data-gensearchExtreme-chr7.txt.
     */
    private static String outputFile = "/home/jdoe/Data/heuristicTest/benchmarkData/data-gensearchExtreme-#.txt";
    private static String outputFileBad = "/home/jdoe/Data/heuristicTest/benchmarkData/data-gensearchExtreme-Bad-#.txt";

    public static void main(String[] args) throws IOException{
        File file = new File(bam);
        File index = new File(BamTools.findIndexFile(file.getAbsolutePath()));
        SamReader reader = BamTools.openAlignment(file.getAbsolutePath(), index.getAbsolutePath());
        SAMFileHeader header = reader.getFileHeader();

        // getSequence returns null past the last dictionary index, which ends the loop.
        for(int i=0; header.getSequence(i)!=null; i++)
            checkAlignment(reader,header.getSequence(i));
    }

    private static void checkAlignment(SamReader reader, SAMSequenceRecord alignment) throws IOException{
        //check alignment quality
        long start = System.currentTimeMillis();

        //check reference name
        String reference = "";
        String refName = "";
        for(int i=0;i<refNames.length;i++){
            // Matches when a refNames entry contains the BAM sequence name, so "chr7" also matches
            // a sequence named "7"; the first match wins.
            if (refNames[i].contains(alignment.getSequenceName())){
                reference = references[i];
                refName = refNames[i];
                break;
            }
        }
        // No matching entry leaves reference empty, and the sequence is skipped.
        if (reference.isEmpty()){
            System.out.println("Did not find refernce for "+alignment.getSequenceName());
            return;
        }

        BufferedWriter data = null;
        BufferedWriter dataBad = null;
        String dataFile = outputFile.replace("#",alignment.getSequenceName());
        String dataFileBad = outputFileBad.replace("#",alignment.getSequenceName());
        System.out.println("Write good data to "+dataFile);
        // If either writer fails to open, any writer already opened is closed and the sequence is
        // skipped.
        try{
            data = new BufferedWriter(new FileWriter(new File(dataFile)));
            dataBad = new BufferedWriter(new FileWriter(new File(dataFileBad)));
        }
        catch(Exception e){
            e.printStackTrace();
            if (data!=null)
                data.close();
            if (dataBad!=null)
                dataBad.close();
            return;
        }

        //load reference
        FastaRandomAccess fasta = new FastaRandomAccess(0);
        fasta.setup(reference, null, null);

        // Only reads lying fully inside 0..sequence length are returned.
        SAMRecordIterator iterator = reader.queryContained(alignment.getSequenceName(),0,alignment.getSequenceLength());
        SAMRecord record=null;
        int total=0;

        double min = Double.MAX_VALUE;
        // Starts at the most negative double rather than Double.MIN_VALUE, which is positive,
        // because score fractions can be negative.
        double max = -Double.MAX_VALUE;
        double averageCounter = 0;

        while(iterator.hasNext()){
            try{
                record = iterator.next();
                int score = getRecordScore(record,fasta);
                // Example: a 100-base read has a maximum of 300, so a score of 240 gives 0.8;
                // anything below 0.5 is printed as bad.
                double maxScore = (record.getReadLength() * MATCH_SCORE);
                double scorePercentage =  (score/maxScore);

                averageCounter+=scorePercentage;
                if (scorePercentage<0.5){
                    System.out.println("Bad alignment at "+record.getAlignmentStart()+" "+scorePercentage);
                    System.out.println(record.getCigarString());
                }

                data.write(""+(scorePercentage)+"\n");
                min = Math.min(min,scorePercentage);
                max = Math.max(max,scorePercentage);

                total++;

            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        iterator.close();
        System.out.println("Total sequences "+total);
        System.out.println("Min score "+min);
        System.out.println("Max score "+max);
        // With no reads, total is 0 and the average prints as NaN.
        System.out.println("Avg score "+averageCounter/((double)total));
        System.out.println("Time "+(System.currentTimeMillis()-start)/1000+"s");


        try {
            fasta.close();
            data.close();
            dataBad.close();
        }
        catch (IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Score for one record: each skipped base costs SKIP_SCORE, and indel runs are split into
     * start and extension bases. Each non-gap base in the mapped span counts as a match or a
     * mismatch against the reference.
     */
    private static int getRecordScore(SAMRecord record, FastaRandomAccess fasta) {


        AlignedRead read = SequenceBAM.convertRecord(record,false,false,false,false,false,false,false);

        //add skipped
        int skipped = (read.getMappedStart() - read.getStart());
        skipped += read.getStop() - read.getMappedStop();

        int insertions = read.getInsertsGrouped();
        // Grouped insertions count runs, so 5 inserted bases in 2 runs give 2 starts and 3
        // extensions.
        int insertExtensions = read.getInserts()-insertions;

        String bases = new String(read.getAlignedSequenceArray());

        boolean deletion = false;
        int deletions = 0;
        int deletionExtensions = 0;
        int refStart = read.getMappedStart();
        int refStop = read.getMappedStop()+2;
        String reference = fasta.getSequence(refStart,refStop);
        // A null sequence means the region is not loaded yet; it is loaded and fetched again.
        if (reference == null){
            fasta.loadRegion(refStart,refStop);
            reference = fasta.getSequence(refStart,refStop);
        }
        // Advances with every aligned position, gaps included, since a '-' still consumes a
        // reference base.
        int refIndex=0;

        int matches =0;
        int mismatches=0;

        //analyze internal
        for (int i = read.getMappedStart() - read.getStart(); i < bases.length() - (read.getStop()-read.getMappedStop()); i++) {
            if (bases.charAt(i)=='-'){
                // Consecutive '-' form one deletion run: the first counts as a start, the
                // following ones as extensions.
                if (deletion)
                    deletionExtensions++;
                else
                    deletions++;
                deletion=true;
            }
            else{
                // Any non-gap base ends the current deletion run; the base comparison is
                // case-sensitive.
                deletion=false;
                if (reference.charAt(refIndex)==bases.charAt(i))
                    matches++;
                else
                    mismatches++;
            }

            refIndex++;
        }


        // Prints diagnostics for reads with more mismatches than matches.
        if (matches<mismatches){
            System.out.println(matches+" "+mismatches);
            System.out.println(read.getMappedStart() - read.getStart());
            System.out.println(reference);
            System.out.println(bases);
            System.out.print("\n");
        }

        // Example: 2 skipped, 95 matches and 3 mismatches give -2 + 285 - 9 = 274.
        return skipped*SKIP_SCORE+insertions*INDEL_START_SCORE+insertExtensions*INDEL_EXTENSION_SCORE+
                deletions*INDEL_START_SCORE+deletionExtensions*INDEL_EXTENSION_SCORE+
                matches*MATCH_SCORE+mismatches*MISMATCH_SCORE;
    }

}
