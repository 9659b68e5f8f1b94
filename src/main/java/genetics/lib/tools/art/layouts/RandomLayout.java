/*
 * Scatters variants over a width by height area at points drawn from a Random seeded by the
 * variant itself. It has one step, and setStep does nothing.
 */
package genetics.lib.tools.art.layouts;

import java.awt.Point;
import java.util.Random;

public class RandomLayout implements ArtLayout {

	private final int width;
	private final int height;

	public RandomLayout(final int width, final int height) {
		this.width = width;
		this.height = height;

	}

	@Override
	public Point getVariantPosition(final int chromosomePos, final int seqPos) {
		// Equal seeds give equal points, so a variant lands in the same spot on every call, and
		// pairs with the same seqPos + chromosomePos sum share one spot.
		final Random random = new Random(seqPos + chromosomePos);
		final int x = random.nextInt(width);
		final int y = random.nextInt(height);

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
