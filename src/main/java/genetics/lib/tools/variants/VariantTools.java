/*
 * Works out what a sequence variant does to nearby genes, ranks those effects, matches ambiguous
 * base codes and builds the text and scores shown for a variant. setAffectedGenesForVariant must
 * run first: it attaches and orders the genes near the variant, and every per-variant consequence
 * method reads that list. getConsequence classifies one transcript by comparing the position with
 * the transcript bounds, then exon UTR and coding ranges, then intron distances. For coding hits
 * it rebuilds the reference codon, substitutes the alternate bases and compares codon ids.
 * worstConsequence reduces the per-transcript results to one, which loadVariantConsquences caches
 * on the variant and getWolfScore later multiplies into its score.
 */
package genetics.lib.tools.variants;

import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.phenotypes.id.PhenotypeID;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.data.VariantGensearch.MarkedType;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VariantTools {

	/**
	 * Bases on either side of a transcript within which a variant counts as upstream or downstream
	 * rather than intergenic; also the half-width of the gene search window in
	 * setAffectedGenesForVariant.
	 */
	public static final int GENE_MARGIN = 5000;

	/**
	 * Each constant carries a numeric type id, a display name and a severity between 0.01 and 1.0.
	 * worstConsequence ranks by the id, with lower meaning worse, while getWolfScore multiplies by
	 * the severity; the two orders differ, e.g. SYNONYMOUS has id 10 and severity 0.3 but
	 * REGULATORY_REGION has id 11 and severity 0.4.
	 */
	public static enum ConsequenceType {
		ESSENTIAL_SPLICE_SITE(1,"Essential splice site",1.0),
		STOP_GAINED(2,"Stop gained",0.98),
		STOP_LOST(3,"Stop lost",0.98),
		COMPLEX_INDEL(4,"Complex indel",0.85),
		FRAMESHIFT(5,"Frameshift",0.8),
		INFRAME_INSERTION(6,"Inframe insertion",0.75),
		INFRAME_DELETION(7,"Inframe deletion",0.75),
		MISSENSE(8,"Missense",0.65),
		SPLICE_SITE(9,"Splice site",0.6),
		SYNONYMOUS(10,"Synonymous",0.3),
		REGULATORY_REGION(11,"Regulatory region",0.4),
		ACTIVE_MRNA(12,"Active mRNA",0.2),
		UTR5_VARIATION(13,"5prime UTR",0.2),
		UTR3_VARIATION(14,"3prime UTR",0.2),
		INTRONIC_VARIATION(15,"Intronic variation",0.1),
		NMD_TRANSCRIPT(16,"NMD transcript",0.05),
		NON_CODING_GENE(17,"Non coding",0.05),
		UPSTREAM_VARIATION(18,"Upstream",0.05),
		DOWNSTREAM_VARIATION(19,"Downstream",0.05),
		INTERGENIC_VARIATION(20,"Intergenetic",0.01),
		EXPERIMENTAL(21,"Experimental gene",0.01),
		NO_CONSEQUENCE(22,"None",0.01),
		UNKNOWN(0,"Unknown",0.2),
		UNCHECKED(-1,"-",0.2),
		;

		/**
		 * Multiplier applied to the score in getWolfScore.
		 */
		public final double severity;
		/**
		 * Id matched by getConsequence(int) and getConsequenceClassic, and compared numerically in
		 * worstConsequence.
		 */
		public final int type;
		private final String name;

		// Maps type ids of the older numbering onto the current ones
		public static ConsequenceType getConsequenceClassic(int type) {
			// Ids 6 and 7 move up by two and ids 8 and above by one, so 6 becomes 8 (MISSENSE), 7
			// and 8 both become 9 (SPLICE_SITE), 21 becomes 22, and 22 becomes 23, which matches
			// nothing and yields UNKNOWN; ids below 6 pass unchanged.
			if (type >= 6) {
				if (type <= 7)
					type += 2;
				else
					type += 1;
			}

			for (ConsequenceType cons : ConsequenceType.values()) {
				if (cons.type == type) {
					return cons;
				}
			}
			return UNKNOWN;
		}
		/**
		 * Linear scan over all constants; -1 gives UNCHECKED, and any id with no constant, such as
		 * 23 or -2, gives UNKNOWN.
		 */
		public static ConsequenceType getConsequence(int type) {
			for (ConsequenceType cons : ConsequenceType.values()) {
				if (cons.type == type) {
					return cons;
				}
			}
			return UNKNOWN;
		}

		private ConsequenceType(int type,String name, double severity) {
			this.type = type;
			this.name = name;
			this.severity = severity;
		}
		public String getName() {
			return name;
		}
	};


	/**
	 * The 5'000 in the texts is the same distance as GENE_MARGIN; UNKNOWN and UNCHECKED both reach
	 * the default text.
	 */
	public static String getConsequenceDescription(ConsequenceType type) {
		switch (type) {
			case NO_CONSEQUENCE:
				return "None";
			case INTERGENIC_VARIATION:
				return "The variant is more than 5'000 bases away from the nearest gene";
			case UPSTREAM_VARIATION:
				return "The variant is up to 5'000 bases upstream from the 5 prime region";
			case DOWNSTREAM_VARIATION:
				return "The variant is up to 5'000 bases downstream from the 3 prime region";
			case UTR5_VARIATION:
				return "The variant is in the 5prime UTR untranslated region";
			case UTR3_VARIATION:
				return "The variant is in the 3prime UTR untranslated region";
			case SPLICE_SITE:
				return "The variant is 1-3 bases in an exon or 3-8 bases in an intron";
			case ESSENTIAL_SPLICE_SITE:
				return "The variant is in the first 2 or last 2 bases of an intron";
			case INTRONIC_VARIATION:
				return "The variant is between two exons";
			case NON_CODING_GENE:
				return "The variant affects a non coding gene";
			case STOP_GAINED:
				return "A stop codon has been created with this variant";
			case SYNONYMOUS:
				return "A synonymous amino acid is created";
			case REGULATORY_REGION:
				return "Regulatory region";
			case ACTIVE_MRNA:
				return "Located within a microRNA";
			case COMPLEX_INDEL:
				return "Insertion or deletion that spans an exon/intron or coding sequence/UTR border";
			case STOP_LOST:
				return "A stop codon is lost trough this variant";
			case MISSENSE:
				return "A non synonymous amino acid is created";
			case NMD_TRANSCRIPT:
				return "Located within a transcript predicted to undergo nonsense-mediated decay";
			case INFRAME_DELETION:
				return "An inframe non synonymous variant that deletes bases from the coding sequence";
			case INFRAME_INSERTION:
				return "An inframe non synonymous variant that inserts bases into in the coding sequence";
			case FRAMESHIFT:
				return "This variant introduces a frameshift";
			case EXPERIMENTAL:
				return "The variant touches an experimental gene with uncertain effects";
			default:
				return "The effect of this variant is unknown";
		}
	}

	@Deprecated
	public static String getConsequenceName(ConsequenceType type) {
		// Same result as calling getName on the constant directly.
		return type.getName();
	}

	/**
	 * Returns one entry per visible transcript slot of the gene, in slot order; a gene with no
	 * transcripts gives an empty array. The chromosome name is passed on to the codon lookup and
	 * stays empty when the gene has no source.
	 */
	public static Consequence[] getVisibleConsequences(Reference ref, Gene gene, VariantGensearch variant) {
		if (gene.getTranscripts() > 0) {
			int visible = gene.getVisibleTranscripts();
			Consequence consequences[] = new Consequence[visible];
			String chromosome = "";
			if (gene.getSource() != null)
				chromosome = gene.getSource().getChromosome().getName();
			for (int i = 0; i < consequences.length; i++) {
				// A negative mapped index still fills the slot, with NO_CONSEQUENCE, so the array
				// keeps its full visible length and holds no nulls.
				int transcriptIndex = gene.getVisibleIndex(i);
				if (transcriptIndex >= 0) {
					consequences[i] = getConsequence(ref, gene.getTranscript(transcriptIndex), chromosome, variant);
				} else {
					consequences[i] = new Consequence(ConsequenceType.NO_CONSEQUENCE, gene);
				}
			}
			return consequences;
		}
		return new Consequence[0];
	}

	/**
	 * Turns a 0-based exon index in genomic order into a 1-based number in transcription order;
	 * with 5 exons, index 0 is exon 1 on the forward strand and exon 5 on the reverse strand.
	 */
	private static int getExonNumber(int exonId, int exons, boolean forward) {
		if (forward)
			return exonId + 1;
		return exons - exonId;
	}

	/**
	 * Introns get negative numbers so setExon can tell them from exons; the intron follows exon
	 * exonId in genomic order. Forward, exonId 0 gives -1; reverse with 5 exons, exonId 0 gives
	 * -(5 - 1) = -4 and exonId 3 gives -1.
	 */
	private static int getIntronNumber(int exonId, int exons, boolean forward) {
		if (forward)
			return -1 * (exonId + 1);
		return -1 * (exons - (exonId + 1));
	}

	/**
	 * Non-protein transcripts are classified by type alone, except microRNA, which must also hit
	 * an exon. Protein transcripts are tested outside-bounds first, then per exon (UTR3, UTR5,
	 * coding), then per intron gap.
	 */
	public static Consequence getConsequence(Reference ref, Transcript transcript, String chromosome, VariantGensearch var) {
		if (transcript.getType() != Transcript.Type.Protein) {
			if (transcript.getType() == Transcript.Type.NonsenseMediatedDecay) {
				return new Consequence(ConsequenceType.NMD_TRANSCRIPT, transcript.getGene());
			} else if (transcript.getType() == Transcript.Type.MicroRNA) {
				// A microRNA variant that falls in no exon drops through to NON_CODING_GENE below.
				int position = var.getPosition();
				for (int exonId = 0; exonId < transcript.getExons(); exonId++) {
					Exon exon = transcript.getExon(exonId);
					if (exon.isPointInside(position)) {
						Consequence cons = new Consequence(ConsequenceType.ACTIVE_MRNA, transcript.getGene());
						cons.setExon(getExonNumber(exonId, transcript.getExons(), !transcript.isReverse()));
						return cons;
					}
				}
			} else if (transcript.getType() == Transcript.Type.Unchecked) {
				return new Consequence(ConsequenceType.UNCHECKED, transcript.getGene());
			}
			return new Consequence(ConsequenceType.NON_CODING_GENE, transcript.getGene());
		}
		int position = var.getPosition();
		// Before the start is upstream on the forward strand but downstream on the reverse strand.
		// With start 10000, position 6000 is 4000 away and counts as upstream (forward); position
		// 4000 is 6000 away and counts as intergenic; exactly 5000 still counts as upstream.
		if (position < transcript.getStart()) {
			int diff = transcript.getStart() - position;
			Consequence cons = null;
			if (diff > GENE_MARGIN)
				cons = new Consequence(ConsequenceType.INTERGENIC_VARIATION, transcript.getGene());
			else if (transcript.isReverse())
				cons = new Consequence(ConsequenceType.DOWNSTREAM_VARIATION, transcript.getGene());
			else
				cons = new Consequence(ConsequenceType.UPSTREAM_VARIATION, transcript.getGene());
			return cons;
		} else if (position > transcript.getStop()) {
			int diff = position - transcript.getStop();
			if (diff > GENE_MARGIN)
				return new Consequence(ConsequenceType.INTERGENIC_VARIATION, transcript.getGene());
			if (!transcript.isReverse())
				return new Consequence(ConsequenceType.DOWNSTREAM_VARIATION, transcript.getGene());
			return new Consequence(ConsequenceType.UPSTREAM_VARIATION, transcript.getGene());
		}

		// Exons are checked in index order; the intron test further down only matches when exon
		// i+1 starts after exon i ends, so the exons must be held in ascending genomic order.
		for (int exonId = 0; exonId < transcript.getExons(); exonId++) {
			Exon exon = transcript.getExon(exonId);
			if (exon.getStart() <= position && exon.getStop() >= position) {
				//check if UTR
				if (exon.getUtr3Start() <= position && exon.getUtr3Stop() >= position) {
					Consequence cons = new Consequence(ConsequenceType.UTR3_VARIATION, transcript.getGene());
					cons.setExon(getExonNumber(exonId, transcript.getExons(), !transcript.isReverse()));
					return cons;
				} else if (exon.getUtr5Start() <= position && exon.getUtr5Stop() >= position) {
					Consequence cons = new Consequence(ConsequenceType.UTR5_VARIATION, transcript.getGene());
					cons.setExon(getExonNumber(exonId, transcript.getExons(), !transcript.isReverse()));
					return cons;
				} else if (exon.getCodingStart() <= position && exon.getCodingStop() >= position) {
					// Rebuilds the three reference bases of the codon holding the position; off is
					// the position's place in that codon (0 to 2), derived from the exon's
					// cdsStart plus the distance into its coding range.
					String triBase = "";
					int off = 0;
					if (transcript.isReverse()) {
						// On the reverse strand the coding coordinate grows toward lower genomic
						// positions, so the distance is measured from codingStop. With codingStop
						// 1000, cdsStart 4 and position 998: cdsPosition = 2 + 4 = 6, off = 0, and
						// referencePosition = 996 is the lowest base of the codon 996..998.
						int cdsPosition = exon.getCodingStop() - position;
						cdsPosition = exon.getCdsStart() + cdsPosition;
						off = cdsPosition % 3;
						int referencePosition = position - (2 - off);
						// The whole codon lies inside this exon's coding range, so one three-base
						// read suffices.
						if (exon.getCodingStart() <= referencePosition && referencePosition + 3 <= exon.getCodingStop()) {
							triBase = ref.getRandomSequence(referencePosition, referencePosition + 3);
						} else {
							// The codon runs past this exon's coding end: the bases up to
							// codingStop come from here and the rest from the start of the next
							// exon's coding range. With codingStop 1000 and referencePosition 999,
							// firstPart = 2, so bases 999 and 1000 plus one base of the next exon
							// are read. On the last exon all three bases are read here.
							if (referencePosition + 3 > exon.getCodingStop()) {
								int firstPart = Math.min(3, exon.getCodingStop() - referencePosition + 1);
								if (exonId + 1 >= transcript.getExons())
									firstPart = 3;
								triBase = ref.getRandomSequence(referencePosition, referencePosition + firstPart);
								if (firstPart < 3) {
									Exon nextExon = transcript.getExon(exonId + 1);
									triBase += ref.getRandomSequence(nextExon.getCodingStart(), nextExon.getCodingStart() + (3 - firstPart));
								}
							} else if (exonId > 0) {
								Exon lastExon = transcript.getExon(exonId - 1);
								int firstPart = exon.getCodingStart() - referencePosition;
								if (exonId + 1 >= transcript.getExons())
									firstPart = 3;
								referencePosition = lastExon.getCodingStop() - firstPart + 1;
								triBase = ref.getRandomSequence(referencePosition, referencePosition + firstPart);
								if (firstPart < 3) {
									triBase += ref.getRandomSequence(exon.getCodingStart(), exon.getCodingStart() + (3 - firstPart));
								}
							} else {
								triBase = ref.getRandomSequence(referencePosition, referencePosition + 3);
							}
						}
						// Reverse-complemented so triBase reads in transcription order, matching
						// the orientation the codon lookup receives on the forward strand.
						triBase = Utils.reverseComplement(triBase);
					} else {
						// With codingStart 200 and cdsStart 7, position 205 gives cdsPosition 12
						// and off 0, so the codon is 205..207; position 206 gives off 1 and
						// referencePosition 205.
						int cdsPosition = position - exon.getCodingStart();
						cdsPosition += exon.getCdsStart();
						off = cdsPosition % 3;

						int referencePosition = (position - (off));
						if (exon.getCodingStart() <= referencePosition && referencePosition + 3 <= exon.getCodingStop()) {
							triBase = ref.getRandomSequence(referencePosition, referencePosition + 3);
						} else {
							if (referencePosition + 3 > exon.getCodingStop()) {
								int firstPart = Math.min(3, exon.getCodingStop() - referencePosition + 1);
								if (exonId + 1 >= transcript.getExons())
									firstPart = 3;
								triBase = ref.getRandomSequence(referencePosition, referencePosition + firstPart);
								if (firstPart < 3) {
									Exon nextExon = transcript.getExon(exonId + 1);
									triBase += ref.getRandomSequence(nextExon.getCodingStart(), nextExon.getCodingStart() + (3 - firstPart));
								}
							} else if (exonId > 0) {
								Exon lastExon = transcript.getExon(exonId - 1);
								int firstPart = exon.getCodingStart() - referencePosition;
								if (exonId + 1 >= transcript.getExons())
									firstPart = 3;
								referencePosition = lastExon.getCodingStop() - firstPart + 1;
								triBase = ref.getRandomSequence(referencePosition, referencePosition + firstPart);
								if (firstPart < 3) {
									triBase += ref.getRandomSequence(exon.getCodingStart(), exon.getCodingStart() + (3 - firstPart));
								}
							} else {
								triBase = ref.getRandomSequence(referencePosition, referencePosition + 3);
							}
						}
					}
					//Get triplets

					int before = ProteinTools.getCodonId(triBase, chromosome);

					// A length change, or an alternate allele starting with '-', counts as an
					// indel and is classified by length alone. The codon id before the change has
					// already been taken from the reference codon.
					if (var.getReality().length() != var.getReference().length() || (var.getReality().length() > 0 && var.getReality().charAt(0) == '-')) {
						//InDel detected
						if (position == exon.getStop()) {
							// An indel on the exon's last base counts as an essential splice site;
							// the exon number here is exonId + 1 in genomic order, without the
							// strand conversion used in the other branches.
							Consequence cons = new Consequence(ConsequenceType.ESSENTIAL_SPLICE_SITE, transcript.getGene());
							cons.setExon(exonId + 1);
							return cons;
						}
						// Ref "A" and alt "AGGG" differ by 3, giving an inframe insertion; ref
						// "ATG" and alt "A" differ by 2, giving a frameshift. Alt "-" against ref
						// "A" has equal lengths, a difference of 0, and so counts as inframe, with
						// isDeletion choosing the type.
						int length = Math.abs(var.getReality().length() - var.getReference().length());
						Consequence cons;
						if (length % 3 == 0) {
							if (var.isDeletion())
								cons = new Consequence(ConsequenceType.INFRAME_DELETION, transcript.getGene());
							else
								cons = new Consequence(ConsequenceType.INFRAME_INSERTION, transcript.getGene());
						} else {
							cons = new Consequence(ConsequenceType.FRAMESHIFT, transcript.getGene());
						}
						cons.setExon(getExonNumber(exonId, transcript.getExons(), !transcript.isReverse()));
						cons.setBaseTriple(triBase);
						// No altered codon is built for indels, so only the reference codon is
						// recorded.
						cons.setVariantTriple(null);
						return cons;
					}
					// Equal lengths with an empty alternate means both alleles are empty; the
					// result is UNKNOWN with only the exon number set.
					if (var.getReality().length() == 0) {
						Consequence cons = new Consequence(ConsequenceType.UNKNOWN, transcript.getGene());
						cons.setExon(getExonNumber(exonId, transcript.getExons(), !transcript.isReverse()));
						return cons;
					}
					char reality = var.getReality().charAt(0);

					// A first alternate base outside A, C, T and G, such as an ambiguity code, is
					// reported as missense without building the altered codon.
					if (reality != 'A' && reality != 'C' && reality != 'T' && reality != 'G') {
						Consequence cons = new Consequence(ConsequenceType.MISSENSE, transcript.getGene());
						cons.setBaseTriple(triBase);
						cons.setVariantTriple(null);
						cons.setExon(getExonNumber(exonId, transcript.getExons(), !transcript.isReverse()));
						return cons;
					}
					// This codon value gets only an exon number, with no codon strings recorded.
					if (triBase.equals("---")) {
						Consequence cons = new Consequence(ConsequenceType.UNKNOWN, transcript.getGene());
						cons.setExon(getExonNumber(exonId, transcript.getExons(), !transcript.isReverse()));
						return cons;
					}
					// The alternate bases are written over a copy of the codon, starting at off;
					// an allele that would run past the codon gives COMPLEX_INDEL instead.
					char array[] = triBase.toCharArray();
					if (transcript.isReverse()) {
						// Alternate bases are in genomic order, but the codon is reversed, so base
						// i lands at index off - i, complemented. With off 1 and two bases,
						// indices 1 and 0 are written; with off 0 and two bases, index -1 would be
						// needed, so the result is COMPLEX_INDEL.
						if (off - var.getReality().length() < -1) {
							Consequence cons = new Consequence(ConsequenceType.COMPLEX_INDEL, transcript.getGene());
							cons.setBaseTriple(triBase);
							cons.setExon(getExonNumber(exonId, transcript.getExons(), !transcript.isReverse()));
							return cons;
						}

						for (int i = 0; i < var.getReality().length(); i++) {
							array[off - i] = Utils.complement(var.getReality().charAt(i));
						}
					} else {
						// With off 2, a two-base allele would need index 3 of a three-base codon,
						// so the result is COMPLEX_INDEL.
						if (off + var.getReality().length() > array.length) {
							Consequence cons = new Consequence(ConsequenceType.COMPLEX_INDEL, transcript.getGene());
							cons.setBaseTriple(triBase);
							cons.setExon(getExonNumber(exonId, transcript.getExons(), !transcript.isReverse()));
							return cons;
						}

						for (int i = 0; i < var.getReality().length(); i++) {
							array[off + i] = var.getReality().charAt(i);
						}
					}
					String triBaseVar = new String(array);
					int after = ProteinTools.getCodonId(triBaseVar, chromosome);
					// Same codon id means no amino-acid change, except within three bases of
					// either exon edge, which is reported as a splice site. For exon 100..200,
					// position 102 gives SPLICE_SITE and 103..197 give SYNONYMOUS.
					if (before == after) {
						Consequence cons;
						if ((position - exon.getStart()) >= 3 && (exon.getStop() - position) >= 3) {
							cons = new Consequence(ConsequenceType.SYNONYMOUS, transcript.getGene());
						} else {
							cons = new Consequence(ConsequenceType.SPLICE_SITE, transcript.getGene());
						}
						cons.setBaseTriple(triBase);
						cons.setVariantTriple(triBaseVar);
						cons.setExon(getExonNumber(exonId, transcript.getExons(), !transcript.isReverse()));
						return cons;
					}
					Consequence cons;
					// Stop gained is tested before stop lost; when both codons are stops they are
					// equal and were already handled as synonymous or splice site above.
					if (after == ProteinTools.STOP_CODON)
						cons = new Consequence(ConsequenceType.STOP_GAINED, transcript.getGene());
					else if (before == ProteinTools.STOP_CODON)
						cons = new Consequence(ConsequenceType.STOP_LOST, transcript.getGene());
					else
						cons = new Consequence(ConsequenceType.MISSENSE, transcript.getGene());
					cons.setExon(getExonNumber(exonId, transcript.getExons(), !transcript.isReverse()));
					cons.setBaseTriple(triBase);
					cons.setVariantTriple(triBaseVar);
					return cons;
				}
			}
			// Classifies by distance to the flanking exon edges. With an exon ending at 1000 and
			// the next starting at 2000, positions 1001..1002 are essential splice sites,
			// 1003..1008 are splice sites, and 1009..1991 are intronic; the other end mirrors
			// this.
			if (exonId + 1 < transcript.getExons()) {
				Exon next = transcript.getExon(exonId + 1);
				if (position > exon.getStop() && position < next.getStart()) {
					if (Math.abs(next.getStart() - position) > 2 && Math.abs(position - exon.getStop()) > 2) {
						if (Math.abs(next.getStart() - position) > 8 && Math.abs(position - exon.getStop()) > 8) {
							Consequence cons = new Consequence(ConsequenceType.INTRONIC_VARIATION, transcript.getGene());
							cons.setExon(getIntronNumber(exonId, transcript.getExons(), !transcript.isReverse()));
							return cons;
						} else {
							Consequence cons = new Consequence(ConsequenceType.SPLICE_SITE, transcript.getGene());
							if (position < exon.getStart()) {
								cons.setExon(getIntronNumber(exonId, transcript.getExons(), !transcript.isReverse()));
							} else {
								cons.setExon(getIntronNumber(exonId, transcript.getExons(), !transcript.isReverse()));
							}
							return cons;
						}
					} else {
						Consequence cons = new Consequence(ConsequenceType.ESSENTIAL_SPLICE_SITE, transcript.getGene());
						if (position < exon.getStart()) {
							cons.setExon(getIntronNumber(exonId, transcript.getExons(), !transcript.isReverse()));
						} else {
							cons.setExon(getIntronNumber(exonId, transcript.getExons(), !transcript.isReverse()));
						}
						return cons;
					}
				}
			}
		}
		// Reached when the position is inside the transcript bounds but in no exon range and in no
		// gap between consecutive exons.
		return new Consequence(ConsequenceType.INTRONIC_VARIATION, transcript.getGene());
	}

	// Consequences on region-of-interest transcripts win over all others; among equals the lowest type id wins
	public static Consequence worstConsequence(List<Consequence> consequences, boolean preferRoI) {
		ConsequenceType min = ConsequenceType.NO_CONSEQUENCE;
		Consequence consequence = new Consequence(ConsequenceType.UNCHECKED, null);
		for (Consequence cons : consequences) {
			// Once an RoI entry is held, non-RoI entries are skipped; the first RoI entry replaces
			// a held non-RoI entry whatever its type.
			if (consequence.isOnRoITranscript() && !cons.isOnRoITranscript()) {
				continue;
			}

			if (min.type > cons.getType().type || (!consequence.isOnRoITranscript() && cons.isOnRoITranscript())) {
				min = cons.getType();
				consequence = cons;
			}
		}
		return consequence;
	}

	/**
	 * Reads the gene list attached to the variant; genes whose details fail to load add nothing.
	 * When the regions of interest name default transcripts for a gene, only those are evaluated
	 * and flagged; otherwise every transcript is, with known-status protein transcripts fully
	 * classified and other types given fixed consequences.
	 */
	public static Consequence getWorstConsequenceUsingRoI(Genes genes, Reference ref, RegionsOfInterest roi, VariantGensearch var) {
		ArrayList<Consequence> consequences = new ArrayList<Consequence>();
		for (int i = 0; i < var.getGenesCount(); i++) {
			Gene gene = var.getGene(i);
			if (genes.loadGeneDetails(gene)
			) {
				boolean checkedRoI = false;
				if (roi != null) {
					for (Transcript transcript : roi.getDefaultTranscript(gene)) {
						checkedRoI = true;
						Consequence cons = getConsequence(ref, transcript, gene.getChromosome().getName(), var);
						cons.setOnRoiTranscript(true);
						consequences.add(cons);
					}
				}
				if (!checkedRoI) {
					for (int transId = 0; transId < gene.getTranscripts(); transId++) {
						Transcript transcript = gene.getTranscript(transId);
						if (transcript.getType() == Transcript.Type.Protein) {
							if (transcript.getStatus() == Transcript.Status.Known)
								consequences.add(getConsequence(ref, transcript, gene.getChromosome().getName(), var));
							else
								consequences.add(new Consequence(ConsequenceType.EXPERIMENTAL, gene));
						} else if (transcript.getType() == Transcript.Type.Unchecked) {
							consequences.add(new Consequence(ConsequenceType.UNCHECKED, gene));
						} else {
							consequences.add(new Consequence(ConsequenceType.NON_CODING_GENE, gene));
						}
					}
				}
			}
		}
		// Checked after the loop: with no genes nothing was collected, and INTERGENIC is returned
		// instead of the empty-list placeholder.
		if (var.getGenesCount() == 0) {
			return new Consequence(ConsequenceType.INTERGENIC_VARIATION, null);
		}

		return worstConsequence(consequences, true);
	}

	/**
	 * Unlike the gene-based variant, this one has no Unchecked branch, so every non-protein
	 * transcript yields NON_CODING_GENE and no entry is flagged as RoI.
	 */
	public static Consequence getWorstConsequence(List<Transcript> transcripts, Reference ref, VariantGensearch var) {
		ArrayList<Consequence> consequences = new ArrayList<>();
		for (Transcript transcript : transcripts) {
			Gene gene = transcript.getGene();
			if (transcript.getType() == Transcript.Type.Protein) {
				if (transcript.getStatus() == Transcript.Status.Known)
					consequences.add(getConsequence(ref, transcript, gene.getChromosome().getName(), var));
				else
					consequences.add(new Consequence(ConsequenceType.EXPERIMENTAL, gene));
			} else {
				consequences.add(new Consequence(ConsequenceType.NON_CODING_GENE, gene));
			}
		}
		return worstConsequence(consequences, true);
	}

	public static Consequence getWorstConsequence(Genes genes, Reference ref, VariantGensearch var) {
		// Same as the RoI variant with no regions of interest, so every transcript of every loaded
		// gene is considered.
		return getWorstConsequenceUsingRoI(genes, ref, null, var);
	}

	/**
	 * Only the gene's visible transcripts are considered, each classified by
	 * getVisibleConsequences.
	 */
	public static Consequence getWorstConsequence(Gene gene, Reference ref, VariantGensearch var) {
		ArrayList<Consequence> consequences = new ArrayList<Consequence>();
		for (Consequence cons : getVisibleConsequences(ref, gene, var)) {
			consequences.add(cons);
		}
		return worstConsequence(consequences, true);
	}

	/**
	 * Only visible transcripts count. INTERGENIC is added only when the variant has no genes and
	 * the gene source is not empty; otherwise an empty list yields worstConsequence's UNCHECKED
	 * placeholder.
	 */
	public static Consequence getWorstVisibleConsequence(Genes genes, Reference ref, VariantGensearch var) {
		ArrayList<Consequence> consequences = new ArrayList<Consequence>();
		for (int i = 0; i < var.getGenesCount(); i++) {
			Gene gene = var.getGene(i);
			if (genes.loadGeneDetails(gene)) {
				for (Consequence cons : getVisibleConsequences(ref, gene, var)) {
					consequences.add(cons);
				}
			}
		}
		if (consequences.size() == 0 && var.getGenesCount() == 0 && genes.getAll().size() > 0) {
			consequences.add(new Consequence(ConsequenceType.INTERGENIC_VARIATION, null));
		}
		return worstConsequence(consequences, true);
	}

	/**
	 * Maps the small base index codes 0..6 to symbols; any other value gives a space. getBaseType
	 * maps in the other direction.
	 */
	public static char getBaseChar(int type) {
		char base = ' ';
		if (type == 0) {
			base = 'A';
		} else if (type == 1) {
			base = 'C';
		} else if (type == 2) {
			base = 'T';
		} else if (type == 3) {
			base = 'G';
		} else if (type == 4) {
			base = '-';
		} else if (type == 5) {
			base = 'N';
		} else if (type == 6) {
			base = '?';
		}
		return base;
	}

	/**
	 * Also maps 'I' to 6; any other symbol, including lowercase letters, maps to 0, the same as
	 * 'A'.
	 */
	public static int getBaseType(char symbol) {
		int type = 0;
		if (symbol == 'A') {
			type = 0;
		} else if (symbol == 'C') {
			type = 1;
		} else if (symbol == 'T') {
			type = 2;
		} else if (symbol == 'G') {
			type = 3;
		} else if (symbol == '-') {
			type = 4;
		} else if (symbol == '?' || symbol == 'I') {
			type = 6;
		} else if (symbol == 'N') {
			type = 5;
		}
		return type;
	}

	/**
	 * Ids are bitmasks with A=1, C=2, T=4 and G=8; two-base codes are the OR of their bits, e.g. R
	 * = 1 | 8 = 9. Any other id, including 0, 15 and three-base sums, gives 'N'.
	 */
	public static char getBaseById(int id) {
		switch (id) {
			case 1:
				return 'A';
			case 2:
				return 'C';
			case 4:
				return 'T';
			case 8:
				return 'G';
			case 3:
				return 'M'; //A,C
			case 5:
				return 'W'; //A,T
			case 6:
				return 'Y'; //C,T
			case 9:
				return 'R'; //AG
			case 12:
				return 'K'; //G,T
			case 10:
				return 'S'; //C,G
		}
		return 'N';
	}

	/**
	 * Lowercase is accepted only for A, C, T and G; '?' and 'N' set all four bits (15); any
	 * unlisted character, including '-', gives 0.
	 */
	public static int getBaseId(char base) {
		int id = 0;
		switch (base) {
			case 'A':
			case 'a':
				id = 1;
				break;
			case 'C':
			case 'c':
				id = 2;
				break;
			case 'T':
			case 't':
				id = 4;
				break;
			case 'G':
			case 'g':
				id = 8;
				break;
			case 'M':
				id = 3;
				break; //A,C
			case 'W':
				id = 5;
				break; //A,T
			case 'Y':
				id = 6;
				break; //C,T
			case 'R':
				id = 9;
				break; //AG
			case 'K':
				id = 12;
				break; //G,T
			case 'S':
				id = 10;
				break; //C,G
			case '?':
			case 'N':
				id = 15;
				break;
		}
		return id;
	}

	public static boolean isEqual(char char1, char char2) {
		// Two bases match when their masks share a bit: 'R' and 'A' give 9 & 1 = 1, a match; 'R'
		// and 'C' give 9 & 2 = 0, no match. A character with id 0, such as '-', matches nothing,
		// not even itself.
		return (getBaseId(char1) & getBaseId(char2)) > 0;
	}

	public static boolean isStartEqual(String first,String second) {
		// Compares only the first characters; an empty string or a leading '-' counts as no base,
		// so two such strings match and one alone does not.
		boolean firstEmpty = first.isEmpty() || first.charAt(0)=='-';
		boolean secondEmpty = second.isEmpty() || second.charAt(0)=='-';
		if (!firstEmpty && !secondEmpty)
			return isEqual(first.charAt(0),second.charAt(0));
		return firstEmpty && secondEmpty;
	}
	public static boolean isEqual(String first,String second) {
		// Exact equality short-cuts first; otherwise strings of equal length are compared position
		// by position with ambiguity codes, so "AN" matches "AC".
		if (first.equals(second))
			return true;
		if (first.length() != second.length())
			return false;
		for (int i=0;i<first.length() && i<second.length();i++) {
			char ch1=first.charAt(i);
			char ch2=second.charAt(i);
			if (!isEqual(ch1,ch2))
				return false;
		}
		return true;
	}

	public static boolean isEqual(byte[] first,byte[] second) {
		if (Arrays.equals(first,second))
			return true;
		if (first.length != second.length)
			return false;
		for (int i=0;i<first.length && i<second.length;i++) {
			byte ch1=first[i];
			byte ch2=second[i];
			// Each byte is read as a character code and matched with the same ambiguity rules as
			// the string version.
			if (!isEqual((char)ch1,(char)ch2))
				return false;
		}
		return true;
	}

	/**
	 * Collects the genes within GENE_MARGIN of the position, sorts that list in place and stores
	 * it on the variant. When the region lookup returns null, the variant's genes are left
	 * unchanged.
	 */
	public static void setAffectedGenesForVariant(VariantGensearch variant, Genes geneSource, RegionsOfInterest roi) {
		int position = variant.getPosition();

		List<Gene> genes = geneSource.getRegion(position - GENE_MARGIN, position + GENE_MARGIN);
		Set<Gene> roiGenes = new HashSet<Gene>();
		if (genes != null && roi != null) {
			for (Gene gene : genes) {
				if (roi.getDefaultTranscript(gene).size() > 0) {
					roiGenes.add(gene);
				}
			}
		}

		if (genes != null) {
			// Sort priority: genes with RoI default transcripts first, then genes containing the
			// position, then protein-coding genes, then ascending start. This order decides which
			// gene var.getGene(0) returns.
			Collections.sort(genes, new Comparator<Gene>() {
				@Override
				public int compare(Gene gene1, Gene gene2) {
						boolean roi1 = roiGenes.contains(gene1);
						boolean roi2 = roiGenes.contains(gene2);
						if (roi1 && !roi2) {
							return -1;
						} else if (roi2 && !roi1) {
							return 1;
						}

						boolean contains1 = gene1.contains(variant.getPosition());
						boolean contains2 = gene2.contains(variant.getPosition());
						if (contains1 && !contains2) {
							return -1;
						} else if (contains2 && !contains1) {
							return 1;
						}
						if (gene1.isProteinCoding() && !gene2.isProteinCoding()) {
							return -1;
						} else if (!gene1.isProteinCoding() && gene2.isProteinCoding()) {
							return 1;
						}

					// Ties fall back to start order, so a gene starting at 1200 sorts before one
					// starting at 1500.
					return gene1.getStart() - gene2.getStart();
				}
			});

			variant.setGenes(genes.toArray(new Gene[0]));
		}
	}

	/**
	 * Must run before the consequence methods, which iterate the gene list this sets.
	 */
	public static void loadVariantDetails(List<VariantGensearch> variants, Genes geneSource, RegionsOfInterest roi) {
		for (VariantGensearch var : variants) {
			setAffectedGenesForVariant(var, geneSource, roi);
		}
	}

	/**
	 * Variants that already have a worst consequence keep it; the rest are computed from visible
	 * transcripts without regions of interest.
	 */
	public static void loadVariantConsquences(List<VariantGensearch> variants, Genes geneSource, Reference ref) {
		for (VariantGensearch var : variants) {
			if (var.getWorstConsequence() == null) {
				Consequence cons = getWorstVisibleConsequence(geneSource, ref, var);
				var.setWorstConsequence(cons);
			}
		}
	}

	/**
	 * Collects every stored match for each patient pair and alignment, then the generic match;
	 * calls that return null add nothing. The matching receives a clone of the variant.
	 */
	public static List<VariantStored> getLocalVariantsFor(KnownVariants knownVariants,VariantGensearch variant) {
		VariantGensearch temp = variant.clone();
		List<VariantStored> list = new ArrayList<VariantStored>();
		for (Pair<String,String> patientId : knownVariants.getPatients())
		{
			for (String alignmentId : knownVariants.getAlignments(patientId.a,patientId.b))
			{
				VariantStored stored = knownVariants.getMatchingVariant(patientId.a, patientId.b,alignmentId,temp);
				if (stored != null) {
					list.add(stored);
				}
			}
		}
		VariantStored stored = knownVariants.getMatchingGenericVariant(temp);
		if (stored != null) {
			list.add(stored);
		}

		return list;
	}

	public static MarkedType getWorstMarkedType(VariantGensearch variant, KnownVariants knownVariants) {
		List<VariantStored> localVariants = getLocalVariantsFor(knownVariants,variant);
		return getWorstType(localVariants);
	}

	/**
	 * A lower ordinal counts as worse; since the search starts at NotMarked, only types ordered
	 * before NotMarked replace it, and an empty list returns NotMarked.
	 */
	public static MarkedType getWorstType(List<VariantStored> localVariants) {
		MarkedType type = MarkedType.NotMarked;
		for (VariantStored stored : localVariants) {
			if (stored.getType().ordinal() < type.ordinal()) {
				type = stored.getType();
			}
		}
		return type;
	}
	/**
	 * Locally known variants read as the worst marked type's name, the summed match count in
	 * brackets and, when known status is 1 with a non-empty ID, "/" and that ID, e.g. "...
	 * (5)/rs42". Otherwise status 1 gives the ID, 2 gives "No" and anything else gives "?".
	 */
	public static String getIsVariantKnownString(VariantGensearch variant,KnownVariants knownVariants) {
		String known ="";
		if (variant.isLocalyKnown()) {
			List<VariantStored> localVariants = getLocalVariantsFor(knownVariants,variant);
			MarkedType type = getWorstType(localVariants);
			int count = 0;
			for (VariantStored stored : localVariants) {
				count += stored.getCount();
			}
			known += type.name;
			known += " (" + count + ")";
			if (variant.getKnownStatus() == 1 && variant.getID() != null && !variant.getID().isEmpty()) {
				known += "/" + variant.getID();
			}
		} else {
			switch (variant.getKnownStatus()) {
				case 1:
					known = variant.getID();
					break;
				case 2:
					known = "No";
					break;
				default:
					known = "?";
					break;
			}
		}
		return known;
	}

	public static double getWolfScore(VariantGensearch variant, PhenotypeID phenotypes[]) {
		if (variant.getPosition() == 748973) {
			System.out.println("DEBUG");
		}
		// The score is a product of factors. The phenotype factor is the number of gene and
		// phenotype matches over the phenotype count, with a floor of 0.2 and no upper cap, so
		// several matching genes can push it above 1. Severity applies only when a worst
		// consequence is cached.
		double score = 1.0;
		if (phenotypes.length > 0) {
			double phenotypeCount = 0;
			for (Gene gene : variant.getGenes()) {
				for (PhenotypeID phenotype : phenotypes) {
					if (gene.isAffected(phenotype)) {
						phenotypeCount++;
					}
				}
			}
			score *= Math.max(0.2, phenotypeCount / phenotypes.length);
		}
		if (variant.getWorstConsequence() != null)
			score *= variant.getWorstConsequence().getType().severity;
		// Coverage factor 40/coverage clamped to 0.1..1: coverage 20 gives 1.0, 80 gives 0.5 and
		// 800 gives 0.1; coverage 0 divides to infinity and clamps to 1.0.
		score *= Math.max(0.1, Math.min(1.0, 40.0 / variant.getCoverage()));
		// Balance factor (2 + ln(0.15 + b)) / 2 clamped to 0.1..1: b = 0.85 gives 1.0, b = 0.5
		// gives about 0.78 and b = 0 gives 0.1.
		score *= Math.min(1.0, Math.max(0.1, (2 + Math.log(0.15 + variant.getBalance())) / 2));
		score *= Math.min(1.0, Math.max(0.1, (2 + Math.log(0.15 + variant.getPositionBalance())) / 2));
		return score;
	}

	/**
	 * Valid means "rs" followed by text that parses as a non-negative int: "rs42" and "rs+5" pass,
	 * while "rs", "rs-1", "rs12a" and numbers beyond int range fail. A null argument throws inside
	 * the try and is caught, giving false.
	 */
	public static boolean isRSValid(String rs) {
		try {
			if (!rs.startsWith("rs")) {
				return false;
			}
			if (Integer.parseInt(rs.substring(2)) >= 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

	}
}
