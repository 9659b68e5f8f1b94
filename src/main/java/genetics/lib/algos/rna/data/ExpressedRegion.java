/*
 * Holds one expressed region whose id, subregion length and read counts are set through setters,
 * as the binary reader does, instead of being derived from a gene model. CPM and RPKM come from
 * the aligned counts and the totalReads fixed at construction. The gene, transcript and alignment
 * links are optional, and getGene and getCodingType fall back from one to the other. equals and
 * hashCode add the id on top of the parent's comparison.
 */
package genetics.lib.algos.rna.data;

import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.resources.genome.Chromosome;

/**
 * Contains data of expressed regions.
 */
public class ExpressedRegion extends ExpressedRegionAbstract {

	public static enum ExpressedRegionType
	{
		Gene("Gene", 'G'), 
		Transcript("Transcript", 'T'), 
		Exon("Exon", 'E');
		
		private final String name;
		private final char id;
		
		ExpressedRegionType(final String name, final char id)
		{
			this.name = name;
			this.id = id;
		}
		
		@Override
		public String toString() {
			return name;
		}

		public char getId() {
			return id;
		}
		
		/**
		 * An unknown id char falls back to Gene instead of failing, so a bad type byte in a file
		 * reads as a Gene region.
		 */
		public static ExpressedRegionType getById(final char id)
		{
			for (ExpressedRegionType type : values())
				if (type.id == id)
					return type;
			
			return Gene;
		}
	}
	
	/**
	 * Only setId sets this, so it stays null until then; it takes part in equals and hashCode.
	 */
	private String id;
	/**
	 * Returned by getSubRegionsLength in place of the parent's value. It stays zero until set, and
	 * zero makes the RPKM methods divide by zero.
	 */
	private int length;
	private final ExpressedRegionType type;
	private final Chromosome chromosome;
	private boolean onRoI;
	private Gene gene;
	private Transcript transcript;
	private final long totalReads;
	
	private ReferenceAlignment alignment;
	
	public ExpressedRegion(final ExpressedRegionType type, final Chromosome chromosome, final String name, final int start, final int stop, final long totalReads) {
		super(name, start, stop);
		
		this.type = type;
		this.chromosome = chromosome;
		this.totalReads = totalReads;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getSubRegionsLength() {
		return length;
	}

	public void setSubRegionsLength(final int length) {
		this.length = length;
	}

	public void setId(final String id) {
		this.id = id;
	}

	@Override
	public ExpressedRegionType getType() {
		return type;
	}
	
	/**
	 * Prefers the transcript's own type. Next it uses the gene's selected transcript, but only
	 * when that index is zero or more. Otherwise it returns Other.
	 */
	public Transcript.Type getCodingType()
	{
		if (transcript != null)
			return transcript.getType();
		
		if (gene != null && gene.getSelectedTranscript() >= 0)
			return gene.getTranscript(gene.getSelectedTranscript()).getType();
		
		return Transcript.Type.Other;
	}

	public Chromosome getChromosome() {
		return chromosome;
	}

	public boolean isOnRoI() {
		return onRoI;
	}

	public void setOnRoI(final boolean onRoI) {
		this.onRoI = onRoI;
	}

	public Gene getGene() {
		// Without a gene set, the gene of the linked transcript is used.
		if (gene == null && transcript != null)
			return transcript.getGene();
		
		return gene;
	}
	
	public void setGene(final Gene gene)
	{
		this.gene = gene;
	}

	public String getGeneName() {
		
		if (type == ExpressedRegionType.Gene)
			return getName();
		
		// Strips everything from the last '-' on, so ABC-201 gives ABC. A name without '-' is
		// returned whole.
		if (type == ExpressedRegionType.Transcript || type == ExpressedRegionType.Exon)
		{
			final String temp = getName();
			final int index = temp.lastIndexOf('-');
			
			if (index >= 0)
				return temp.substring(0, index);
			else
				return temp;
		}
		
		// Reached only when type is none of the three constants, for example a null type.
		return null;
	}

	public ReferenceAlignment getAlignment() {
		return alignment;
	}

	public void setAlignment(final ReferenceAlignment alignment) {
		this.alignment = alignment;
	}
	
	/**
	 * This is double division, so a totalReads or length of 0 yields Infinity or NaN. For example,
	 * 1e7 total reads, 50 reads and length 1000 give 1e2 * 0.05 = 5.
	 */
	protected double calculateRPKM(final long reads)
	{
		return (1e9 / (double)totalReads) * ((double)reads / (double)getSubRegionsLength());
	}
	
	/**
	 * 
	 * @return Returns Counts per Million
	 */
	public double getCPM()
	{
		// Double division: with 2e6 total reads and 50 aligned sequences this gives 0.5 * 50 = 25.
		return (1e6 / (double)totalReads) * (double)getAlignedSequences();
	}
	
	/**
	 * 
	 * @return Returns Reads per Kilobase of transcript per Million reads mapped
	 */
	public double getRPKM()
	{
		return calculateRPKM(getAlignedSequences());
	}
	
	public double getRPKMCorrected()
	{
		// Probable mismatches are removed before normalizing. For example, 50 aligned and 10
		// mismatched with 1e7 total reads and length 1000 give 1e2 * 0.04 = 4.
		return calculateRPKM(getAlignedSequences() - getProbableMismatch());
	}

	public String getBestCodingType() {
		
		if (getType() == ExpressedRegionType.Transcript)
		{
			 
		}
		
		return "";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Combines the parent hash with the id, matching the fields that equals compares.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}

		// Requires the exact same class, so a region never equals an instance of a subclass.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ExpressedRegion other = (ExpressedRegion) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}

		return true;
	}
}
