/*
 * Gene model: a named Region with an ID, chromosome and source that owns an ordered list of
 * transcripts and collects phenotypes from three lists, interactions with other genes, ontology
 * terms and pathways. Transcript visibility drives getVisibleIndex and getVisibleTranscripts,
 * while transcript types drive isProteinCoding and isRNACoding. isAffected matches a phenotype ID
 * against the HPO list, the ancestors of those terms, and then the OMIM and ORPHA lists.
 */
package genetics.lib.data.genes;

import genetics.lib.data.roi.Region;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.ontology.GeneOntologyElement;
import genetics.lib.resources.pathways.Pathway;
import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.phenotypes.id.PhenotypeID;
import genetics.lib.resources.phenotypes.id.PhenotypeIDHPO;
import genetics.lib.resources.phenotypes.id.PhenotypeIDName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Gene extends Region {

	private final String ensemblID;
	private String uniProtSwissProtID;
	/**
	 * -1 marks an unknown OMIM or Entrez ID.
	 */
	private int omimId = -1;
	private int entrezId = -1;
	private boolean reverse = false;
	private boolean complete = false;
	/**
	 * Index of the chosen transcript, 0 by default, stored exactly as given.
	 */
	private int selected = 0;
	private final Genes source;
	private final Chromosome chromosome;
	/**
	 * Phenotype lists start as immutable empty lists, and each setter replaces its list with the
	 * caller's list object.
	 */
	private List<Phenotype> phenotypesHPO = Collections.emptyList();
	private List<Phenotype> phenotypesOMIM = Collections.emptyList();
	private List<Phenotype> phenotypesORPHA = Collections.emptyList();
	private final List<Transcript> transcripts = new ArrayList<>();
	private final Set<Gene> interactions;
	private final Set<GeneOntologyElement> ontologies = new HashSet<>();
	private final Set<Pathway> pathways = new HashSet<>();

	public Gene(Genes source, Chromosome chromosome, String id, String name, int start, int stop) {
		super(start, stop, name);
		this.source = source;
		// Assigns the inherited start and stop again after the super call.
		this.start = start;
		this.stop = stop;
		this.ensemblID = id;
		this.chromosome = chromosome;

		interactions = new HashSet<>();
	}

	public Gene() {
		// Blank gene: null source, chromosome, ID and name, with a span of -1 to -1.
		this(null, null, null, null, -1, -1);
	}

	public Transcript getTranscript(int index) {
		return transcripts.get(index);
	}

	/**
	 * Linear search by transcript ID; returns null if none matches.
	 */
	public Transcript getTranscript(String id) {
		for (Transcript transcript : transcripts) {
			if (transcript.getId().equals(id)) {
				return transcript;
			}
		}
		return null;
	}

	public void addTranscript(Transcript transcript) {
		transcripts.add(transcript);
	}

	/**
	 * Gets the raw index of a visible index
	 * 
	 * @return The raw index, or -1 if there is no such visible transcript
	 */
	public int getVisibleIndex(int transcript) {
		// Walks the transcripts, counting down on each visible one until the counter drops below
		// 0, which leaves index one past the match. Example with visibility [false, true, true]
		// and transcript 1: index 1 makes it 0, index 2 makes it -1, the loop ends at 3, and the
		// result is 2. A count beyond the visible transcripts, or a negative input, gives -1.
		int index = 0;
		while (transcript >= 0 && index < transcripts.size()) {
			if (transcripts.get(index).isVisible()) {
				transcript--;
			}
			index++;
		}
		if (transcript >= 0) {
			return -1;
		}
		return index - 1;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this gene.
	 */
	public List<Transcript> getTranscriptsRaw() {
		return transcripts;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public int getTranscripts() {
		return transcripts.size();
	}

	public int getVisibleTranscripts() {
		int count = 0;
		for (Transcript trans : this.transcripts) {
			if (trans.isVisible()) {
				count++;
			}
		}
		return count;
	}

	public String getId() {
		return ensemblID;
	}

	public boolean isComplete() {
		return this.complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean equals(Object gene) {
		if (this == gene) {
			return true;
		}
		if (gene == null) {
			return false;
		}
		if (gene instanceof Gene) {
			Gene other = (Gene) gene;
			// Equality uses only name and ID, not position or chromosome.
			if ((other.getName().equals(this.getName())) && other.getId().equals(this.getId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Combines the Region hash with 31 times the hash of the ID.
		return super.hashCode() + prime * ensemblID.hashCode();
	}

	public int getSelectedTranscript() {
		return selected;
	}

	public void setSelectedTranscript(int selected) {
		this.selected = selected;
	}

	public boolean contains(int pos) {
		// Both ends are excluded: a gene spanning 100-200 contains 101 to 199 but not 100 or 200.
		return pos < stop && pos > start;
	}

	public boolean intersects(Gene other) {
		// Uses strict comparisons: genes spanning 100-200 and 200-300 do not intersect, since 200
		// < 200 is false.
		return (other.getStop() > start) && (other.getStart() < stop);
	}

	public Genes getSource() {
		return this.source;
	}

	public boolean isValid() {
		// A null name or the name "-" marks a gene as invalid.
		return this.name != null && !this.name.equals("-");
	}

	public Chromosome getChromosome() {
		return chromosome;
	}

	public int getOmimId() {
		return omimId;
	}

	public void setOmimId(int omimId) {
		this.omimId = omimId;
	}

	public void setPhenotypesHPO(List<Phenotype> phenotypes) {
		phenotypesHPO = phenotypes;
	}

	public List<Phenotype> getPhenotypesHPO() {
		return phenotypesHPO;
	}

	public void setPhenotypesOMIM(List<Phenotype> phenotypes) {
		phenotypesOMIM = phenotypes;
	}

	public List<Phenotype> getPhenotypesOMIM() {
		return phenotypesOMIM;
	}

	public void setPhenotypesORPHA(List<Phenotype> phenotypes) {
		phenotypesORPHA = phenotypes;
	}

	public List<Phenotype> getPhenotypesORPHA() {
		return phenotypesORPHA;
	}

	public List<Phenotype> getPhenotypes() {
		// Builds a new list on each call, in the order HPO, OMIM, then ORPHA; the stored lists are
		// not changed.
		List<Phenotype> temp = new ArrayList<Phenotype>();
		temp.addAll(phenotypesHPO);
		temp.addAll(phenotypesOMIM);
		temp.addAll(phenotypesORPHA);
		return temp;
	}

	public Set<Gene> getInteractions() {
		if (interactions == null) {
			return Collections.emptySet();
		}
		return interactions;
	}

	public int getInteractionsCount() {
		if (interactions == null) {
			return 0;
		}
		return interactions.size();
	}

	public void addInteraction(Gene gene) {
		// Uses equals, so a gene with the same name and ID as this one is not added; duplicates
		// collapse in the HashSet.
		if (interactions != null && !gene.equals(this)) {
			interactions.add(gene);
		}
	}

	public int getEntrezId() {
		return entrezId;
	}

	public void setEntrezId(int entrezId) {
		this.entrezId = entrezId;
	}

	public String getUniProtSwissProtID() {
		// Maps an unset ID to an empty string.
		if (uniProtSwissProtID == null) {
			return "";
		}
		return uniProtSwissProtID;
	}

	public void setUniProtSwissProtID(String uniProtSwissProtID) {
		this.uniProtSwissProtID = uniProtSwissProtID;
	}

	public boolean isProteinCoding() {
		for (Transcript transcript : transcripts) {
			if (transcript.getType() == Transcript.Type.Protein) {
				return true;
			}
		}
		return false;
	}

	public boolean isRNACoding() {
		for (Transcript transcript : transcripts) {
			// codesForRNA is also true for protein-coding transcripts, so any gene for which
			// isProteinCoding is true is also true here.
			if (transcript.codesForRNA()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns at the first match, checking direct HPO terms first, then their ancestors, then OMIM
	 * and ORPHA.
	 */
	public boolean isAffected(PhenotypeID phenotype) {
		// Direct gene phenotypes
		for (Phenotype pheno : phenotypesHPO) {
			if (phenotype.isPhenotypeAffected(pheno)) {
				return true;
			}
		}
		// Indirect gene phenotypes
		if (phenotype instanceof PhenotypeIDHPO || phenotype instanceof PhenotypeIDName) {
			// Parents of gene phenotypes
			Set<Phenotype> parents = new HashSet<Phenotype>();
			// Only HPO or name IDs are also tested against ancestors; getAllParents fills one
			// shared set, so an ancestor shared by several terms is tested once.
			for (Phenotype pheno : phenotypesHPO) {
				pheno.getAllParents(parents);
			}
			for (Phenotype pheno : parents) {
				if (phenotype.isPhenotypeAffected(pheno)) {
					return true;
				}
			}
		}
		// Other phenotypes
		for (Phenotype pheno : phenotypesOMIM) {
			if (phenotype.isPhenotypeAffected(pheno)) {
				return true;
			}
		}
		for (Phenotype pheno : phenotypesORPHA) {
			if (phenotype.isPhenotypeAffected(pheno)) {
				return true;
			}
		}
		return false;
	}

	public void addOntology(GeneOntologyElement ontology) {
		ontologies.add(ontology);
	}

	public List<GeneOntologyElement> getOntologies() {
		// Copies the set into a new list in HashSet order; changing that list does not change this
		// gene.
		return new ArrayList<GeneOntologyElement>(ontologies);
	}

	public void addPathway(Pathway pathway) {
		pathways.add(pathway);
	}

	public List<Pathway> getPathways() {
		return new ArrayList<Pathway>(pathways);
	}

	public Transcript getUnifiedTranscript() {
		// Builds a separate transcript that spans the whole gene as one exon and is named with the
		// suffix -ALL; it is not added to this gene's transcript list.
		Transcript transcript = new Transcript(this);
		transcript.setName(this.getName() + "-ALL");
		transcript.setStart(this.getStart());
		transcript.setStop(this.getStop());
		Exon fakeExon = new Exon(this.getStart(), this.getStop());
		transcript.addExon(fakeExon);
		return transcript;
	}

}
