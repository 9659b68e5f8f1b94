/*
 * Writes genes as GTF text lines. addGene writes the gene line, then addTranscript for each
 * transcript that codes for RNA, which writes the transcript line and then one line per exon.
 * Every line goes through addEntry into a buffered writer, so close must be called to flush the
 * output.
 */
package genetics.lib.data.annotations.gtf;

import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class GTFWriter implements Closeable
{

	private final BufferedWriter writer;

	public GTFWriter(File file) throws IOException
	{
		this.writer = new BufferedWriter(new FileWriter(file));
	}

	public void addGene(Gene gene) throws IOException
	{
		// The gene line carries only gene_id. The strand is "+" unless the gene is reversed.
		addEntry(gene.getChromosome().getName(), "gensearch","gene", gene.getStart(), gene.getStop(), !gene.isReverse(), new String[] { "gene_id \"" + gene.getId()+"\"" });
		for(int i=0;i<gene.getTranscripts();i++)
		{
			Transcript transcript = gene.getTranscript(i);
			// Transcripts that do not code for RNA are left out here. A direct call to
			// addTranscript writes any transcript.
			if(transcript.codesForRNA()) addTranscript(transcript);
		}
	}

	public void addTranscript(Transcript transcript) throws IOException
	{
		addEntry(transcript.getGene().getChromosome().getName(), "gensearch","transcript", transcript.getStart(), transcript.getStop(), !transcript.isReverse(), new String[] { "gene_id \"" + transcript.getGene().getId()+"\"", "transcript_id \"" + transcript.getId() +"\"" });
		for(int i=0;i<transcript.getExons();i++)
		{
			// Exons take their strand from their transcript, not from their own data.
			addExon(transcript, transcript.getExon(i), !transcript.isReverse());
		}
	}

	private void addExon(Transcript transcript, Exon exon, boolean forward) throws IOException
	{
		addEntry(transcript.getGene().getChromosome().getName(), "gensearch","exon", exon.getStart(), exon.getStop(), forward, new String[] { "gene_id \"" + transcript.getGene().getId()+"\"", "transcript_id \"" + transcript.getId() +"\"", "exon_name \"" + exon.getName()+"\"" });
	}

	/**
	 * Writes the eight fixed columns, then the attributes. The score and frame columns are always
	 * ".".
	 */
	private void addEntry(String chromosome, String detailedType, String type, int start, int stop, boolean forward, String[] attributes) throws IOException
	{
		// The chromosome name always gets a "chr" prefix, so a name that already has one is
		// written as "chrchr...".
		writer.write("chr" + chromosome + "\t");
		writer.write(detailedType + "\t");
		writer.write(type + "\t");
		// Stored positions are shifted up by one because GTF counts from one. For example, start 0
		// and stop 99 are written as 1 and 100.
		writer.write((start + 1) + "\t");
		writer.write((stop + 1) + "\t");
		writer.write("." + "\t"); // score
		writer.write((forward ? "+" : "-") + "\t"); // strand
		writer.write("." + "\t"); // frame
		// Each attribute ends with ";" and no space, for example gene_id "G";transcript_id "T";
		for(String attribute : attributes) writer.write(attribute + ";");
		writer.write("\n");
	}

	@Override
	public void close() throws IOException
	{
		writer.close();
	}

	/**
	 * Loads the human HG19 gene set with its details. It then writes every RNA-coding gene to a
	 * fixed output file.
	 */
	public static void main(String[] args) throws IOException
	{
		GenesGenome genes = GenesGenome.getSpeciesGenes(Species.getSpecies("Human"), Human.Version.HG19.id);
		genes.loadDetails();
		GTFWriter writer = new GTFWriter(new File("/home/user/genes.gtf"));
		for(Gene gene : genes.getAll()) if(gene.isRNACoding()) writer.addGene(gene);
		writer.close();
	}

}
