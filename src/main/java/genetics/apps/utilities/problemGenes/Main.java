/*
 * Reads gene names, one per line, and looks each up in the human HG19 gene annotation. A gene is
 * flagged when another known protein-coding transcript with a RefSeq name has a coding exon
 * outside the selected transcript. Each flagged gene is written to an output file, and the total
 * is printed at the end. Genes not found, genes without transcripts and genes whose selected
 * transcript is not protein-coding are skipped.
 */
package genetics.apps.utilities.problemGenes;

import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Main {

	/**
	 * When set, prints a message for each skipped gene.
	 */
	private static boolean showErrors=false;
	
	public static void main(String[] args) throws IOException{
		String file="/home/researcher/Data/genes.txt";
		BufferedReader reader=new BufferedReader(new FileReader("/home/researcher/Data/genes.txt"));
		String line=null;
		GenesGenome genomes=GenesGenome.getSpeciesGenes(Species.getSpecies("Human"), Human.Version.HG19.id);
		genomes.loadDetails();
		int probCount=0;
		BufferedWriter writer=new BufferedWriter(new FileWriter(new File("/home/researcher/Data/problems.txt")));
		while ((line=reader.readLine())!=null){
			Gene gene=genomes.getGeneByName(Chromosome.FAKE_CHROMOSOME, line);
			if (gene==null){
				if (showErrors)
					System.err.println(line+" could not be found");
				continue;
			}
			if (gene.getTranscripts()>0){
				Transcript mainTranscript=gene.getTranscript(gene.getSelectedTranscript());
				boolean problematic=false;
				if (mainTranscript.getType()==Transcript.Type.Protein){
					for (int i=0;i<gene.getTranscripts();i++){
						Transcript transcript=gene.getTranscript(i);
						// The selected transcript is skipped so it is not compared with itself;
						// any one failing comparison marks the gene.
						if (transcript.getType()!=Transcript.Type.Protein||
								transcript.getStatus()!=Transcript.Status.Known||
								i==gene.getSelectedTranscript()||
								transcript.getRefSeqName().isEmpty())
							continue;
						if (!testTranscripts(mainTranscript, transcript))
							problematic=true;
					}
				}else{
					if (showErrors)
						System.err.println(line+" is non protein coding");
				}
				// A gene is counted and written once, however many of its transcripts fail.
				if (problematic){
					probCount++;
					writer.write(gene.getName()+"\n");
				}
			}else{
				if (showErrors)
					System.err.println(line+" has no transcripts");
			}
		}
		writer.close();
		System.out.println("Problematic "+probCount);
		reader.close();
	}
	
	/**
	 * Returns false at the first non-UTR exon of test that does not overlap a subregion of main,
	 * printing that exon's 1-based number. UTR exons are ignored, so a transcript made only of UTR
	 * exons passes.
	 */
	private static boolean testTranscripts(Transcript main,Transcript test){
		for (int i=0;i<test.getExons();i++){
			Exon exon=test.getExon(i);
			if (exon.isUtr())
				continue;
			if (!main.isOverlappingSubregion(exon)){
				System.err.println("chr "+main.getGene().getChromosome()+" exon "+(i+1)+" of "+test+" not in "+main.getName());
				return false;
			}
		}
		return true;
	}
	
}
