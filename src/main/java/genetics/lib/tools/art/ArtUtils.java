package genetics.lib.tools.art;

public final class ArtUtils {
	
	private ArtUtils() {}
	
	/**
	 * Translates a given number linear to a given range, according to
	 * a given minimum and maximum
	 */
	public static int getLinearValue(int minValue, int maxValue, int value, int start, int end) {
		// Range 0..10, value 5, output 100..200 gives 150; out-of-range values clamp to the ends.
		double percentage = ((double) value - minValue) / (maxValue - minValue);
		percentage = Math.min(1, Math.max(0, percentage));
		return (int)(start + percentage*(end - start));
	}

}
