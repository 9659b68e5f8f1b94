/*
 * Reads alignments from a BAM source on its own thread and passes them on in batches. run()
 * installs quality and skipped-read filters, works out the scan window from the region limitation
 * or the region group, then scanRegion() pulls reads from the iterator and puts them on the output
 * queue in arrays of up to 3000. When the scan ends without an interrupt, an empty array is put as
 * an end marker. pause() and resume() share a one-permit semaphore with the batch hand-off, so a
 * paused reader blocks before handing over its next full batch. abort() sets a volatile flag that
 * is checked before each read.
 */
package genetics.apps.gnaty.common;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.alignments.filters.Filter;
import genetics.lib.data.alignments.filters.FilterQualityMinimum;
import genetics.lib.data.alignments.filters.FilterSkippedReads;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;
import genetics.lib.tools.Utils;

import htsjdk.samtools.util.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * memory conservative alignment reader.
 */
public class SequentialAlignmentReader implements Runnable {
	/**
	 * Reads per batch; the last batch of a scan may be smaller.
	 */
	private static final int READ_GROUP_SIZE = 3000;
	private static final AlignedRead[] EMPTY_READS_ARRAY = new AlignedRead[0];
	private final BlockingQueue<AlignedRead[]> out;
	private final SequenceBAM bam;
	private final int offset;

	private int minQuality = 0;
	private double maxSkipped = 1.0d;
	private int regionStart = -1;
	private int regionStop = -1;

	private volatile boolean stop = false;

	private final Semaphore pause = new Semaphore(1);

	/**
	 * regions to scan; if set, they override the region limitation.
	 */
	private final RegionGroup<Region> regions;

	public SequentialAlignmentReader(String alignment,
			String referenceName, String gene, int offset,
			BlockingQueue<AlignedRead[]> out,
			boolean varscan2Compatibility,
			RegionGroup<Region> regions)
			throws IOException {
		this.out = out;
		this.offset = offset;
		this.regions = regions;

		bam = new SequenceBAM(alignment, null, referenceName, gene, offset);
		bam.setSamtoolsCompatibility(varscan2Compatibility);
		bam.setReadMetadata(false);
	}

	@Override
	public void run() {
		bam.setFilters(createFilters());

		// Limits are relative to offset, so a region start of 100 with offset 5000 scans from
		// 5100; with no limits the scan runs from offset to Integer.MAX_VALUE.
		int startPos = offset;
		if (regionStart != -1) {
			startPos = regionStart + offset;
		}

		int stopPos = Integer.MAX_VALUE;
		if (regionStop != -1) {
			stopPos = regionStop + offset;
		}

		// A region group replaces both bounds with its own start and stop, and offset is not added
		// to them.
		if(regions != null) {
			startPos = regions.getStart();
			stopPos = regions.getStop();
		}

		try {
			scanRegion(startPos, stopPos);
		} catch (Exception e) {
			Utils.logException(e);
		}
		// No end marker is put if the thread was interrupted.
		if (Thread.currentThread().isInterrupted() == false) {
			try {
				out.put(EMPTY_READS_ARRAY);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * scan a genome region.
	 *
	 * @param startPos
	 *            start of region
	 * @param stopPos
	 *            end of region
	 */
	public void scanRegion(int startPos, int stopPos) {
		// A negative bound scans nothing, but run() still puts the end marker afterwards.
		if (startPos >= 0 && stopPos >= 0) {
			CloseableIterator<AlignedRead> iterator = bam.iterator(startPos,
					stopPos);
			List<AlignedRead> buffer = new ArrayList<AlignedRead>(
					READ_GROUP_SIZE);

			while (stop == false && iterator.hasNext()
					&& Thread.currentThread().isInterrupted() == false) {
				try {
					AlignedRead read = iterator.next();
					if (read != null) {
						buffer.add(read);
						if (buffer.size() >= READ_GROUP_SIZE) {
							// Taking the permit here means that while pause() holds it, this
							// hand-off waits until resume() releases it.
							pause.acquire();
							out.put(buffer.toArray(EMPTY_READS_ARRAY));
							buffer.clear();
							pause.release();
						}
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the loop condition ends the scan.
					Thread.currentThread().interrupt();
				}
			}
			iterator.close();
			// Reads left over below the batch size are flushed only when the thread is not
			// interrupted.
			if (!Thread.currentThread().isInterrupted() && buffer.size() > 0) {
				try {
					out.put(buffer.toArray(EMPTY_READS_ARRAY));
				} catch (InterruptedException e) {
				}
				buffer.clear();
			}
			// On abort, batches still queued are discarded and an empty array is put; run() then
			// puts a second empty array unless the thread is interrupted.
			if (stop) {
				out.clear();
				try {
					out.put(EMPTY_READS_ARRAY);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * The filters are built when run() starts, so setMinQuality and setMaxSkipped only take effect
	 * if called before that.
	 */
	private Filter[] createFilters() {
		Filter[] filters = new Filter[2];
		filters[0] = new FilterQualityMinimum(minQuality);
		filters[1] = new FilterSkippedReads(maxSkipped);
		return filters;
	}

	public void setMinQuality(int quality) {
		this.minQuality = quality;
	}

	public void setMaxSkipped(double maxSkipped) {
		this.maxSkipped = maxSkipped;
	}

	public void pause() {
		try {
			pause.acquire();
		} catch (InterruptedException e) {
		}
	}

	public void resume() {
		pause.release();
	}

	public void abort() {
		stop = true;
	}

	public int getLength() {
		return bam.getLength();
	}

	/**
	 * sets region of interest, relative to the offset. call <b>BEFORE</b>
	 * running this process within another thread
	 *
	 * @param start
	 *            start of region
	 * @param stop
	 *            end of region
	 */
	public void setRegionLimitation(int start, int stop) {
		this.regionStart = start;
		this.regionStop = stop;
	}

	/**
	 * @param remove
	 *            should corrupt reads be removed?
	 */
	public void setRemoveBadReads(boolean remove) {
		bam.setRemoveBadReads(remove);
	}

	public void setReduceOverlappingReads(boolean reduce) {
		bam.setReducedOverlappingReads(reduce);
	}

	public void setIgnoreClones(boolean ignoreClones) {
		bam.setIgnoreClones(ignoreClones);
	}

}
