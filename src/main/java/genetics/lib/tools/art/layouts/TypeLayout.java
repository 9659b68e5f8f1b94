/*
 * Holds a species, its version and the drawing size, and at construction sums the lengths of every
 * chromosome of that version into totalLength. It reports a single step, and setStep does nothing.
 */
package genetics.lib.tools.art.layouts;

import genetics.lib.resources.genome.Species;

import java.awt.Point;

public class TypeLayout implements ArtLayout {

	private final Species species;
	private final int speciesVersion;
	private final int height;
	private final int width;

	private final int totalLength;

	/**
	 * Takes height before width, the same order as VerticalLinesLayout and the reverse of
	 * StraightLayout.
	 */
	public TypeLayout(final Species species, final int version,
			final int height, final int width) {
		this.species = species;
		speciesVersion = version;
		this.width = width;
		this.height = height;

		// get chromosome sizes
		int tempLength = 0;
		for (int chr = 0; chr < species.getChromosomes(); chr++) {
			tempLength += species.getChromosomeLength(version, chr);
		}
		totalLength = tempLength;
	}

	@Override
	public Point getVariantPosition(final int chromosomePos, final int seqPos) {
		return null;
	}

	@Override
	public int getSteps() {
		return 1;
	}

	@Override
	public void setStep(final int step) {
	}

}
