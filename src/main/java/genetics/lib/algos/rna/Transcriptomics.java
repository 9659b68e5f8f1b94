/*
 * Measures expression on one chromosome by counting aligned reads from an indexed BAM file against
 * regions at three levels: single exons, whole transcripts and whole genes. The transcript and
 * gene levels are merged exon sets taken over transcripts that code for RNA. analyzeAlignment and
 * getGeneExpression build these regions and sort them, then hand them to
 * calculateExpressedRegionSequences, which walks every read through a RegionTree and increments
 * counters held in the region objects; the regions are then written out or returned. Reads at
 * transcript level are further marked as problematic or exclusive, depending on the other isoforms
 * of the same gene. Median, mean and sample variance helpers round it off.
 */
package genetics.lib.algos.rna;

import genetics.lib.algos.RegionTree;
import genetics.lib.algos.rna.data.ExpressedExon;
import genetics.lib.algos.rna.data.ExpressedGene;
import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.algos.rna.data.ExpressedRegionAbstract;
import genetics.lib.algos.rna.data.ExpressedTranscript;
import genetics.lib.algos.rna.storage.ExpressionReader;
import genetics.lib.algos.rna.storage.ExpressionReaderFactory;
import genetics.lib.algos.rna.storage.ExpressionWriter;
import genetics.lib.algos.rna.storage.ExpressionWriterFactory;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.roi.Region;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Utils;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Transcriptomics {
    private static final boolean onlyKnown = false; //only use known tanscripts

    /**
     * Keeps every transcript for which codesForRNA is true, in the order the genes come from
     * getAll and then by transcript index.
     */
    public static List<Transcript> getCodingTranscripts(Genes geneSource) {
        List<Transcript> list = new ArrayList<Transcript>();

        for (Gene gene : geneSource.getAll()) {
            for (int i = 0; i < gene.getTranscripts(); i++) {
                Transcript transcript = gene.getTranscript(i);
                if (transcript.codesForRNA()) {
                    list.add(transcript);
                }
            }
        }

        return list;
    }

    /**
     * Groups transcripts by their gene and keeps the list order within each gene; the order of
     * genes in the HashMap is unspecified.
     */
    public static Map<Gene, List<Transcript>> getCodingGenes(List<Transcript> list) {
        Map<Gene, List<Transcript>> map = new HashMap<Gene, List<Transcript>>();
        for (Transcript transcript : list) {
            Gene gene = transcript.getGene();

            if (!map.containsKey(gene)) {
                map.put(gene, new ArrayList<Transcript>());
            }
            List<Transcript> temp = map.get(gene);
            temp.add(transcript);
        }
        return map;
    }

    public static ExpressedTranscript createExpressedTranscript(Transcript transcript) {
        ExpressedTranscript group = new ExpressedTranscript(transcript);

        List<Exon> allExons = new ArrayList<Exon>();
        for (int i = 0; i < transcript.getExons(); i++) {
            allExons.add(transcript.getExon(i));
        }

        // Overlapping exons of the transcript are merged, so its subregions do not overlap.
        List<Region> mergedExons = mergeExonList(allExons);

        for (Region exon : mergedExons) {
            group.addSubregion(exon);
        }

        return group;
    }

    public static ExpressedGene createExpressedGene(Gene gene, List<Transcript> transcripts) {
        // The span runs from the smallest transcript start to the largest stop; an empty list
        // would leave it at Integer.MAX_VALUE to 0.
        int start = Integer.MAX_VALUE;
        int stop = 0;

        for (Transcript transcript : transcripts) {
            start = Math.min(start, transcript.getStart());
            stop = Math.max(stop, transcript.getStop());
        }

        ExpressedGene group = new ExpressedGene(gene, start, stop);

        List<Exon> allExons = new ArrayList<Exon>();
        for (Transcript transcript : transcripts) {
            for (int i = 0; i < transcript.getExons(); i++) {
                allExons.add(transcript.getExon(i));
            }
        }

        // Exons from all transcripts are pooled before merging, so an exon present in several
        // isoforms becomes one subregion of the gene.
        List<Region> mergedExons = mergeExonList(allExons);

        for (Region exon : mergedExons) {
            group.addSubregion(exon);
        }

        return group;
    }

    public static List<Region> mergeExonList(List<? extends Region> exons) {
        // Sorts the given list in place by start, so callers must pass a modifiable list and will
        // see it reordered.
        Collections.sort(exons, new Comparator<Region>() {
            @Override
            public int compare(Region o1, Region o2) {
                return o1.getStart() - o2.getStart();
            }
        });

        List<Region> temp = new ArrayList<Region>();

        if (exons.size() > 0) {
            //merge exons that overlap
            int start = exons.get(0).getStart();
            int end = exons.get(0).getStop();

            for (Region region : exons) {
                // A region starting after the current end opens a new block, while one starting at
                // or before it, even exactly at the end, extends the block. For 10-20, 15-30,
                // 30-35 and 40-50 this yields 10-35 and 40-50.
                if (region.getStart() > end) {
                    temp.add(new Exon(start, end));
                    start = region.getStart();
                    end = region.getStop();
                } else if (region.getStop() > end) {
                    end = region.getStop();
                }
            }

            // Emits the last open block, which the loop never adds itself.
            if (start != -1) {
                temp.add(new Exon(start, end));
            }
        }

        return temp;
    }

    private static void sortExpressionRegions(List<? extends ExpressedRegionAbstract> regions) {
        Collections.sort(regions);
    }

    /**
     * Returns the number of reads that fell into no region. Regions are counted in their natural
     * order and written out sorted by name.
     */
    public static long analyzeAlignment(Genes genes, File alignmentFile, File out) throws IOException {
        Chromosome chromosome = genes.getChromosome();

        List<ExpressedRegionAbstract> regions = new ArrayList<ExpressedRegionAbstract>();
        regions.addAll(getCodingExonsRegions(genes));
        regions.addAll(getCodingTranscriptRegions(genes));
        regions.addAll(getCodingGenesRegions(genes));

        sortExpressionRegions(regions);
        // One pass over the reads fills the counters of all three region levels at once.
        long wrong = calculateExpressedRegionSequences(chromosome, alignmentFile, regions);

        Collections.sort(regions, new Comparator<ExpressedRegionAbstract>() {
            @Override
            public int compare(ExpressedRegionAbstract o1, ExpressedRegionAbstract o2) {
                return (o1.getName().compareTo(o2.getName()));
            }
        });

        ExpressionWriter writer = ExpressionWriterFactory.createWriter(out, chromosome);

        for (ExpressedRegionAbstract region : regions) {
            writer.addRegion(region);
        }

        writer.close();

        return wrong;
    }

    /**
     * Collects every region the reader yields and then closes the reader; totalReads and genes are
     * passed straight to the reader.
     */
    public static List<ExpressedRegion> loadRegions(File file, Chromosome chromosome, long totalReads, Genes genes) throws IOException {
        List<ExpressedRegion> regions = new ArrayList<>();
        ExpressionReader reader = ExpressionReaderFactory.createReader(file, chromosome, totalReads, genes);

        while (reader.hasNext()) {
            regions.add(reader.next());
        }
        reader.close();

        return regions;
    }

    /**
     * Creates one region per exon of each coding transcript, tagged with the exon index, so an
     * exon shared by isoforms gets a separate region for each of them.
     */
    private static List<ExpressedExon> getCodingExonsRegions(Genes genes) {
        List<Transcript> codingTranscripts = getCodingTranscripts(genes);
        List<ExpressedExon> expressedExons = new ArrayList<ExpressedExon>();

        for (Transcript transcript : codingTranscripts) {
            for (int i = 0; i < transcript.getExons(); i++) {
                Exon exon = transcript.getExon(i);
                expressedExons.add(new ExpressedExon(transcript, i, exon.getStart(), exon.getStop()));
            }
        }

        return expressedExons;
    }

    private static List<ExpressedTranscript> getCodingTranscriptRegions(Genes genes) {
        List<Transcript> codingTranscripts = getCodingTranscripts(genes);
        List<ExpressedTranscript> expressedRegions = new ArrayList<ExpressedTranscript>();

        for (Transcript transcript : codingTranscripts) {
            ExpressedTranscript region = createExpressedTranscript(transcript);
            expressedRegions.add(region);
        }

        return expressedRegions;
    }

    public static List<ExpressedGene> getCodingGenesRegions(Genes genes) {
        // Every gene in this map has at least one transcript, so createExpressedGene always gets a
        // real span.
        Map<Gene, List<Transcript>> genesMap = getCodingGenes(getCodingTranscripts(genes));
        List<ExpressedGene> expressedGenes = new ArrayList<ExpressedGene>();

        for (Gene gene : genesMap.keySet()) {
            List<Transcript> transcripts = genesMap.get(gene);
            ExpressedGene expressed = createExpressedGene(gene, transcripts);
            expressedGenes.add(expressed);
        }

        return expressedGenes;
    }

    /**
     * Loads the chromosome's genes with full details, counts reads at gene level only and returns
     * the filled regions; the missed-read count is dropped.
     */
    public static List<ExpressedGene> getGeneExpression(Chromosome chromosome, File alignmentFile) {
        Genes genes = GenesFactory.createGeneSource(chromosome);
        genes.loadAllGeneDetails();

        List<ExpressedGene> expressedGenes = getCodingGenesRegions(genes);
        sortExpressionRegions(expressedGenes);
        calculateExpressedRegionSequences(chromosome, alignmentFile, expressedGenes);

        return expressedGenes;
    }

    private static long calculateExpressedRegionSequences(Chromosome chromosome, File alignmentFile, List<? extends ExpressedRegionAbstract> expressedRegions) {
        // SILENT validation suppresses htsjdk's record validation errors during the read loop; the
        // index path comes from BamTools.findIndexFile.
        SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).enable(SamReaderFactory.Option.CACHE_FILE_BASED_INDEXES);
        SamInputResource sam = SamInputResource.of(alignmentFile);
        sam.index(new File(BamTools.findIndexFile(alignmentFile.getAbsolutePath())));

        SamReader reader = factory.open(sam);

        int sequence = BamTools.findSequence(reader, chromosome.getName(), "");
        SAMSequenceRecord sequenceRecord = reader.getFileHeader().getSequence(sequence);
        // Querying 0 to Integer.MAX_VALUE with queryContained returns every read that lies wholly
        // on this chromosome's sequence.
        SAMRecordIterator iterator = reader.queryContained(sequenceRecord.getSequenceName(), 0, Integer.MAX_VALUE);

        RegionTree<ExpressedRegionAbstract> regionTree = new RegionTree<>(expressedRegions);

        int total = 0;
        long missed = 0;
        while (iterator.hasNext()) {
            total++;
            SAMRecord record = iterator.next();

            // SAM alignment positions are 1-based and inclusive, so subtracting 1 gives the
            // 0-based coordinates used for the regions.
            List<ExpressedRegionAbstract> regions = regionTree.get(record.getAlignmentStart() - 1, record.getAlignmentEnd() - 1);

            boolean found = false;
            for (ExpressedRegionAbstract region : regions) {
                // A read counts for a region only if it overlaps a subregion and one of its two
                // ends lies inside a subregion, so a read spanning an exon with both ends in
                // introns is not counted. The same read can count for an exon, a transcript and a
                // gene at once, while missed grows at most once per read.
                if (region.isOverlappingSubregion(record.getAlignmentStart() - 1, record.getAlignmentEnd() - 1) && (region.isPointInsideSubregion(record.getAlignmentStart() - 1) || region.isPointInsideSubregion(record.getAlignmentEnd() - 1))) {
                    region.addAlignedSequence();
                    found = true;

                    if (region.getType() == ExpressedRegion.ExpressedRegionType.Transcript) {
                        boolean spliced = false;
                        // A CIGAR N operator marks a skipped reference stretch, which means the
                        // read is spliced.
                        for (CigarElement cigar: record.getCigar().getCigarElements()) {
                            if (cigar.getOperator().equals(CigarOperator.N)) {
                                spliced = true;
                                break;
                            }
                        }

                        boolean problematic = false;
                        if (spliced) {
                            // A spliced read with a mapped mate becomes problematic if the mate
                            // lies on another reference or at a point that only other isoforms
                            // cover; otherwise the read's own two ends are checked the same way.
                            if (record.getMateAlignmentStart() > 0 && (!record.getReferenceIndex().equals(record.getMateReferenceIndex()) || isPointProblematic((ExpressedTranscript) region, record.getMateAlignmentStart() - 1)) ) {
                                problematic = true;
                            } else if (isPointProblematic((ExpressedTranscript) region, record.getAlignmentStart() - 1) || isPointProblematic((ExpressedTranscript) region, record.getAlignmentEnd() - 1) ) {
                                problematic = true;
                            }
                        }

                        if (problematic) {
                            region.addProblematicSequence();
                        } else if (isExclusive((ExpressedTranscript) region, record.getAlignmentStart() - 1) && isExclusive((ExpressedTranscript) region, record.getAlignmentEnd() - 1)) {
                            region.addExclusiveSequence();
                        }
                    }
                }
            }
            if (!found) {
                missed++;
            }
        }

        System.out.println("Found " + total + " reads for " + chromosome + ", missed " + missed);

        iterator.close();
        // A failed close is only logged, so the missed count is still returned.
        try {
            reader.close();
        } catch (IOException e) {
            Utils.logException(e);
        }

        return missed;
    }

    /**
     * Returns true unless another coding transcript of the same gene, told apart by transcript id,
     * has a subregion covering the position; the region's own transcript is not checked.
     */
    private static boolean isExclusive(ExpressedTranscript region, int position) {
        Gene gene = region.getTranscript().getGene();
        for (int i = 0; i < gene.getTranscripts(); i++) {
            Transcript transcript = gene.getTranscript(i);
            if (transcript.codesForRNA() && !transcript.getId().equals(region.getTranscript().getId()) && transcript.isPointInsideSubregion(position)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A position outside every transcript of the gene also returns false.
     */
    private static boolean isPointProblematic(ExpressedTranscript region, int position) {
        if (region.getTranscript().isPointInsideSubregion(position)) {
            return false; //no problem here
        }

        Gene gene = region.getTranscript().getGene();
        for (int i = 0; i < gene.getTranscripts(); i++) {
            Transcript transcript = gene.getTranscript(i);
            if (transcript.codesForRNA() && !transcript.getId().equals(region.getTranscript().getId()) && transcript.isPointInsideSubregion(position)) {
                return true; //there is another isoform that might also produce sequences here
            }
        }

        return false;
    }

    /**
     * Sorts the list in place. An even count averages the two middle values with integer division,
     * so 1, 2, 3, 4 gives 2, and an empty list gives 0.
     */
    public static int getMedianInteger(List<Integer> values) {
        if (values.size() > 0) {
            Collections.sort(values);

            if (values.size() % 2 == 1) {
                return values.get(values.size() / 2);
            } else {
                int a = values.get(values.size() / 2 - 1);
                int b = values.get(values.size() / 2);
                return (a + b) / 2;
            }
        } else {
            return 0;
        }
    }

    public static int getAverageInteger(List<Integer> values) {
        if (values.size() == 0) return 0;

        // Summing into a long keeps large totals from overflowing int before the truncating
        // division, so 1 and 2 average to 1.
        long total = 0;
        for (int value : values) {
            total += value;
        }
        return (int) (total / values.size());
    }

    public static double getAverageDouble(List<Double> values) {
        if (values.size() == 0) return 0;

        double total = 0;
        for (double value: values) {
            total += value;
        }
        return (total / values.size());
    }

    /**
     * Same as getMedianInteger but in double, so 1, 2, 3, 4 gives 2.5; it also sorts the list in
     * place.
     */
    public static double getMedianDouble(List<Double> values) {
        if (values.size() > 0) {
            Collections.sort(values);
            if (values.size() % 2 == 1) {
                return values.get(values.size() / 2);
            } else {
                double a = values.get(values.size() / 2 - 1);
                double b = values.get(values.size() / 2);
                return (a + b) / 2d;
            }
        } else {
            return 0;
        }
    }

    /**
     * Computes the sample variance around the given average, dividing by n - 1, and does not check
     * the average against the values. For 1 and 3 with average 2 this gives 2, and fewer than two
     * values give 0.
     */
    public static double getStandardDeviationSquared(List<Double> values, double average) {
        if (values.size() <= 1) {
            return 0;
        }

        double total = 0;
        for (double value: values) {
            double temp =  value - average;
            total += temp * temp;
        }

        return (total / (values.size() - 1d));
    }

    /**
     * Array form of the same sample variance.
     */
    public static double getStandardDeviationSquared(double[] values, double average) {
        if (values.length <= 1) {
            return 0;
        }

        double total = 0;
        for (double value: values) {
            double temp =  value - average;
            total += temp * temp;
        }

        return (total / (values.length - 1d));
    }
}
