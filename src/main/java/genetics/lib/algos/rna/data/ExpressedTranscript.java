/*
 * Wraps a Transcript as an expressed region whose name, span and id all come from the transcript,
 * and reports the Transcript type. Unlike the exon wrapper, it adds no subregion.
 */
package genetics.lib.algos.rna.data;

import genetics.lib.data.genes.Transcript;

public class ExpressedTranscript extends ExpressedRegionAbstract {

	private final Transcript transcript;
	
	public ExpressedTranscript(final Transcript transcript) {
		super(transcript.getName(), transcript.getStart(), transcript.getStop());

		this.transcript = transcript;
	}

	public Transcript getTranscript() {
		return transcript;
	}

	@Override
	public String getId() {
		return transcript.getId();
	}

	@Override
	public ExpressedRegion.ExpressedRegionType getType() {
		return ExpressedRegion.ExpressedRegionType.Transcript;
	}
}
