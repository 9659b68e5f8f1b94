/*
 * Holds one BED line's region with its score, strand and color; defaults are score 0, forward
 * strand and no color, and setName overwrites the inherited name field.
 */
package genetics.lib.data.annotations.bed;

import genetics.lib.data.roi.Region;

import java.awt.Color;

public class BedRegion extends Region {
	private short score = 0;
	private boolean forward = true;
	private Color color = null;

	public BedRegion(int start, int stop, String name) {
		super(start, stop, name);
	}

	public short getScore() {
		return score;
	}

	public void setScore(short score) {
		this.score = score;
	}

	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setName(String name) {
		this.name = name;
	}
}
