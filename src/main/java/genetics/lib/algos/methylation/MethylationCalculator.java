/*
 * Computes bisulfite methylation statistics for a list of reference alignments as a framework job.
 * runJob handles each alignment in turn: it resolves the alignment's chromosome, collects the
 * regions of interest on it and passes both to checkAlignment. checkAlignment compares every
 * bisulfite-tagged read with the in-memory reference, counting CpG sites, methylated and
 * unmethylated calls, non-CpG C calls and per-read methylation bins. The whole-reference totals
 * are set on the alignment, and every slot is written through MethylationWriter to a .meth file
 * chosen by getOutputFile.
 */
package genetics.lib.algos.methylation;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import htsjdk.samtools.util.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MethylationCalculator extends AbstractJob {
    private final List<ReferenceAlignment> alignments;
    private final RegionsOfInterest rois;


    public MethylationCalculator(List<ReferenceAlignment> alignments, RegionsOfInterest rois) {
        this.alignments = alignments;
        this.rois = rois;
    }

    @Override
    public boolean isAvailable(FrameWorkConfig config) {
        return true;
    }

    @Override
    public void runJob() {
        this.setProgress(0);

        // The loop ends early once the inherited stop flag is set, and an IOException from any
        // alignment fails the whole job and skips the alignments after it.
        for (int i = 0; i < alignments.size() && !stop; i++) {
            ReferenceAlignment alignment = alignments.get(i);
            Chromosome chromosome = alignment.getReferenceChromosome();
            // When the alignment's chromosome is not valid, one is rebuilt from the species,
            // version and chromosome name stored on the alignment, so the region lookup below
            // still has a chromosome to match.
            if (!chromosome.isValid()) {
                Species species = Species.getSpecies(alignment.getReferenceSpecies());
                chromosome = new Chromosome(species, species.getVersionId(alignment.getReferenceVersion()), alignment.getReferenceChromosomeName());
            }
            List<RegionOfInterest<? extends Region>> regions = rois.getRegionsOnChromosome(chromosome);
            try {
                checkAlignment(alignment, regions);
            } catch (IOException e) {
                e.printStackTrace();
                this.failed("Error: " + e.getMessage());
                return;
            }
            // Progress is set after alignment i completes, multiplying before dividing so integer
            // math keeps the value; with 4 alignments it reads 0, 25, 50 and 75, never 100 inside
            // the loop.
            this.setProgress(100 * i / alignments.size());
        }

        // A stop request seen here fails the job as aborted instead of calling finished.
        if (stop) {
            this.failed("Aborted");
            return;
        }

        finished();
    }

    /**
     * Builds the path from the patient's data folder, the BAM file name and the chromosome name,
     * e.g. BAM s1.bam on chromosome 7 gives the data folder followed by s1.bam_chr7.meth. The path
     * is reused when the alignment already records it as its methylation file, so a rerun
     * overwrites its own output. If another existing file occupies it, a unique name is searched
     * for in the data folder and the BAM's folder. Returns null when that search throws.
     */
    private static String getOutputFile(ReferenceAlignment alignment) {
        File bam = new File(alignment.getRawAlignment().getAlignmentFile());
        String fileName = bam.getName() + "_chr" + alignment.getReferenceChromosomeName();
        String fileBase = alignment.getRawAlignment().getRawData().getPatient().getDataFolder() + fileName;
        String file = fileBase + ".meth";
        if (!alignment.getMethylationFile().equals(file)) {
            if (new File(file).exists()) {
                try {
                    file = FileTools.findUniqueFile(Arrays.asList(alignment.getRawAlignment().getRawData().getPatient().getDataFolder(), bam.getParent()), fileName, ".meth");
                } catch (IOException e) {
                    Utils.logException(e);
                    return null;
                }
            }
        }
        return file;
    }

    /**
     * Counts methylation for one alignment in a single pass over its reads. It then stores the
     * whole-reference totals on the alignment and writes one row for the whole reference followed
     * by one row per region, in list order.
     */
    private void checkAlignment(ReferenceAlignment alignment, List<RegionOfInterest<? extends Region>> regions) throws IOException {
        SequenceBAM bam = new SequenceBAM(alignment.getRawAlignment().getAlignmentFile(), null,
                alignment.getReferenceChromosomeName(), alignment.getReferenceGene(), alignment.getReferenceOffset());
        // Bisulfite tags must be loaded before iterating, because reads whose mode stays Unknown
        // are skipped below.
        bam.setLoadBisulfiteTags(true);
        FastaSequential referenceReader = new FastaSequential(alignment.getReference(), alignment.getReferenceChromosomeName(), alignment.getReferenceGene());
        // The whole reference for this chromosome and gene is held in memory so each read position
        // can look up its neighbouring base.
        byte[] reference = referenceReader.getNextBasesArray(referenceReader.getLength());
        referenceReader.close();
        CloseableIterator<AlignedRead> iterator = bam.iterator();
        // index 0 holds the totals over the whole reference, index i + 1 those of region i
        long[] cpgRef = new long[1 + regions.size()];
        long[] methylated = new long[1 + regions.size()];
        long[] normal = new long[1 + regions.size()];
        long[] nonCpGMethylation = new long[1 + regions.size()];
        long[] totalReads = new long[1 + regions.size()];
        double[] totalPercent = new double[1 + regions.size()];
        // Four bins per slot count reads by their own CpG methylation fraction: up to 0.25, up to
        // 0.5, up to 0.75, and above 0.75.
        long[][] binnedCount = new long[1 + regions.size()][4];
        while (iterator.hasNext()) {
            AlignedRead read = iterator.next();
            if (read.getBisulfiteMode() == AlignedRead.BisulfiteMode.Unknown) {
                continue;
            }
            String bases = new String(read.getAlignedSequenceArray());
            boolean reverseMethylation = (read.getBisulfiteMode() == AlignedRead.BisulfiteMode.Reverse);
            // Reverse-mode reads are complemented but not reversed, so read position i still maps
            // to read start plus i, and a methylated site on the other strand still shows as C.
            if (reverseMethylation) {
                bases = Utils.complement(bases);
            }
            int[] cpgsLocal = new int[1 + regions.size()];
            int[] methylatedLocal = new int[1 + regions.size()];
            for (int i = 0; i < bases.length(); i++) {
                char baseRead = bases.charAt(i);
                boolean isCGRef = false;
                int refPos = read.getStart() + i;
                // Reference position 0 and the last position are skipped because the CpG test
                // reads one neighbour on either side.
                if ((refPos) <= 0 || (refPos) >= reference.length - 1) {
                    continue;
                }
                // On reverse reads the tested site is the G of a reference CG, on forward reads
                // the C; the byte comparisons are case-sensitive.
                if (reverseMethylation) {
                    isCGRef = (reference[refPos] == 'G') && (reference[refPos - 1] == 'C');
                } else {
                    isCGRef = (reference[refPos] == 'C') && (reference[refPos + 1] == 'G');
                }
                // Only reference CpG sites, or positions where the read shows C, are counted
                // further.
                if (!(isCGRef || (baseRead == 'C'))) {
                    continue;
                }
                // Slot -1 (stored at index 0) is the whole reference and takes every position; a
                // region slot takes only positions inside that region's subregions, so one
                // position can add to several slots.
                for (int regionIndex = -1; regionIndex < regions.size(); regionIndex++) {
                    if ((regionIndex < 0) || (regions.get(regionIndex).isPointInsideSubregion(refPos))) {
                        if (isCGRef) {
                            cpgsLocal[(regionIndex + 1)]++;
                            cpgRef[(regionIndex + 1)]++;
                            // At a CpG site, C means methylated and T unmethylated; any other base
                            // adds only to the CpG count.
                            if (baseRead == 'C') {
                                methylated[(regionIndex + 1)]++;
                                methylatedLocal[(regionIndex + 1)]++;
                            } else if (baseRead == 'T') {
                                normal[(regionIndex + 1)]++;
                            }
                        } else {
                            // A read C at a non-CpG reference site counts as non-CpG methylation.
                            nonCpGMethylation[(regionIndex + 1)]++;
                        }
                    }
                }
            }
            // Each read that covered at least one CpG in a slot adds its own fraction. For
            // example, 3 methylated out of 4 CpGs gives 0.75, which lands in bin 2 and adds 0.75
            // to the sum that is later averaged over such reads.
            for (int regionIndex = -1; regionIndex < regions.size(); regionIndex++) {
                if (cpgsLocal[(regionIndex + 1)] > 0) {
                    totalReads[(regionIndex + 1)]++;
                    double percentage = ((double) methylatedLocal[(regionIndex + 1)]) / ((double) cpgsLocal[(regionIndex + 1)]);
                    totalPercent[(regionIndex + 1)] += percentage;
                    if (percentage <= 0.25) {
                        binnedCount[(regionIndex + 1)][0]++;
                    } else if (percentage <= 0.50) {
                        binnedCount[(regionIndex + 1)][1]++;
                    } else if (percentage <= 0.75) {
                        binnedCount[(regionIndex + 1)][2]++;
                    } else {
                        binnedCount[(regionIndex + 1)][3]++;
                    }
                }
            }
        }
        // The reads are released before the output file is written.
        iterator.close();
        bam.close();
        MethylationWriter writer = null;
        String output = getOutputFile(alignment);
        // Without an output path, no file is written and the alignment records an empty path, but
        // the totals are still stored on it.
        if (output != null) {
            FileTools.createFile(output);
            writer = new MethylationWriter(new File(output));
        } else {
            output = "";
        }
        for (int regionIndex = -1; regionIndex < regions.size(); regionIndex++) {
            // -1 marks a slot where no read covered a CpG. Otherwise the value is the mean of the
            // per-read fractions, not methylated calls over all CpG sites.
            double averageReadMethylation = -1;
            if (totalReads[(regionIndex + 1)] > 0) {
                averageReadMethylation = totalPercent[(regionIndex + 1)] / totalReads[(regionIndex + 1)];
            }
            if (regionIndex == -1) {
                alignment.setMethylation(output, cpgRef[0], methylated[0], normal[0],
                        nonCpGMethylation[0], averageReadMethylation, binnedCount[0]);
                // The whole-reference row is named by the chromosome name, with the gene appended
                // when there is one, and spans 0 to the reference length.
                String name = alignment.getReferenceChromosomeName();
                if (!alignment.getReferenceGene().isEmpty()) {
                    name += alignment.getReferenceGene();
                }
                if (writer != null) {
                    writer.writeEntry(name, "", 0, reference.length, cpgRef[0], methylated[0], normal[0],
                            nonCpGMethylation[0], averageReadMethylation, binnedCount[0]);
                }
            } else {
                if (writer != null) {
                    String geneId = "";
                    // Regions without a gene are written with an empty gene id.
                    if (regions.get(regionIndex).getGene() != null) {
                        geneId = regions.get(regionIndex).getGene().getId();
                    }
                    writer.writeEntry(regions.get(regionIndex).getName(), geneId, regions.get(regionIndex).getStart(),
                            regions.get(regionIndex).getStop(), cpgRef[(regionIndex + 1)], methylated[(regionIndex + 1)],
                            normal[(regionIndex + 1)], nonCpGMethylation[(regionIndex + 1)], averageReadMethylation,
                            binnedCount[(regionIndex + 1)]);
                }
            }
        }
        if (writer != null) {
            writer.close();
        }
    }


    @Override
    public String getName() {
        return "Methylation";
    }

    @Override
    public String getContextName() {
        // Uses the name of the patient that ReferenceAlignment.getCommonPatient returns for the
        // alignments, or an empty string when it returns null.
        Patient common = ReferenceAlignment.getCommonPatient(alignments);
        if (common != null) {
            return common.getName();
        }
        return "";
    }

}
