/*
 * Turns gene interaction data into calls on a GraphWriter, either for the whole genome or for a
 * chosen gene list plus their direct interaction partners. Both methods write every node before
 * any edge and then close the writer, so the writer cannot be reused afterward. The subset export
 * collects edges in a set of unordered gene pairs, so an interaction listed from both genes yields
 * one edge.
 */
package genetics.lib.data.graph;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.phenotypes.id.PhenotypeID;
import genetics.lib.resources.phenotypes.id.PhenotypeIDFactory;

import java.awt.Color;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GraphManager {

	
	/**
	 * Unordered gene pair: equals accepts (a,b) and (b,a) as the same edge.
	 */
	private static class Edge {
		Gene left;
		Gene right;
		
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The two halves are added rather than chained, so both orders hash alike; e.g. gene
			// hashes 2 and 3 give 62 + 93 = 155 either way.
			result = (this.left == null) ? 0 : prime * this.left.hashCode();
			result += (this.right == null) ? 0 : prime * this.right.hashCode();
			return result;
		}


		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			Edge other = (Edge) obj;
			if ((!this.left.equals(other.right)) && (!this.left.equals(other.left))) {
				return false;
			}
			if ((!this.right.equals(other.right)) && (!this.right.equals(other.left))) {
				return false;
			}
			return true;
		}	
	}
	
	public static void saveInteractionGraph(GenesGenome genome, GraphWriter writer) throws IOException {
		List<Gene> allgenes = genome.getAll();	
		
		// Only genes with at least one interaction become nodes.
		for (Gene gene : allgenes) {
			if (gene.getInteractionsCount() > 0) {
				writer.addNode(gene.getId(), gene.getName(),null);
			} 
		}
		
		for (Gene gene : allgenes) {			
			for (Gene interaction: gene.getInteractions()) { 				
				// An edge is written only when the partner's name sorts after this gene's name, so
				// a pair listed from both sides is written once; pairs with equal names are never
				// written.
				if (interaction.getName().compareTo(gene.getName()) > 0) {
					writer.addEdge(gene.getId(), interaction.getId());
				}
			}
		}		
		writer.close();
	}	
	
	public static void saveInteractionSubset(List<Gene> genes, GraphWriter writer, String phenotype) throws IOException {
		Set<Gene> nodes = new HashSet<>();
		System.out.println("Export " + genes.size() + " genes");
		for (Gene gene : genes) {
			nodes.add(gene);
			nodes.addAll(gene.getInteractions());
		}
		Set<Edge> edges = new HashSet<>();	
		// Edges are gathered among all collected nodes, including the partners, so links between
		// two partners are kept too.
		for (Gene gene : nodes) {			
			for (Gene interaction: gene.getInteractions()) { 				
				if (nodes.contains(interaction)) {
					Edge edge = new Edge();
					edge.left = gene;
					edge.right = interaction;
					edges.add(edge);
				}
			}
		}
		PhenotypeID[] phenotypes = PhenotypeIDFactory.getIds(phenotype);
		for (Gene gene : nodes) {
			String name = gene.getName();
			Color color = null;
			boolean foundPhenotype = false;
			// A gene counts as affected if it matches any of the ids resolved from the phenotype
			// string.
			for (PhenotypeID pheno : phenotypes ){
				if (gene.isAffected(pheno)) {
					foundPhenotype = true;
					break;
				}			
			}
			// Listed genes get red if affected and orange otherwise; partners get blue if affected
			// and no fill (null) otherwise.
			if (genes.contains(gene)) {
				if (foundPhenotype) {
					color = Color.RED;	
				} else {
					color = Color.ORANGE;
				}			
			} else {
				if (foundPhenotype) {
					color = Color.blue;
				}
			}
			writer.addNode(gene.getId(), name, color);
		}
		System.out.println("Exported " + nodes.size() + " genes");
		for (Edge edge : edges) {
			writer.addEdge(edge.left.getId(), edge.right.getId());
		}
		System.out.println("Exported " + edges.size() + " edges");
		writer.close();		
	}

}
