/*
 * Measures how well simulated reads were aligned, using the true positions encoded in each read
 * name. main joins all arguments into one file path and checks every sequence in the BAM header.
 * checkAlignment counts reads per sequence and adds them to static totals. A read counts as
 * correct when the chromosome prefix of its name matches the sequence and its start lies near one
 * of the two encoded positions. Totals over all sequences are printed at the end.
 */
package genetics.apps.utilities.alignmentTester;

import genetics.lib.data.bamtools.BamTools;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;

import java.io.File;

public class SimulatedAlignmentTester {

    /**
     * Accumulated across every checkAlignment call; if count stays 0, the printed ratios are NaN.
     */
    private static int count=0;
    private static int correct=0;
    private static int paired=0;


    public static void main(String[] args){
        String fileName = "";
        // Joins the arguments with spaces, so ["my", "file.bam"] becomes "my file.bam".
        for (int i=0;i<args.length;i++){
            fileName+=args[i];
            if (i!=args.length-1)
                fileName+=" ";
        }
        System.out.println("Check file "+fileName);

        File file = new File(fileName);
        File index = new File(BamTools.findIndexFile(file.getAbsolutePath()));
        SamReader reader = BamTools.openAlignment(file.getAbsolutePath(), index.getAbsolutePath());
        SAMFileHeader header = reader.getFileHeader();

        for(int i=0; header.getSequence(i)!=null; i++)
            checkAlignment(reader,header.getSequence(i));


        System.out.println("Aligned overall: "+count);
        System.out.println("Paired overall: "+paired+" = "+(((double)paired)/count));
        System.out.println("Correctly aligned overall: "+correct);
        System.out.println("Success: "+((double)correct)/(count));
    }

    private static void checkAlignment(SamReader reader, SAMSequenceRecord sequence){
        String sequenceName = sequence.getSequenceName();
        System.out.println("Test sequence "+sequenceName);

        SAMRecordIterator iterator = reader.queryContained(sequenceName,0,sequence.getSequenceLength());
        int correctOnSequence=0;
        int countOnSequence=0;
        int pairedOnSequence=0;
        int onCorrectSequence=0;
        SAMRecord record=null;
        while(iterator.hasNext()){
            try{
                record = iterator.next();
                count++;
                countOnSequence++;

                // The checks are nested: correct is counted only among reads on the right
                // chromosome, and paired only among correct reads.
                if (isCorrectChromosome(record,sequenceName)){
                    onCorrectSequence++;

                    if (isCorrectlyAligned(record,sequenceName)){
                        correct++;
                        correctOnSequence++;
                        if (isPaired(record)){
                            pairedOnSequence++;
                            paired++;
                        }
                    }
                }
            }
            catch(SAMFormatException e){
                e.printStackTrace();
                if (record!=null){
                    System.out.println("Cigar "+record.getCigarString());
                    System.out.println("Cigar "+record.getCigarLength());
                }
            }
        }
        iterator.close();

        System.out.println("Paired on "+sequenceName+": "+pairedOnSequence+" = "+((double)pairedOnSequence)/(double)countOnSequence);
        System.out.println("Aligned on "+sequenceName+": "+countOnSequence);
        System.out.println("Belonging on "+sequenceName+": "+onCorrectSequence);
        System.out.println("Correctly aligned on "+sequenceName+": "+correctOnSequence);
    }


    /**
     * A read counts as paired only when its paired flag is set and its mate maps to the same
     * reference index.
     */
    private static boolean isPaired(SAMRecord record) {
        return record.getReadPairedFlag() && record.getMateReferenceIndex().equals(record.getReferenceIndex());
    }

    /**
     * The chromosome is the read-name text before the first '_'. It matches the sequence name as
     * is or with a "chr" prefix added, e.g. "chr7" against sequence "7". A name without '_' makes
     * substring throw.
     */
    private static boolean isCorrectChromosome(SAMRecord record, String referenceName) {
        String name = record.getReadName();
        String chromosome = name.substring(0,name.indexOf('_'));
        return chromosome.equals(referenceName) || chromosome.equals("chr"+referenceName);
    }

    /**
     * Fields 1 and 2 of the '_'-split name are parsed as positions. A read fails only if its start
     * is more than 1.5 read lengths from both. Example: a 100-base read with positions 1000 and
     * 5000 starting at 1140 is within 150 of 1000, so it counts as correct.
     */
    private static boolean isCorrectlyAligned(SAMRecord record, String referenceName){

        String name = record.getReadName();
        String[] pieces = name.split("_");
        int posA = Integer.parseInt(pieces[1]);
        int posB = Integer.parseInt(pieces[2]);

        if (Math.abs(record.getAlignmentStart()-posA)>(1.5*record.getReadLength())
                && Math.abs(record.getAlignmentStart()-posB)>(1.5*record.getReadLength()))
            return false;

        return true;
    }
}
