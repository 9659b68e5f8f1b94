/*
 * Batch pass that recomputes gene links and the worst consequence for every stored known variant,
 * then saves the store once. run walks patients, then alignments, then variants. For each variant
 * it re-derives reference and reality from the genomic HGVS, resolves gene names on the variant's
 * chromosome, and computes the consequence from matching protein transcripts, with a region-based
 * fallback. When none of a variant's named genes is found on its chromosome, the first name is
 * looked up genome-wide and the update is retried on that chromosome. In that case the code only
 * logs which alignment would receive the variant. Gene data is always human HG19.
 */
package genetics.apps.framework.gui.tools.variants.known.correction;

import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.ReferenceFactory;
import genetics.lib.data.variants.AlignmentStored;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.tools.Pair;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeCorrector implements Runnable {
	
	private final KnownVariants variants;
	private final ReferenceManagerXML references;

	/**
	 * Keyed by chromosome name and kept for the whole run, so each chromosome's reference is
	 * created only once.
	 */
	private final Map<String, Reference> referenceCache = new HashMap<>();

	public TypeCorrector(KnownVariants variants, ReferenceManagerXML references) {
		this.variants = variants;
		this.references = references;
	}

	/**
	 * Returns the first of the patient's alignments whose chromosome name matches, or null if none
	 * does.
	 */
	private AlignmentStored getAlignment(Pair<String, String> patientIndex, List<String> alignmentIDs, Chromosome chromosome) {
		for (String alignmentID: alignmentIDs) {
			AlignmentStored alignment = variants.getAlignment(patientIndex.a, patientIndex.b, alignmentID);
			if (alignment.getChromosome().equals(chromosome.getName())){
				return alignment;
			}
		}
		return null;
	}
	
	@Override
	public void run() {
		// Gene details are loaded once, before the loop, and every variant is annotated against
		// HG19.
		GenesGenome genes = GenesGenome.getSpeciesGenes(Species.getSpecies("Human"), Human.Version.HG19.id);
		genes.loadDetails();
		
		for (Pair<String, String> patientIndex: variants.getPatients()) {
			List<String> alignmentIDs = variants.getAlignments(patientIndex.a, patientIndex.b);
			for (String alignmentID: alignmentIDs) {
				variants.getVariants(patientIndex.a, patientIndex.b, alignmentID);
				AlignmentStored alignment = variants.getAlignment(patientIndex.a, patientIndex.b, alignmentID);
				for (VariantStored stored: variants.getVariants(patientIndex.a, patientIndex.b, alignmentID)) {
					stored.setReference(HGVSDNA.getReference(stored.getGenomicHGVS()));
					stored.setReality(HGVSDNA.getReality(stored.getGenomicHGVS()));
					// Kept only for the before/after log line below.
					Consequence oldCons = stored.getWorstConsequence();
					Chromosome chromosome = stored.getChromosome();
					try {
						updateType(genes, stored, chromosome);
						// A gene name that resolves to no gene on this chromosome suggests the
						// variant belongs on another chromosome, so a retry is tried there.
						if (!stored.getGene().isEmpty() && stored.getGenes().size()==0) {
							Chromosome newChrom = getLikelyChromosome(genes, stored.getGene());
							if (newChrom!=null) {
								updateType(genes, stored, newChrom);
								if (!stored.getGene().isEmpty() && stored.getGenes().size()==0) {
									System.err.println("Could not recover variant "+stored.getGenomicHGVS()+" from "+alignment.getChromosome()+"/"+alignment.getAlignmentId());
								} else {
									// Only logs the alignment on the new chromosome. The variant
									// stays in its current alignment.
									AlignmentStored alignmentNew = getAlignment(patientIndex, alignmentIDs, newChrom);
									if (alignmentNew == null) {
										System.out.println("Can't move "+stored.getGenomicHGVS()+" from "+alignment.getChromosome()+"/"+alignment.getAlignmentId()+" to "+newChrom.getName());
									} else {
										System.out.println("Move "+stored.getGenomicHGVS()+" from "+alignment.getChromosome()+"/"+alignment.getAlignmentId()+" to "+alignmentNew.getChromosome()+"/"+alignmentNew.getAlignmentId());
									}
								}
							} else {
								System.err.println("Could not find chr for "+stored.getGenomicHGVS());
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (stored.getWorstConsequence().getType() == VariantTools.ConsequenceType.NON_CODING_GENE) {
						System.out.println(stored.getGenomicHGVS()+" "+oldCons+" -> "+stored.getWorstConsequence().getType()+" "+stored.getGene());
					}
				}
			}
		}
		// All changes are saved together in a single call after every patient is processed.
		variants.save();
		System.out.println("Done");
	}
	
	private void updateType(GenesGenome genes, VariantStored stored, Chromosome chromosome) throws FileNotFoundException {
		// The reference descriptor is looked up every time, but the Reference itself is built only
		// on a cache miss.
		FrameWorkReference ref = references.getReference(chromosome, "");
		Genes genesChromosome = genes.getGenes(chromosome);
		if (!referenceCache.containsKey(chromosome.getName())) {
			Reference reference = ReferenceFactory.createReference(ref.getAbsoluteFile(), chromosome.getName(), "", ref.getOffset());
			referenceCache.put(chromosome.getName(), reference);
		}
		Reference reference = referenceCache.get(chromosome.getName());
		// Genes are overwritten even with an empty array, so names that no longer resolve clear
		// the variant's previous genes.
		stored.setGenes(getAppropriateGene(genesChromosome, stored.getGene()).toArray(new Gene[0]));
		if (stored.getGenes().size()!=0) {
			List<Transcript> transcript = getBestTranscripts(genesChromosome, stored.getGene(), stored.getTranscript(), stored.getPosition());
			Consequence cons = VariantTools.getWorstConsequence(transcript, reference, stored);
			// If no protein transcript matched, or the result is intergenic, the consequence is
			// recomputed from all genes on the chromosome.
			if (transcript.size()==0 || cons.getType() == VariantTools.ConsequenceType.INTERGENIC_VARIATION) {
				System.out.println("Fallback to generic "+stored.getGene()+" "+stored.getTranscript());
				cons = VariantTools.getWorstConsequenceUsingRoI(genesChromosome, reference, null, stored);
			}
			stored.setWorstConsequence(cons);
		}
	}

	private List<Transcript> getBestTranscripts(Genes genesChromosome, String genes, String transcriptName, int position) {
		List<Transcript> transcripts = new ArrayList<>();
		// Names are split on single spaces, and unknown names are skipped. The match is a suffix
		// test, so an empty transcript name matches every protein transcript of the gene.
		for (String gene: genes.split(" ")) {
			Gene temp = genesChromosome.getGeneByName(gene);
			if (temp == null) {
				continue;
			}
			for (Transcript transcript: temp.getTranscriptsRaw()) {
				if (transcript.getName().endsWith(transcriptName) && transcript.getType() == Transcript.Type.Protein) {
					transcripts.add(transcript);
				}
			}
		}
		return transcripts;
	}

	/** Chromosome of the first gene of the space separated list */
	private Chromosome getLikelyChromosome(GenesGenome genes, String geneList) {
		// The loop returns on its first token. If the first gene is unknown the result is null,
		// even when a later gene would be found.
		for (String gene: geneList.split(" ")) {
			Gene temp = genes.getGeneByName(Chromosome.FAKE_CHROMOSOME, gene);
			return temp == null ? null : temp.getChromosome();
		}
		return null;
	}

	private List<Gene> getAppropriateGene(Genes genesChromosome, String genes) {
		List<Gene> genesList = new ArrayList<>();
		// Genes come back in input order. A repeated name adds the same gene twice.
		for (String gene: genes.split(" ")) {
			Gene temp = genesChromosome.getGeneByName(gene);
			if (temp != null) {
				genesList.add(temp);
			}
		}
		return genesList;
	}
}
