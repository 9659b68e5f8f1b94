/*
 * Keeps a histogram of ints over [min, max) plus a running sum and count, giving an integer
 * average and a histogram-based median.
 */
package genetics.lib.algos.statistics;

public class BasicStats {

	private final int counts[];
	private final int min;
	private long total;
	private int count;
	
	public BasicStats(int min, int max) {
		this.counts = new int[max-min];
		this.min = min;
	}
	
	public void addValue(int value) {
		total += value;
		count++;
		int medianIndex = value-min;
		// Out-of-range values are clamped into the first or last bucket, so they affect the
		// median, but the average uses the raw value.
		medianIndex = Math.max(0, medianIndex);
		medianIndex = Math.min(counts.length-1, medianIndex);
		counts[medianIndex]++;
	}
	
	public int getAverage() {
		if(count <= 0) return 0;
		return (int) (total/count);
	}
	
	/**
	 * Walks buckets subtracting counts from count/2. With values 1,2,3,4 and min 0, rest becomes 0
	 * at bucket 2 and negative at bucket 3, so the result is 2.5.
	 */
	public double getMedian() {
		if(count <= 0) return Double.NaN;
		int rest = count/2;
		int lastIndex = -1;
		for(int i=0; i<counts.length; i++) {
			rest -= counts[i];
			if(rest < 0) {
				if(count % 2 == 0 && lastIndex >= 0) {
					return (min + ((lastIndex+i)/2.0));
				}
				return min + i;
			}
			if(rest == 0 && lastIndex == -1) {
				lastIndex = i;
			}
		}
		return min + counts.length;
	}
	
}
