/*
 * Maps a variant's chromosome index and sequence offset to a plane point for the current step.
 */
package genetics.lib.tools.art.layouts;

import java.awt.Point;

public interface ArtLayout {

	public int getSteps();

	public void setStep(int step);

	/**
	 * Position on coordinate plane.
	 */
	public Point getVariantPosition(int chromosomePos, int seqPos);

}
