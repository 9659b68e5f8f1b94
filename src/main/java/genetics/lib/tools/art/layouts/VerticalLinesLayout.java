/*
 * Gives each chromosome an equal vertical band of the width. A variant is placed inside its band
 * at a seeded random x, with y proportional to its position along the chromosome. There is one
 * step, and setStep is ignored.
 */
package genetics.lib.tools.art.layouts;

import genetics.lib.resources.genome.Species;

import java.awt.Point;
import java.util.Random;

public class VerticalLinesLayout implements ArtLayout {

	private final Species species;
	private final int speciesVersion;
	private final int height;
	private final int width;

	public VerticalLinesLayout(final Species species, final int version,
			final int height, final int width) {
		this.species = species;
		speciesVersion = version;
		this.width = width;
		this.height = height;
	}

	@Override
	public Point getVariantPosition(final int chromosomePos, final int seqPos) {
		final Random random = new Random(seqPos + chromosomePos);

		// position on the plain
		final int part = width / species.getChromosomes();
		// With width 1000 and 20 chromosomes, part is 50, so chromosome 3 lands at x 150 to 199;
		// nextInt throws if part is zero, which happens when width is below the chromosome count.
		final int x = chromosomePos * part + random.nextInt(part);

		// y scales the offset by chromosome length: seqPos 500 of a 1000-base chromosome at height
		// 400 gives 200.
		final int y = (int) (seqPos / (double) species.getChromosomeLength(
				speciesVersion, chromosomePos) * height);

		// each chromosome gets its own vertical band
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
