/*
 * Builds per-position base and quality summaries for a sequence region from aligned reads that a
 * subclass supplies through getRegion. loadRegion fetches reads for the requested window widened
 * by a margin and shifts their coordinates by offset. getRegionQuality then compiles one Quality
 * per position of that widened range, caches it, and returns the slice for the window. Public
 * coordinates include offset, while the fields store them with offset subtracted. After setFilters
 * the next loadRegion refetches, and after unloadRegion the next getRegionQuality reloads.
 */
package genetics.lib.data.alignments;

import genetics.lib.data.alignments.filters.Filter;
import genetics.lib.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An implementation of the Sequence interface
 * 
 */
public abstract class SequenceBase implements Sequence {
	/**
	 * Reads of the cached range, with coordinates already shifted by offset.
	 */
	private List<AlignedRead> region = new ArrayList<AlignedRead>();
	/**
	 * Slice of qualityCache for the current window; cleared whenever the window moves.
	 */
	private List<Quality> quality;
	/**
	 * One Quality per position from cachedRegionStart up to cachedRegionEnd, built lazily by
	 * getRegionQuality.
	 */
	private List<Quality> qualityCache;
	private int regionStart = 0;
	private int regionEnd = 0;
	/**
	 * Bounds of the margin-widened range that region and qualityCache cover; -1 marks an unloaded
	 * state.
	 */
	private int cachedRegionStart = 0;
	private int cachedRegionEnd = 0;
	protected int size = 0;
	protected boolean valid = false;
	protected int margin = DEFAULT_MARGIN;
	protected static final int DEFAULT_MARGIN = 1000;
	private boolean filterChanged = false;
	/**
	 * Number of positions ignored at both ends of each read's aligned sequence.
	 */
	private int trim = 0;
	private boolean coverageOnly = false;
	private final boolean removeUnpaired = false;
	protected Filter[] filters = new Filter[0];
	protected int offset;


	public SequenceBase(final int offset){
		this.offset = offset;
	}

	public int getLength() {
		return size;
	}

	public int getRegionReads() {
		return region.size();
	}

	public int getRegionStart() {
		return regionStart + offset;
	}

	public int getRegionEnd() {
		return regionEnd + offset;
	}

	public AlignedRead getRead(final int index) {
		return region.get(index);
	}

	public boolean isReady() {
		return valid;
	}

	public void unloadRegion() {
		region = new ArrayList<AlignedRead>();
		quality = null;
		qualityCache = null;
		// The -1 bounds make the next getRegionQuality call loadRegion again.
		cachedRegionStart = -1;
		cachedRegionEnd = -1;
		regionEnd = regionStart;
	}

	public List<Quality> getRegionQuality() {
		return getRegionQuality(region, regionStart+offset, regionEnd+offset,true);
	}
	
	public List<Quality> getRegionQuality(List<AlignedRead> region, int start, int stop,boolean useCache) {
		start -= offset;
		stop -= offset;
		// The early return ignores start and stop, so it only fits calls for the current window.
		if (quality!=null && useCache) return quality;


		if (cachedRegionEnd==-1 || cachedRegionStart==-1) {
			loadRegion(start+offset, stop+offset);
			// Reassigns the parameter so the freshly loaded reads are used instead of the stale
			// list passed in.
			region = this.region;
		}
			if (cachedRegionEnd<start) return Collections.emptyList();



		if (cachedRegionEnd - cachedRegionStart<0){
			Utils.warning("Wrong region loading! cached: " + cachedRegionEnd + " " + cachedRegionStart);
			Utils.warning("Wrong region loading! start/stop: " + start + " " + stop);
			return Collections.emptyList();
		}

		if (qualityCache==null){
			//compile quality information
			final Quality[] q = new Quality[cachedRegionEnd-cachedRegionStart];
			for (int i=0; i<q.length; i++) q[i] = new Quality();

			final int length = region.size();
			for (int i=0; i<length; i++) {
				final AlignedRead read = region.get(i);
				final byte[] tempS = read.getAlignedSequenceArray();
				final int startSnippet = read.getStart();
				// Read coordinates carry offset, hence the +offset. The result is the first array
				// index inside the cached range, for example 0 when the read starts inside it.
				final int startPos =  Math.max(0, Math.max(cachedRegionStart+offset, read.getMappedStart())-startSnippet) ;
				// Target slot in q. Reads that begin before the cached range start at slot 0, and
				// startPos skips their leading part.
				int index = Math.max(0, read.getMappedStart()-cachedRegionStart-offset);
				// Drops the aligned positions lying past the mapped stop.
				final int size = tempS.length - (read.getStop()-read.getMappedStop());
				final double sequenceQuality =
					Utils.phredProbability(read.getSequenceQuality());
				// The loop stops once q is full. Positions below trim still advance index at the
				// end of the loop, so later bases keep their place.
				for (int loop=startPos; loop<size-trim && index<q.length ; loop++) {
					if (loop>=trim){
					final char c = (char)tempS[loop];
					// Combined probability from the read's overall quality and the base quality.
					double qualityBase = sequenceQuality*Utils.phredProbability(read.getQuality(loop));
					int deletionLength = 0;
					// base types: 0=A, 1=C, 2=T, 3=G, 4=deletion, 5=other, 6=insertion
					int type = 0;
					switch (c){
					case 'A' :
					case 'a' :type = 0;
					break;
					case 'C' :
					case 'c' : type = 1;
					break;
					case 'T' :
					case 't' : type = 2;
					break;
					case 'G' :
					case 'g' : type = 3;
					break;
					case '-' : type = 4;
					// Only the first '-' of a run counts the run length, so each deletion is
					// recorded once with its full length.
					if (loop>0 && tempS[loop-1] != '-'){
						int tempIndex = 0;
						while (loop+tempIndex < tempS.length && tempS[loop+tempIndex]=='-'){
							deletionLength++;
							tempIndex++;
						}
					}

					break;
					// Blank positions take up a slot but add nothing. continue skips the index++
					// below, so the slot is counted once.
					case ' ' : index++;
					continue;
					default : type = 5;
					break;
					}

					if (type==4 && loop>0 && loop+1<read.getRawRead().length()){
						// A deletion has no base quality of its own, so it takes the mean of the
						// neighbouring base probabilities.
						qualityBase = Utils.phredProbability(read.getQuality(loop+1)) + Utils.phredProbability(read.getQuality(loop-1));
						qualityBase/=2;
					}
					final int insertIndex = read.getInsertionAtPosIndex(loop);

					// direction: 1 = forward, 2 = reverse
					final int direction = read.isForward() ? 1 : 2;
					q[index].addToBase(type, direction, 1);
					q[index].addToQuality(type, direction, qualityBase);
					// The insertion is credited to the previous slot, so slot 0 cannot receive
					// one.
					if (insertIndex>=0 && index>0) {
						int quality=0;
						for (final int temp : read.getInsertQuality(insertIndex)){
							quality += temp;
						}
						// The mean uses integer division before it is converted to a probability.
						quality = quality / read.getInsertQuality(insertIndex).size();
						final double insertQuality = Utils.phredProbability(quality);
						q[index-1].addInsert(
								read.getInsertString(insertIndex),
								sequenceQuality*insertQuality,
								read.isForward()
						);
						q[index-1].addToBase(6, direction, 1);
						q[index-1].addToQuality(6, direction, insertQuality*sequenceQuality);
					}

					if (deletionLength>0) q[index].addDeletion(deletionLength, qualityBase, read.isForward());
					}
					index++;
				}
			}
			qualityCache = new ArrayList<Quality>(q.length);
			for (int loop=0; loop<q.length; loop++) qualityCache.add(q[loop]);
		}
		// Maps the window into cache indices. Example: cachedRegionStart=100, start=1100,
		// stop=1200 gives 1000..1100.
		int startIndex = start-cachedRegionStart;
		final int stopIndex = Math.max(0,Math.min(stop-start+startIndex, qualityCache.size()));
		final List<Quality> temp;
		// A window that begins before the cached range is padded with empty Quality entries.
		// Example: start=-3 relative to the cache adds three padding entries and then takes cache
		// entries 0..5.
		if (startIndex<0){
			temp = new ArrayList<Quality>();
		while(startIndex<0) {
			temp.add(new Quality());
			startIndex++;
			}
			temp.addAll(qualityCache.subList(0, stopIndex));
		}else{
			// subList gives a view backed by qualityCache, not a copy.
			temp = qualityCache.subList(startIndex, stopIndex);
		}
		if (useCache) quality = temp;
		return temp;
	}

	/**
	 * Builds the sequence of the current region from the best base per position.
	 *
	 * @param type 0 for the best covered base, otherwise the best quality base
	 * @return the region sequence
	 */
	public String getRegionReadSequence(final int type) {
		final List<Quality> quality = getRegionQuality();
		final StringBuffer buf = new StringBuffer(quality.size());
		for (int i=0; i<quality.size(); i++) {
			if (type == 0) {
				buf.append(quality.get(i).getBestCoveredBase());
			} else {
				buf.append(quality.get(i).getBestQualityBase());
			}
		}
		return buf.toString();
	}

	public String getRegionRead(int start, int stop,
			final int type) {
		start -= offset;
		stop -= offset;
		List<Quality> quality = null;
		// Windows inside the cached range reuse qualityCache without touching the cached window
		// slice.
		if (start>=cachedRegionStart && stop<=cachedRegionEnd){
			quality = getRegionQuality(region, start+offset, stop+offset,false);
		}else{
			// Otherwise the cache state is swapped out, so a one-off compile covers just the
			// clamped request on freshly fetched reads, and then the saved state is restored.
			final List<Quality> savedCache = qualityCache;
			final int savedStart = cachedRegionStart;
			final int savedEnd = cachedRegionEnd;
			qualityCache = null;
			cachedRegionStart = Math.max(0, start);
			cachedRegionEnd = Math.min(this.getLength(), stop);
			quality = getRegionQuality(getFilteredRegion(cachedRegionStart, cachedRegionEnd), start+offset, stop+offset,false);
			qualityCache = savedCache;
			cachedRegionStart = savedStart;
			cachedRegionEnd = savedEnd;
		}
		if (quality!=null){
			final StringBuffer buf = new StringBuffer(quality.size());
			for (int i=0; i<quality.size(); i++) {
				if (type == 0) {
					buf.append(quality.get(i).getBestCoveredBase());
				} else {
					buf.append(quality.get(i).getBestQualityBase());
				}
			}
			return buf.toString();
		}
		return null;
	}

	/**
	 * This Function loads the current Sequence data.
	 *
	 * The size of the cached region depends on the previous loadings.
	 * @param start
	 * @param end
	 */
	public void loadRegion(int start, int end) {
		start-= offset;
		end -= offset;
		// Reloads when the request goes beyond the cached range or the filters have changed.
		// Example: start=5000, end=5100, margin 1000, length 5500 caches 4000..5500.
		if (cachedRegionStart>start || cachedRegionEnd<end || filterChanged){
			filterChanged = false;
			quality = null;
			qualityCache = null;
			regionStart = start;
			regionEnd = end;
			cachedRegionStart = Math.max(0, start-margin);
			cachedRegionEnd = Math.min(this.getLength(), end+margin);
			// Clears the old list in place, so lists obtained earlier from getAllRegionReads
			// become empty as well.
			region.clear();

			region = getFilteredRegion(cachedRegionStart,cachedRegionEnd);
		}else{
			// Within the cache only the window moves; qualityCache is kept and the slice is
			// recomputed.
			if (cachedRegionStart==start && cachedRegionEnd==end) return;
			quality = null;
			regionStart = start;
			regionEnd = end;
		}
	}

	public void setFilters(Filter[] filters) {
		// null is stored as an empty array, so filter() can iterate without a check.
		if (filters==null) filters = new Filter[0];
		this.filters = filters;
		filterChanged = true;
	}



	public Filter[] getFilters() {
		if (filters==null) return new Filter[0];
		return filters;
	}

	
	/**
	 * A read passes only if every filter accepts it. With no filters, every read passes.
	 */
	protected boolean filter(final AlignedRead record) {
		for (final Filter filter : filters) {
			if (!filter.isValid(record)) {
					return false;
			}
		}
		return true;
	}

	public void setTrimQualityBorder(final int size) {
		trim=size;
	}

	private ArrayList<AlignedRead> getFilteredRegion(final int start, final int end){
		ArrayList<AlignedRead> reads = getRegion(start, end);
		reads = convertCoordinates(reads, offset);
		return reads;
	}

	private static ArrayList<AlignedRead> convertCoordinates(final ArrayList<AlignedRead> reads, final int offset){
		for (int i=0; i<reads.size(); i++){
			final AlignedRead read = reads.get(i);
			convertCoordinates(read, offset);
		}
		return reads;
	}
	
	/**
	 * Shifts all read coordinates by offset. A friendStart of -1 is left unchanged so it keeps its
	 * meaning.
	 */
	protected static void convertCoordinates(final AlignedRead read, final int offset) {
		read.setStart(read.getStart()+offset);
		read.setStop(read.getStop()+offset);
		read.setMappedStart(read.getMappedStart()+offset);
		read.setMappedStop(read.getMappedStop()+offset);
		if (read.getFriendStart() != -1) {
			read.setFriendStart(read.getFriendStart()+offset);
		}
	}

	/**
	 * Receives coordinates with offset subtracted. The returned reads are shifted by
	 * getFilteredRegion afterwards.
	 */
	protected abstract ArrayList<AlignedRead> getRegion(int start, int end);

	protected void setOffset(final int offset) {
		this.offset = offset;
	}

	protected int getOffset(){
		return offset;
	}

	public void setCoverageOnly(final boolean coverage) {
		coverageOnly = coverage;
	}

	protected boolean isCoverageOnly() {
		return coverageOnly;
	}
	
	public List<AlignedRead> getAllRegionReads() {
		return region;
	}
}
