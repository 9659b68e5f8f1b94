/*
 * A transcript is an ordered group of exons belonging to one gene, with a type, a status, a
 * visibility flag and a strand flag. addExon keeps the exons sorted by Region ordering and widens
 * the transcript's start and stop to cover them, and addSubregion is routed through it. The nested
 * Type enum supplies a display name, a drawing color and an RNA flag, which codesForRNA and Gene's
 * coding checks read.
 */
package genetics.lib.data.genes;

import genetics.lib.data.roi.RegionGroup;

import java.awt.Color;
import java.util.Collections;

public class Transcript extends RegionGroup<Exon> {

	/**
	 * Each constant carries a display name, a color built from a packed RGB integer and a flag for
	 * RNA types; toString returns the display name.
	 */
	public static enum Type {

		/**
		 * Default type for every new transcript.
		 */
		Unchecked("",
				Color.black,
				false),
		Protein("Protein coding",
				new Color(12835327),
				false),
		IG_C("Immunoglobulin C",
				new Color(13353983),
				false),
		IG_D("Immunoglobulin D",
				new Color(11445991),
				false),
		IG_J("Immunoglobulin J",
				new Color(10983934),
				false),
		IG_LV("Immunoglobulin LV",
				new Color(12894431),
				false),
		IG_V("Immunoglobulin V",
				new Color(12559076),
				false),
		TR_C("T-cell receptor C",
				new Color(12838143),
				false),
		TR_J("T-cell receptor J",
				new Color(9684204),
				false),
		TR_V("T-cell receptor V",
				new Color(9088201),
				false),
		TR_D("T-cell receptor D",
				new Color(6395859),
				false),

		PseudoGene("Pseudogene",
				new Color(16761817), false),
		UnprocessedPseudoGene("Unprocessed pseudogene",
				new Color(16619689), false),
		ProcessedPseudoGene("Processed pseudogene",
				new Color(16619689), false),
		TranscribedUnprocessedPseudoGene("Transcribed unprocessed pseudogene",
				new Color(16619689), false),
		TranscribedProcessedPseudoGene("Transcribed rocessed pseudogene",
				new Color(16619689), false),
		NonsenseMediatedDecay("Nonsense mediated decay",
				new Color(16619689), false),
		NonStopDecay("Non-stop decay",
				new Color(16619689), false),
		IG_C_PseudoGene("Immunoglobulin C pseudeogene",
				new Color(16756459),
				false),
		IG_D_PseudoGene("Immunoglobulin D pseudeogene",
				new Color(16756459),
				false),
		IG_J_PseudoGene("Immunoglobulin J pseudeogene",
				new Color(16756459),
				false),
		IG_LV_PseudoGene("Immunoglobulin LV pseudeogene",
				new Color(16756459),
				false),
		IG_V_PseudoGene("Immunoglobulin V pseudeogene",
				new Color(16756459),
				false),
		TR_C_PseudoGene("T-cell receptor C pseudeogene",
				new Color(16762061),
				false),
		TR_J_PseudoGene("T-cell receptor J pseudeogene",
				new Color(16762061),
				false),
		TR_V_PseudoGene("T-cell receptor V pseudeogene",
				new Color(16762061),
				false),
		TR_D_PseudoGene("T-cell receptor D pseudeogene",
				new Color(16762061),
				false),
		ProcessedTranscript("Processed Transcript",
				new Color(12369084), false),
		RetainedIntron("Retained intron",
				new Color(12369084), false),
		Retrotransposed("Retrotransposed",
				new Color(12369084), false),
		SenseOverlap("Sense overlapping",
				new Color(12369084), false),
		SenseIntronic("Sense intronic",
				new Color(12369084), false),
		NonCoding("Non coding",
				new Color(12369084), false),
		PolymorphicPseudogene("Polymorphic pseudogene",
				new Color(12369084),
				false),
		UnitaryPseudogene("Unitary pseudogene",
				new Color(12369084), false),
		Antisense("Antisense",
				new Color(12369084), false),
		Prime3OverlappingNCRNA("Experimental noncoding short 3prime transcript",
				new Color(12369084), false),
		/**
		 * The types from here through MtRNA are the only ones flagged as RNA.
		 */
		MicroRNA("microRNA",
				new Color(13495179),
				true),
		LincRNA("lincRNA",
				new Color(10602569),
				true),
		SmallRNA("small nuclear RNA",
				new Color(10808195), true),
		MiscRNA("Misc RNA",
				new Color(10283864), true),
		SmallNuRNA("small nucleolar RNA",
				new Color(11265324), true),
		RiboRNA("ribosomal RNA",
				new Color(15005750), true),
		MtRNA("transfer mitochondrial RNA",
				new Color(15330187),
				true),
		Experimental("Experimental",
				Color.orange,
				false),
		Other("Other",
				Color.gray,
				false);

		private final String name;
		private final Color color;
		private final boolean isRNA;

		private Type(String name, Color color, boolean isRNA) {
			this.name = name;
			this.color = color;
			this.isRNA = isRNA;
		}

		public Color getColor() {
			return color;
		}

		public String getName() {
			return name;
		}

		public boolean isRNA() {
			return isRNA;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private String refSeqName = "";
	private String id = "";
	private boolean reverse = false;
	/**
	 * New transcripts are visible; Gene.getVisibleIndex and getVisibleTranscripts count only the
	 * visible ones.
	 */
	private boolean visible = true;
	private Type type = Type.Unchecked;
	private final Gene gene;
	private Status status = Status.Unknown;
	/**
	 * Stays -1 until getExonLength first runs, then holds the cached sum.
	 */
	private int exonLength = -1;

	public static enum Status {

		Known("Known"),
		Novel("Novel"),
		Experimental("Experimental"),
		Unknown("Unknown");

		private String name;

		private Status(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Start and stop begin at Integer.MAX_VALUE, and the first added exon replaces both.
	 */
	public Transcript(Gene gene) {
		super(Integer.MAX_VALUE, Integer.MAX_VALUE);
		this.gene = gene;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getExons() {
		return getSubregionCount();
	}

	/**
	 * Returns null rather than throwing for an index out of range.
	 */
	public Exon getExon(int index) {
		if ((index >= getExons()) || (index < 0)) {
			return null;
		}
		return getSubregion(index);
	}

	public void addExon(Exon exon) {
		// Relies on the natural ordering of Region in a sorted list; a miss returns -(insertion
		// point) - 1.
		int index = Collections.binarySearch(subRegions, exon);
		if (index < 0) {
			// Turns the miss code back into the insertion point: -3 becomes 3, then 2. A hit keeps
			// its index, so an equal exon is placed just before the match.
			index *= -1;
			index--;
		}
		// An insertion point equal to the size appends at the end.
		if (index >= subRegions.size()) {
			subRegions.add(exon);
		} else {
			subRegions.add(index, exon);
		}
		// The first exon replaces the initial MAX_VALUE bounds; later exons only widen them, so
		// start is the smallest exon start and stop the largest exon stop.
		if (subRegions.size() == 1) {
			start = exon.getStart();
			stop = exon.getStop();
		} else {
			start = Math.min(start, exon.getStart());
			stop = Math.max(stop, exon.getStop());
		}
	}

	@Override
	public void addSubregion(Exon region) {
		addExon(region);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public int getExonLength() {
		// The sum is computed on the first call and reused on later calls.
		if (exonLength != -1) {
			return exonLength;
		}
		exonLength = 0;
		for (Exon exon : subRegions) {
			// Each exon adds its inclusive length: exons 10-19 and 30-34 give 10 + 5 = 15.
			exonLength += Math.abs(exon.getStop() - exon.getStart()) + 1;
		}
		return exonLength;
	}

	public Gene getGene() {
		return gene;
	}

	public void setRefSeqName(String name) {
		refSeqName = name;
	}

	public String getRefSeqName() {
		return refSeqName;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Sets the inherited name field; Gene.getUnifiedTranscript relies on this.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public boolean codesForRNA() {
		// Protein-coding transcripts count too, not just the types flagged as RNA.
		return getType().isRNA() || getType().equals(Type.Protein);
	}

}
