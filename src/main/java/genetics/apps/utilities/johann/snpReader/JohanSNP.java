/*
 * Mutable record of one SNP call, filled field by field through setters; nothing checks that the
 * fields agree with each other. Only hasCoverage derives anything, and only from the two allele
 * characters.
 */
package genetics.apps.utilities.johann.snpReader;

import genetics.lib.resources.genome.Chromosome;

/**
 * One SNP-array call as read by JohannSNPReader: id, chromosome, position, the two called
 * alleles and whether each allele is the reference base. An allele of '-' means the array gave
 * no call for that SNP.
 */
public class JohanSNP {

	private String name;
	private Chromosome chromosome;
	private int position;
	/**
	 * An allele that was never set stays at char 0, not '-', so such a record counts as covered by
	 * hasCoverage.
	 */
	private char alleleA;
	private char alleleB;
	/**
	 * Set independently of the alleles; the reference flags are not recomputed when an allele
	 * changes.
	 */
	private boolean aReference;
	private boolean bReference;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Chromosome getChromosome() {
		return chromosome;
	}

	public void setChromosome(Chromosome chromosome) {
		this.chromosome = chromosome;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public char getAlleleA() {
		return alleleA;
	}

	public void setAlleleA(char alleleA) {
		this.alleleA = alleleA;
	}

	public char getAlleleB() {
		return alleleB;
	}

	public void setAlleleB(char alleleB) {
		this.alleleB = alleleB;
	}

	public boolean isAReference() {
		return aReference;
	}

	public void setAReference(boolean aReference) {
		this.aReference = aReference;
	}

	public boolean isBReference() {
		return bReference;
	}

	public void setBReference(boolean bReference) {
		this.bReference = bReference;
	}

	/**
	 * @return true if the array made a call for this SNP, i.e. neither allele is '-'
	 */
	public boolean hasCoverage() {
		// Both alleles must be called; a single '-' is enough to make this false.
		return alleleA != '-' && alleleB != '-';
	}
}
