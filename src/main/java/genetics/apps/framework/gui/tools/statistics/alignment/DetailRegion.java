/*
 * A region that also records its chromosome, gene name and transcript ID, each fixed at
 * construction.
 */
package genetics.apps.framework.gui.tools.statistics.alignment;

import genetics.lib.data.roi.Region;
import genetics.lib.resources.genome.Chromosome;

public class DetailRegion extends Region {

	private final Chromosome chromosome;

	private final String geneName;

	private final String transcript;

	/**
	 * The start, stop and name go to Region; the other three values are kept only for the getters
	 * below.
	 */
	public DetailRegion(int start, int stop, String name, Chromosome chromosome, String gene, String transcript) {
		super(start, stop, name);
		this.chromosome = chromosome;
		this.geneName = gene;
		this.transcript = transcript;
	}

	public Chromosome getChromosome() {
		return chromosome;
	}

	public String getTranscriptID() {
		return transcript;
	}

	public String getGeneName() {
		return geneName;
	}
}
