/*
 * Counts reads for each alignment in a list: all reads, reads that overlap a region of interest,
 * and paired reads whose mate lies on the same reference. runJob walks the alignments in list
 * order. For each one it opens the alignment file with htsjdk, queries the whole reference
 * sequence and increments the counters in the array slot matching the alignment's position. It
 * then signals completion. The three arrays are sized from the list at construction, so the
 * index-based getters line up with getAlignment(index).
 */
package genetics.apps.framework.gui.tools.statistics.alignment;

import genetics.apps.framework.data.external.statistics.AlignmentStatisticsGenerator;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.tools.Utils;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlignmentStatisticsGatherer extends AbstractJob {

	private final List<ReferenceAlignment> alignments;
	private final RegionsOfInterest rois;

	private final int[] readsOnRoI;
	private final int[] total;
	private final int[] paired;

	public AlignmentStatisticsGatherer(List<ReferenceAlignment> alignments, RegionsOfInterest regions) {
		this.alignments = alignments;
		this.rois = regions;
		this.readsOnRoI = new int[alignments.size()];
		this.total = new int[alignments.size()];
		this.paired = new int[alignments.size()];
	}

	/**
	 * Returns the regions of interest on the alignment's chromosome. When there are none, a single
	 * "All" region covering 0 to Integer.MAX_VALUE is supplied instead, so every read counts as
	 * on-RoI.
	 */
	private List<RegionOfInterest<? extends Region>> getRegionsForAlignment(ReferenceAlignment alignment) {
		List<RegionOfInterest<? extends Region>> regions = rois.getRegionsOnChromosome(alignment.getReferenceChromosome());
		if (regions == null) {
			regions = new ArrayList<RegionOfInterest<? extends Region>>();
		}
		if (regions.size() == 0) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			RegionOfInterest<Region> region = new RegionOfInterest("All", alignment.getReferenceChromosome(), null, 0, Integer.MAX_VALUE);
			region.addSubregion(new Region(0, Integer.MAX_VALUE));
			regions.add(region);
		}
		return regions;
	}

	private void analyzeAlignment(ReferenceAlignment alignment, int id) {
		List<RegionOfInterest<? extends Region>> regions = getRegionsForAlignment(alignment);
		String alignmentName = AlignmentStatisticsGenerator.getLikelyAlignmentName(alignment);
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT);
		SamReader reader = factory.open(new File(alignment.getRawAlignment().getAlignmentFile()));
		// The header sequence is looked up by the name the generator considers most likely for
		// this alignment, and the query below spans that sequence's full length.
		SAMSequenceRecord sequenceRecord = reader.getFileHeader().getSequence(alignmentName);
		SAMRecordIterator iterator = reader.queryOverlapping(sequenceRecord.getSequenceName(), 0, sequenceRecord.getSequenceLength());
		SAMRecord record = null;
		while (iterator.hasNext()) {
			try {
				record = iterator.next();
				boolean inRoI = false;
				for (RegionOfInterest<? extends Region> region : regions) {
					// SAM positions are 1-based, so subtracting 1 hands the region check a 0-based
					// span; for example, a read at 1..100 is tested as 0..99. The first
					// overlapping region is enough, so the loop stops there.
					if (region.isOverlappingSubregion(record.getAlignmentStart() - 1, record.getAlignmentEnd() - 1)) {
						inRoI = true;
						break;
					}
				}
				if (inRoI) {
					readsOnRoI[id]++;
				}
				// A read counts as paired only when it carries the paired flag and its mate maps
				// to the same reference index.
				if (record.getReadPairedFlag() && record.getReferenceIndex().equals(record.getMateReferenceIndex())) {
					paired[id]++;
				}
				total[id]++;
			} catch (Exception e) {
				Utils.logException(e);
			}
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public void runJob() {
		setProgress(0);
		// The id is incremented per alignment, so slot i of each counter array belongs to
		// alignments.get(i).
		int id = 0;
		for (ReferenceAlignment alignment : alignments) {
			analyzeAlignment(alignment, id++);
		}
		finished();
	}

	@Override
	public String getName() {
		return "Alignment statistics";
	}

	public int getTotalReads(int index) {
		return total[index];
	}

	public int getOnRoIReads(int index) {
		return readsOnRoI[index];
	}

	public int getPairedReads(int index) {
		return paired[index];
	}

	public int getAlignments() {
		return alignments.size();
	}

	public ReferenceAlignment getAlignment(int index) {
		return alignments.get(index);
	}

	@Override
	public String getContextName() {
		Patient common = ReferenceAlignment.getCommonPatient(alignments);
		if (common != null) {
			return common.getName();
		}
		return "";
	}
}
