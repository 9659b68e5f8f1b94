/*
 * Writes variants as a VCF 4.0 text file: the constructor opens the output and writes the whole
 * header at once, each write call appends one tab-separated record, and close flushes and releases
 * the writer. Header and records share the single BufferedWriter, so records can only be written
 * after construction and before close. Nothing is sure to reach the disk until close flushes the
 * buffer.
 */
package genetics.lib.data.variants.vcf;

import genetics.lib.algos.statistics.Statistics;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.data.variants.writer.VariantsWriter;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Writes a list of variants into a vcf file
 *
 */
public class VCFWriter implements VariantsWriter {

    private final BufferedWriter out;
    /**
     * Scientific notation with at most two fraction digits and English symbols, so a p-value of
     * 0.000123 prints as 1.23E-4 whatever the default locale is.
     */
    private static final DecimalFormat PVALUE_FORMATTER = new DecimalFormat("0.##E0",
            DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    /**
     * Gates both the PL key in the FORMAT column and its value in the sample column, so the key
     * list and the values stay in step.
     */
    private boolean calculatePValues = true;

    public VCFWriter(File output, Species species, int version) throws IOException {
        // Delegates with empty filters, so no variantScannerFilters line is written, and one blank
        // sample name, which the header turns into Sample1.
        this(output, species, version, "", new String[]{""});
    }

    public VCFWriter(File output, Species species, int version, String filters,
            String[] sampleNames) throws IOException {
        // FileWriter replaces any existing file; the header is written right away so that it comes
        // before every record.
        out = new BufferedWriter(new FileWriter(output));
        writeHeader(species, version, filters, sampleNames);
    }

    private void writeHeader(Species species, int version, String filters, String[] sampleNames) throws IOException {
        writeHeaderLine("fileformat=VCFv4.0");
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        writeHeaderLine("fileDate=" + sdf.format(cal.getTime()));
        writeHeaderLine("source=GensearchNGS");

        writeHeaderLine("reference=" + species.getVersionName(version));

        // Null or empty filters leave this header line out entirely.
        if (filters != null && !filters.isEmpty()) {
            writeHeaderLine("variantScannerFilters=" + filters);
        }
        writeHeaderLine("INFO=<ID=DP,Number=1,Type=Integer,Description=\"Total Depth\">");
        writeHeaderLine("INFO=<ID=AF,Number=.,Type=Float,Description=\"Allele Frequency\">");
        writeHeaderLine("INFO=<ID=MT,Number=1,Type=String,Description=\"User defined variant type\">");
        writeHeaderLine("INFO=<ID=AFR,Number=1,Type=String,Description=\"Allele forward reads\">");
        writeHeaderLine("INFO=<ID=ARR,Number=1,Type=String,Description=\"Allele reverse reads\">");
        writeHeaderLine("INFO=<ID=CF,Number=1,Type=String,Description=\"Coverage forward\">");
        writeHeaderLine("INFO=<ID=CR,Number=1,Type=String,Description=\"Coverage reverse\">");
        writeHeaderLine("INFO=<ID=CLNSIG,Number=.,Type=String,Description=\"Variant "
                + "Clinical Significance, 0 - Uncertain significance, 1 - not provided, "
                + "2 - Benign, 3 - Likely benign, 4 - Likely pathogenic, 5 - Pathogenic, "
                + "6 - drug response, 7 - histocompatibility, 255 - other\">");

        writeHeaderLine("FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
        writeHeaderLine("FORMAT=<ID=DP,Number=1,Type=Integer,Description=\"Read Depth\">");
        writeHeaderLine("FORMAT=<ID=AD,Number=1,Type=Integer,Description=\"Depth of variant-supporting bases (reads2)\">");
        writeHeaderLine("FORMAT=<ID=PL,Number=1,Type=String,Description=\"P-value using a prior of 0.02\">");


        out.write("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
        // Null or blank names get a one-based placeholder, e.g. a missing third name becomes
        // Sample3.
        for (int i = 0; i < sampleNames.length; i++) {
            String name = sampleNames[i];
            if (name == null || name.isEmpty()) {
                name = "Sample" + (i + 1);
            }
            out.write("\t" + name);
        }
        out.write("\n");

    }

    private void writeHeaderLine(String line) throws IOException {
        out.write("##" + line + "\n");
    }

    @Override
    public void write(String chr, VariantGensearch variant) throws IOException {
        // VCF positions are one-based, so one is added to the stored position.
        int position = variant.getPosition() + 1;
        String ref = variant.getReference().replaceAll("-", ".");
        String reality = variant.getReality().replaceAll("-", ".");
        // VCF needs a non-empty allele, so an alternate made only of gaps gets an anchor base N,
        // which is also prepended to the reference, e.g. ref A and alt - become ref NA and alt N.
        if (reality.startsWith(".")) {
            reality = "N";
            ref = "N" + ref;
        }
        // When ref is longer than alt the record starts one base earlier, at the anchor, e.g.
        // stored position 99 gives 100 above and drops back to 99 here.
        if (ref.length() > reality.length()) {
            position--;
        }
        out.write(chr + "\t");
        out.write(position + "\t");
        // A null or empty ID is written as the VCF dot placeholder.
        if (variant.getID() != null && !variant.getID().isEmpty()) {
            out.write(variant.getID() + "\t");
        } else {
            out.write(".\t");
        }
        out.write(ref + "\t");
        out.write(reality + "\t");
        out.write(Utils.phredQuality(variant.getQuality()) + "\t");
        out.write(".\t"); //filter


        // The index 0 coverage is the total depth; it feeds INFO DP, the sample DP and the p-value
        // below.
        int coverage = variant.getCoverage(0);
        out.write("DP=" + coverage + ";");
        out.write("AF=" + String.format(Locale.ENGLISH, "%.3f", variant.getFrequency()));

        String typeName = "";
        // Stored variants expose their mark through getType and others through getMarkedType;
        // NotMarked leaves typeName empty, so MT is then left out.
        if (variant instanceof VariantStored) {
            VariantStored temp = (VariantStored) variant;
            if (temp.getType() != VariantGensearch.MarkedType.NotMarked) {
                typeName = temp.getType().shortName;
            }
        } else if (variant.getMarkedType() != VariantGensearch.MarkedType.NotMarked) {
            typeName = variant.getMarkedType().shortName;
        }
        if (!typeName.isEmpty()) {
            out.write(";MT=" + typeName);
        }


        // The strand counts are written only when either strand has reads, and then all four
        // fields are written together.
        if (variant.getReads(1) > 0 || variant.getReads(2) > 0) {
            out.write(";AFR=" + variant.getReads(1));
            out.write(";ARR=" + variant.getReads(2));
            out.write(";CF=" + variant.getCoverage(1));
            out.write(";CR=" + variant.getCoverage(2));
        }

        //clinical significance
        if (variant.getClinicalSignificance() != ClinicalSignificance.UNKNOWN
                && variant.getClinicalSignificance() != ClinicalSignificance.EMPTY) {
            out.write(";CLNSIG=" + variant.getClinicalSignificance().clinsig);
        }




        out.write("\t");

        //GT:DP:AD
        out.write("GT:DP:AD");
        if (calculatePValues) {
            out.write(":PL");
        }
        out.write("\t");
        // The genotype is called homozygous at a frequency of 0.75 or more, e.g. 0.8 gives 1/1 and
        // 0.5 gives 0/1.
        if (variant.getFrequency() >= 0.75) {
            out.write("1/1:");
        } else {
            out.write("0/1:");
        }
        out.write("" + coverage);
        // AD is the reads(0) count, which together with the coverage is also the input to the
        // p-value.
        int readCount = variant.getReads(0);
        out.write(":" + readCount);
        if (calculatePValues) {
            double pValue = Statistics.artefactProbabilityHomozygous(coverage, readCount);
            out.write(":" + PVALUE_FORMATTER.format(pValue));
        }



        out.write("\n");
    }

    @Override
    public void close() throws IOException {
        // Closing flushes the buffered records; without it the end of the file can be lost.
        out.close();
    }
}
