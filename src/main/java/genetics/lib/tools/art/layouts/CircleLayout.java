package genetics.lib.tools.art.layouts;

import genetics.lib.resources.genome.Species;

import java.awt.Point;
import java.util.Random;

public class CircleLayout implements ArtLayout {

	private final int width;
	private final int height;
	private final Species species;
	private final int speciesVersion;

	private int step = 0;

	public CircleLayout(final Species species, final int width,
			final int height, final int speciesVersion) {
		this.width = width;
		this.height = height;
		this.species = species;
		this.speciesVersion = speciesVersion;
	}

	@Override
	public Point getVariantPosition(final int chromosomePos, int seqPos) {
		// Seeded from the coordinates, so the same variant gets the same jitter on every call and
		// every step.
		final Random random = new Random(seqPos + chromosomePos);

		// position on the plain
		// TODO: correct math
		// (assume circles are absolutely inside bounds[width,height])
		// (could circles intersect?)
		final int index = (species.getChromosomes() - 1) - chromosomePos;
		// Half the shorter side is split into chromosomes+1 rings; index counts down, so
		// chromosome 0 gets the outermost ring.
		final int part = Math.min(width, height) / 2
				/ (species.getChromosomes() + 1);
		// Radius falls in part*(index+0.15) to part*(index+0.84), e.g. part 20 and index 3 give 63
		// to 76.
		final int radius = (int) ((part * index) + part * 0.15d + part
				* (random.nextInt(70) / 100.0d));

		final double circ = 2 * Math.PI;
		// chromosome length maps to the whole circle
		final long length = species.getChromosomeLength(speciesVersion,
				chromosomePos);

		// each periferi has own offset on circumsphere
		if (chromosomePos % 2 == 0) {
			// Each step turns the ring by 1/360 of the chromosome length; even chromosomes turn
			// one way, odd ones the other.
			seqPos = (int) (seqPos + step * length / 360);
		} else {
			seqPos -= step * length / 360;
		}

		// Angle in radians, with the whole chromosome length spanning one full turn.
		final double positionOnCircle = seqPos * circ / length;

		final int x = width / 2 + (int) (Math.cos(positionOnCircle) * radius);
		final int y = height / 2 + (int) (Math.sin(positionOnCircle) * radius);

		// map chromosome to periferi
		// map positions within chromosome to a character within periferi
		// radius and random position depends on chromosome id
		return new Point(x, y);
	}

	@Override
	public int getSteps() {
		return 360;
	}

	@Override
	public void setStep(final int step) {
		this.step = step;
	}

}
