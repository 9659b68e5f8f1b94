/*
 * Wraps one exon of a Transcript as an expressed region from start to stop, with that same span
 * added as its only subregion.
 */
package genetics.lib.algos.rna.data;

import genetics.lib.data.genes.Transcript;
import genetics.lib.data.roi.Region;

/**
 * Holds data about translated exon and <code>Transcript</code> it belongs.
 */
public class ExpressedExon extends ExpressedRegionAbstract {

	private final Transcript transcript;
	private final int exonNumber;

	public ExpressedExon(final Transcript transcript, final int exonNumber, final int start, final int stop) {
		// The name numbers exons from one but getId uses the raw index. For example, exonNumber 0
		// of a transcript named T gets the name T:1, while getId returns the transcript id
		// followed by :0.
		super(transcript.getName() + ID_SEPARATOR + (exonNumber + 1), start, stop);

		this.transcript = transcript;
		this.exonNumber = exonNumber;

		addSubregion(new Region(start, stop));
	}

	public Transcript getTranscript() {
		return transcript;
	}

	public int getExonNumber() {
		return exonNumber;
	}

	@Override
	public String getId() {
		return transcript.getId() + ID_SEPARATOR + exonNumber;
	}

	@Override
	public ExpressedRegion.ExpressedRegionType getType() {
		return ExpressedRegion.ExpressedRegionType.Exon;
	}
}
