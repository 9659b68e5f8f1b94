/*
 * Groups BedRegion entries under one RegionOfInterest and carries track-level display settings: a
 * base color, description, display mode, per-strand colors and two item-color flags. It only
 * stores these values, and each setter replaces its field directly.
 */
package genetics.lib.data.annotations.bed;

import genetics.lib.data.genes.Gene;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.resources.genome.Chromosome;

import java.awt.Color;

public class BedRegionGroup extends RegionOfInterest<BedRegion> {
	private Color color = Color.BLACK;
	private String description = "";
	/**
	 * New groups start in Dense mode with black color, empty description, itemRgb on and item
	 * coloring off; strand colors stay null until set.
	 */
	private DisplayMode visibility = DisplayMode.Dense;
	private boolean itemRgb = true;
	private Color forwardStrandColor = null;
	private Color backwardStrandColor = null;
	private boolean useItemColor = false;

	public enum ScoreMode {
		/**
		 * Each score mode carries a numeric id from 1 to 4 in declaration order.
		 */
		TillingArray(1), ColorGradient(2), Histogram(3), WigglePlot(4);
		final int id;

		ScoreMode(int id) {
			this.id = id;
		}
	}

	public enum DisplayMode {
		/**
		 * Display modes carry ids 0 to 4 along with a lowercase keyword.
		 */
		Hide(0, "hide"), Dense(1, "dense"), Full(2, "full"), Pack(3, "pack"), Squish(
				4, "squish");
		int id;
		String name;

		DisplayMode(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public BedRegionGroup(String name, Chromosome chromsome, Gene gene,
			int start, int stop) {
		super(name, chromsome, gene, start, stop);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DisplayMode getVisibility() {
		return visibility;
	}

	public void setVisibility(DisplayMode visibility) {
		this.visibility = visibility;
	}

	public boolean isItemRgb() {
		return itemRgb;
	}

	public void setItemRgb(boolean itemRgb) {
		this.itemRgb = itemRgb;
	}

	public Color getForwardStrandColor() {
		return forwardStrandColor;
	}

	public void setForwardStrandColor(Color forwardStrandColor) {
		this.forwardStrandColor = forwardStrandColor;
	}

	public Color getBackwardStrandColor() {
		return backwardStrandColor;
	}

	public void setBackwardStrandColor(Color backwardStrandColor) {
		this.backwardStrandColor = backwardStrandColor;
	}

	public boolean usesItemColor() {
		return useItemColor;
	}

	public void useItemColor(boolean useColor) {
		this.useItemColor = useColor;
	}

}
