/*
 * Lays all chromosomes end to end as one line of bases and folds that line into the rectangle
 * along its longer side. The constructor precomputes each chromosome's starting offset.
 * getVariantPosition turns a variant into a global offset before scaling it. There is one step,
 * and setStep does nothing.
 */
package genetics.lib.tools.art.layouts;

import genetics.lib.resources.genome.Species;

import java.awt.Point;

public class StraightLayout implements ArtLayout {

	private final int width;
	private final int height;
	private final Species species;
	private final int speciesVersion;

	private long totalLength;
	private final long[] chromosomeStart;

	public StraightLayout(final Species species, final int width,
			final int height, final int speciesVersion) {
		this.width = width;
		this.height = height;
		this.species = species;
		this.speciesVersion = speciesVersion;

		// create a rectangle straight line
		chromosomeStart = new long[species.getChromosomes()];
		// Prefix sums: lengths 100, 50 and 30 give starts 0, 100 and 150 and a totalLength of 180.
		for (int i = 0; i < species.getChromosomes(); i++) {
			chromosomeStart[i] = totalLength;
			totalLength += species.getChromosomeLength(speciesVersion, i);
		}
	}

	@Override
	public Point getVariantPosition(final int chromosomePos, final int seqPos) {
		// Global offset of the base along the joined chromosomes; seqPos is counted from its own
		// chromosome's start.
		final long location = chromosomeStart[chromosomePos] + seqPos;
		int x;
		int y;
		// Example with totalLength 1000, width 10, height 5 and location 250: x = 250/1000*10 = 2,
		// and y = (250 % 100)/100*5 = 2.5, truncated to 2.
		if (width > height) {
			// width longer than height
			// work horizontally
			x = (int) (location / (double) totalLength * width);
			// y reset to 0 once x reaches width.
			// increase every row
			y = (int) (location % (totalLength / width)
					/ ((double) totalLength / width) * height);
		} else {
			// height longer than width
			// work vertically
			y = (int) (location / (double) totalLength * height);
			x = (int) (location % (totalLength / height)
					/ ((double) totalLength / height) * width);
		}

		return new Point(x, y);
	}

	@Override
	public int getSteps() {
		return 1;
	}

	@Override
	public void setStep(final int step) {
	}

}
