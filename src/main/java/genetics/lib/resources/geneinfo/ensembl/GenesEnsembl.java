/*
 * Loads the genes of one chromosome from Ensembl BioMart result files and answers lookups by
 * position, Ensembl gene ID, name and Entrez ID. The constructor runs a gene query and a
 * gene-to-SwissProt query. It then builds a RegionTree for region lookups and two copies of the
 * gene list, one sorted by Entrez ID and one by name, for binary search; genesList itself stays
 * sorted by gene ID. Transcripts, exons, biotypes and status are filled in later. This happens
 * either for the whole chromosome through loadAllGeneDetails or for one gene through
 * loadGeneDetails, and both paths end in finishGene, which sets the visible and selected
 * transcripts. The bulk path then annotates the genes with phenotypes, gene ontology and pathways.
 */
package genetics.lib.resources.geneinfo.ensembl;

import genetics.lib.algos.RegionTree;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.genes.Transcript.Status;
import genetics.lib.data.genes.Transcript.Type;
import genetics.lib.data.roi.Region;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.ontology.GeneOntology;
import genetics.lib.resources.ontology.GeneOntologyFactory;
import genetics.lib.resources.pathways.PathwaySource;
import genetics.lib.resources.pathways.PathwaySourceFactory;
import genetics.lib.resources.phenotypes.PhenotypeProvider;
import genetics.lib.resources.phenotypes.PhenotypeProviderFactory;
import genetics.lib.resources.services.Biomart;
import genetics.lib.resources.services.BiomartMirrorManager;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class loads genes from the Ensembl Biomart
 */
public class GenesEnsembl implements Genes
{
	/**
	 * Interval tree over all loaded genes; getSize, getGene(int), getAll and getRegion all read
	 * from it. It is an empty tree when the gene query gave nothing.
	 */
	private RegionTree<Gene> genesTree;
	/**
	 * Kept sorted by Ensembl gene ID with GENE_ID_COMPARATOR, because getGeneById binary-searches
	 * it; any change to its order breaks ID lookups during transcript parsing.
	 */
	private List<Gene> genesList;
	/**
	 * Same genes sorted by Entrez ID for getGeneByEntrezId; genes without an Entrez ID carry -1
	 * and sort first.
	 */
	private final List<Gene> genesEntrezList;
	/**
	 * Same genes sorted by name for getGeneByName; built once in the constructor, like the Entrez
	 * list.
	 */
	private final List<Gene> geneNameList;
	private final Chromosome chromosome;
	/**
	 * BioMart dataset name: the species' BioMart name followed by "_gene_ensembl". It goes into
	 * every query, and getSpecies returns it.
	 */
	private final String speciesEnsembl;
	/**
	 * Genome version of the chromosome; passed to every BioMart call and compared with the species
	 * default to choose query attributes.
	 */
	private final int version;
	/**
	 * Set only at the end of the constructor and reported by isReady, even when no genes were
	 * loaded.
	 */
	private boolean valid = false;
	private final String queryID = "EnsGene";
	/**
	 * Adds a source filter to the gene and gene/protein queries built after setEnsemblOnly; the
	 * constructor's gene load runs before the setter can be called.
	 */
	private boolean ensemblOnly=false;
	private final boolean knownOnly=false;
	/**
	 * Becomes true only when the transcript steps of loadDetailsBatch succeed; until then each
	 * call repeats the whole load, annotation included.
	 */
	private boolean allLoaded = false;
	/**
	 * Phenotype source that loadDetailsBatch uses to annotate every gene.
	 */
	private final PhenotypeProviderFactory.PhenotypeProvidertype phenotypeProvider=PhenotypeProviderFactory.PhenotypeProvidertype.HPO;
	
	/**
	 * Constructor for genes on a specific chromosome
	 * @param chrom	Chromosome
	 */
	public GenesEnsembl(Chromosome chrom)
	{
		chromosome = chrom;
		version = chromosome.getVersion();
		
		// For a species BioMart name S this gives the dataset name "S_gene_ensembl".
		speciesEnsembl = Biomart.getSpeciesName(chromosome.getSpecies())+"_gene_ensembl" ;
		// A null ID asks for every gene on the chromosome.
		genesList = getGenes(null);
		
		// A failed or empty gene query falls back to empty structures, so lookups return nothing
		// instead of throwing.
		if (genesList==null || genesList.size()==0)
		{
			Utils.warning("No gene data was loaded "+speciesEnsembl+" "+chrom.getName()+" "+version);
			genesTree = new RegionTree<Gene>();
			genesList = new ArrayList<Gene>();
		}
		else {
			genesTree = new RegionTree<Gene>(genesList);
		}
		
		// The sorted copies are made after the fallback, so they exist even when the list is
		// empty.
		genesEntrezList = new ArrayList<Gene>(genesList);
		Collections.sort(genesEntrezList, ENTREZ_COMPARATOR);
		
		geneNameList = new ArrayList<Gene>(genesList);
		Collections.sort(geneNameList, NAME_COMPARATOR);
		
		valid = true;
	}
	
	/**
	 * Constructor for genes on a specific chromosome, uses the species default version
	 * @param species	Species
	 * @param chromosome	Chromosome name
	 */
	public GenesEnsembl(Species species, String chromosome)
	{
		// Uses the species' default genome version.
		this(species,chromosome,species.getDefaultVersion());
	}
	
	/**
	 * Constructor for genes on a specific chromosome
	 * @param species	Species
	 * @param chromosome	Chromosome name
	 * @param version	Genome version
	 */	
	public GenesEnsembl(Species species, String chromosome, int version)
	{
		// Resolves the chromosome name to the species' chromosome ID before building the
		// Chromosome.
		this(new Chromosome(species,species.getChromosomeId(chromosome),version));
	}
	
	
	/**
	 * Loads transcripts and annotations for every gene in the full, non-fast mode.
	 */
	public void loadAllGeneDetails()
	{
		loadDetailsBatch(false);
	}
	
	/**
	 * With fast set, a missing transcript result is logged as not found in the local cache rather
	 * than as a BioMart failure.
	 */
	public void loadAllGeneDetails(boolean fast)
	{
		loadDetailsBatch(fast);
	}
	
	/**
	 * Order matters here: sort by ID, load exons, check them, load transcript details, check the
	 * biotypes, then annotate. The parsing steps look genes up with getGeneById, so the sort has
	 * to come first.
	 */
	private void loadDetailsBatch(boolean fast)
	{
		if (!allLoaded)
		{
			// Restores the ID order that getGeneById's binary search depends on.
			Collections.sort(genesList,GENE_ID_COMPARATOR);
			// The first attempt passes onlineCache true; a retry passes false.
			boolean success = loadAllTranscripts(fast,true);
			
			if (success) {
				for (Gene gene : genesList) {
					// Any gene left with no transcripts after a successful load is taken as a
					// stale cache. The cached result is deleted, every gene's transcripts are
					// cleared, and the query runs once more; there is no second retry.
					if (gene.getTranscripts()==0) {
						Utils.warning("Transcript cache incorrect, delete and reload ("+gene.getName()+" "+gene.getId()+")");
						Biomart.deleteCache(chromosome.getSpecies(),createGeneDetailQuery(null),true,version,fast,"EnsGene");
						// Clearing is needed because parseTranscript appends exons to existing
						// transcripts with the same ID, so reloading without it would duplicate
						// exons.
						for (Gene geneTemp : genesList) {
							geneTemp.getTranscriptsRaw().clear();
						}
						success = loadAllTranscripts(fast,false);
						break;
					}
				}
			}

			if (success) {
				// Fills biotype, status and names into the transcripts loaded above, and finishes
				// every gene.
				success = loadTranscriptDetails(fast);
				
				boolean reload = false;
				for (Gene gene : genesList) {
					// The !reload test stops the scan at the first Unchecked transcript; inner
					// loops of later genes then run zero times.
					for (int i = 0; i<gene.getTranscripts() && !reload;i++) {
						Transcript transcript = gene.getTranscript(i);
						// A transcript still Unchecked after parsing is taken as absent from the
						// details result, which triggers one cache delete and reload.
						if (transcript.getType()==Type.Unchecked) {
							System.out.println("WARNING: "+gene.getName()+" has incomplete transcripts");
							reload = true;
						}	
					}
				}
				if (reload) {
					Biomart.deleteCache(chromosome.getSpecies(),createTranscriptDetailQuery(null),true,version,fast,"EnsGene");
					success = loadTranscriptDetails(fast);
				}

			}

			if (success) {
				for (Gene gene : genesList) {
					if (gene.getTranscripts()==0) {
						// Only logs; genes that still have no transcripts are left as they are.
						Utils.info(gene.getName()+" "+gene.getId()+" has no transcripts, Fixed: "+(gene.getTranscripts()>0));
					}
				}
			}

			
			// Annotation runs whether or not the transcript steps succeeded.
			PhenotypeProvider phenotypes= PhenotypeProviderFactory.getPhenotypeProvider(phenotypeProvider, chromosome.getSpecies(), chromosome.getVersion());
			for (Gene gene : genesList) {
				phenotypes.annotateGene(gene);
			}

			GeneOntology ontology = GeneOntologyFactory.getGeneOntology(chromosome.getSpecies());
			ontology.annotateGenes(genesList);
			PathwaySource pathway = PathwaySourceFactory.createPathway(chromosome.getSpecies());
			pathway.annotateGenes(genesList);
			
			// On failure the flag stays false, so the next call repeats every step.
			allLoaded = success;
		}
	}
	
 	/**
 	 * Runs the chromosome-wide transcript detail query and returns false when there is no result
 	 * or any row fails. Each row's last column is its gene ID, which is present because the query
 	 * is built without a gene ID. The gene found for one row is reused while the following rows
 	 * carry the same ID, so rows grouped by gene avoid repeated binary searches.
 	 */
 	private boolean loadTranscriptDetails(boolean fast)
	{
		File result = null;
		long start = System.currentTimeMillis();
		try
		{
			result = Biomart.makeBioMartQuery(chromosome.getSpecies(),createTranscriptDetailQuery(null),true,true,version, fast,"EnsGene");
		} 
		catch (IOException e)
		{
			Utils.logException(e);
		}
		System.out.println("Loaded transcript details in "+ (System.currentTimeMillis()-start));

		
		if (result==null) {
			Utils.warning("No answer from biomart for gene datails");
			return false;
		}
			
		BufferedReader in = null;
		String line="";
		try { // PROTEIN_CODING	ENST00000379319	KNOWN	ENSG00000176097
			in = new BufferedReader(new FileReader(result));
			
			Gene gene = null;
			while ((line=in.readLine())!=null) {
				// The -1 limit keeps trailing empty columns, such as an empty RefSeq field, so the
				// last token is always the gene ID.
				String [] tokens = line.split("\t",-1);
				String geneId = tokens[tokens.length-1];
				if (gene==null || !gene.getId().equals(geneId)) {
					gene = getGeneById(geneId);
				}
				// Rows for genes not in genesList are skipped.
				if (gene!=null) {
					parseTranscriptDetails(gene.getTranscriptsRaw(), tokens);
				}
			}
			
			// Every gene is finished, including genes that had no detail rows; for those,
			// setVisibleTranscripts makes all transcripts visible.
			for (Gene geneTemp : genesList) {
				int visible = setVisibleTranscripts(geneTemp.getTranscriptsRaw());
				finishGene(geneTemp, geneTemp.getTranscriptsRaw(), visible);
			}

		}
		catch (Exception e){
			Utils.warning(line);
			Utils.logException(e);
			return false;
		}
		finally {
			if (in!=null)
				try {in.close();}
				catch(IOException e) {Utils.logException(e);}
		}
		return true;
	}
	
	/**
	 * Loads per transcript info for all genes on the chromosome
	 */	
 	private boolean loadAllTranscripts(boolean fast, boolean onlineCache)
	{
		File result = null;
		long start = System.currentTimeMillis();
		try
		{
			// With onlineCache false the retry avoids the cached result that was just deleted.
			result = Biomart.makeBioMartQuery(chromosome.getSpecies(),createGeneDetailQuery(null),true,onlineCache,version, fast,"EnsGene");
		} 
		catch (IOException e)
		{
			Utils.logException(e);
		}
		System.out.println("Loaded all transcripts in "+ (System.currentTimeMillis()-start));
		
		if (result==null) {
			if (!fast) {
				Utils.warning("No answer from biomart for gene details");
			} else {
				Utils.info("Could not find transcripts in local cache");
			}
			return false;
		}
			
		BufferedReader in = null;
		String line="";
		try {
			in = new BufferedReader(new FileReader(result));
		
				
			Gene gene = null;
			while ((line=in.readLine())!=null) {
				// The regex "\\t" splits on the same tab character as "\t" elsewhere.
				String [] tokens = line.split("\\t",-1);
				// The gene ID is last because createGeneDetailQuery appends ensembl_gene_id only
				// when no gene ID is given, as here.
				String geneId = tokens[tokens.length-1];
				
				if (gene==null || !gene.getId().equals(geneId)) {
					gene = getGeneById(geneId);
				}
				if (gene!=null) {
					// Each row is one exon; parseTranscript files it under its transcript ID,
					// creating the transcript on first sight.
					parseTranscript(gene, gene.getTranscriptsRaw(), tokens);	
						}
			}
				
		}
		catch (Exception e){
			Utils.warning(line);
			Utils.logException(e);
			return false;
		}
		finally {
			if (in!=null)
				try {in.close();}
				catch(IOException e) {Utils.logException(e);}
		}
		return true;
	}
	
	/**
	 * Returns a list of genes from a biomart query
	 * @param ensemblId	Specified gene Ensembl ID, or null for all genes
	 * @return	List of genes
	 */
	private List<Gene> getGenes(String ensemblId)
	{
		long start = System.currentTimeMillis();
		File result = null;
		try
		{
			// Always runs in non-fast mode, whatever mode a later detail load uses.
			result = Biomart.makeBioMartQuery(chromosome.getSpecies(),createGeneQuery(ensemblId),true,true,version,false,"EnsGene");
		} 
		catch (IOException e)
		{
			Utils.logException(e);
		}
		long loadTime = System.currentTimeMillis()-start;
		// Skips the timing message for loads of one millisecond or less.
		if (loadTime>1) {
			System.out.println("Loaded genes in "+(loadTime));
		}
		if (result==null)
		{
			Utils.log("Gene query returned null");
			return null;
		}
		
		
		BufferedReader in = null;
		String line="";
		Map<Integer,Gene> genes = new HashMap <Integer,Gene>();
		
		try
		{
			in = new BufferedReader(new FileReader(result));
			
			String lastLine = null;
			while ((line=in.readLine())!=null)
			{
				Gene gene = parseGene(line);
				// Identical consecutive lines are skipped before the map is consulted.
				if(!line.equals(lastLine) && gene!=null) {
					// Rows are merged when their Gene.hashCode values match. The first gene is
					// kept, and it takes a later row's OMIM ID only if its own is still negative.
					if (!genes.containsKey(gene.hashCode())) {
						genes.put (gene.hashCode(),gene);
					} else {
						Gene original =genes.get(gene.hashCode()); 
						if (original.getOmimId()<0) {
							original.setOmimId(gene.getOmimId());
						}
					}
				}
				lastLine = line;
			}
		}
		catch (Exception e)
		{
			// Logs the failing query and line, then carries on with the genes already parsed.
			Utils.warning("http://www.ensembl.org/biomart/martservice?query="+createGeneQuery(ensemblId));
			Utils.warning(line);
			Utils.logException(e);
		}
		finally {
			if (in!=null)
				try {in.close();}
				catch(IOException e) {Utils.logException(e);}
		}
		
		result = null;
		try
		{
			// The protein query uses the same gene filters as the gene query, so it covers the
			// same genes.
			result = Biomart.makeBioMartQuery(chromosome.getSpecies(),createGeneProteinQuery(ensemblId),true,true,version,false,"EnsGene");
		} 
		catch (IOException e)
		{
			Utils.logException(e);
		}
		List<Gene> genesList = new ArrayList<Gene>(genes.values());
		Collections.sort(genesList, GENE_ID_COMPARATOR);
		
		Map<String, String> geneToProtein = new HashMap<>();
		// Any failure reading the protein result is logged and leaves the map empty, so the genes
		// get a null SwissProt ID.
		try
		{
			in = new BufferedReader(new FileReader(result));
			line=null;
			while ((line=in.readLine())!=null)
			{
				String [] parts = line.split("\t");
				// Rows with no accession are dropped. For example, "ID\t" splits without a limit
				// into one part. When a gene has several accessions, the last row wins.
				if (parts.length==2 && !parts[1].isEmpty()) {
					geneToProtein.put(parts[0], parts[1]);
				}
			}			
		}
		catch (Exception e)
		{
			Utils.logException(e);
		}
		finally {
			if (in!=null)
				try {in.close();}
				catch(IOException e) {Utils.logException(e);}
		}
		
		for (Gene gene : genesList) {
			// Genes with no accession get null.
			gene.setUniProtSwissProtID (geneToProtein.get(gene.getId()));
		}
		
		return genesList;
	}
	
	/**
	 * Returns a gene from a line of text from the biomart result
	 * @param line	Tab delimited line
	 * @return	The new gene
	 */
	private Gene parseGene(String line)
	{
		String [] tokens = line.split("\t",-1);
		
		if (tokens.length>=6)
		{
			Gene gene = new Gene(this, chromosome, tokens[0],tokens[4],Integer.parseInt(tokens[1])-1,Integer.parseInt(tokens[2])-1 );
			// Strand "-1" marks a reverse gene; any other value is forward.
			gene.setReverse(tokens[5].equals("-1"));
			gene.setEntrezId(Utils.parseInt(tokens[3], -1));
			if (tokens.length>=7) {
				gene.setOmimId(Utils.parseInt(tokens[6],-1));
			}
			return gene;
		}
		
		Utils.logException(new Exception("Gene parsing error: "+line));
		return null;
	}
	
	/**
	 * Returns a gene by ensembl ID
	 * @param ensemblId	Ensembl ID
	 * @return	The gene
	 */
	public Gene getGene(String ensemblId)
	{
		for (Gene gene : genesList)
			if (gene.getId().equals(ensemblId))
				return gene;
		List<Gene> genes = getGenes(ensemblId);
		if (genes!=null && genes.size()==1)
			return genes.get(0);
		return null;
	}
	
	/**
	 * Sets if only genes with Ensembl as source are queried
	 * @param ensembl	Ensembl only
	 */
	public void setEnsemblOnly(boolean ensembl)
	{
		// Affects only queries built after this call, such as getGene's single-gene fallback;
		// genes already loaded are not reloaded.
		ensemblOnly = ensembl;
	}

	
	/**
	 * URL-encodes the XML as UTF-8; on an encoding failure it returns an empty string.
	 */
	private String encodeQuery(String xml)
	{
		try
		{
			return URLEncoder.encode(xml, "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			Utils.logException(e);
		}
		return "";
	}
	
	/**
	 * Gets the gene query
	 * @param geneId	Specified gene ENSEMBL ID, or NULL for all genes
	 * @return	Biomart query
	 */
	private String createGeneQuery(String geneId)
	{
		String xmlQuery = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE Query><Query "+
				" virtualSchemaName = \"default\" formatter = \"TSV\" header = \"0\" uniqueRows = \"0\" count = \"\" datasetConfigVersion = \"0.6\" >" +
				"<Dataset name = \"" + speciesEnsembl + "\" interface = \"default\" >" +
				"<Filter name = \"chromosome_name\" value = \"" + chromosome.getName() + "\"/>" +
				(geneId==null? "":"<Filter name = \"ensembl_gene_id\" value = \"" + geneId + "\"/>") +
				(ensemblOnly?"<Filter name = \"source\" value = \"ensembl\"/>":"");
		// At a mirror version of 54 or lower, only genes with an Entrez ID are requested.
		if (BiomartMirrorManager.getVersion(chromosome.getSpecies(),chromosome.getVersion())<=54) {
				xmlQuery+="<Filter name = \"with_entrezgene\" excluded = \"0\"/>";
		}
		xmlQuery+="<Attribute name = \"ensembl_gene_id\" />" +
				"<Attribute name = \"start_position\" />" +
				"<Attribute name = \"end_position\" />" +
				"<Attribute name = \"entrezgene\" />";
		// From mirror version 77 the gene name attribute is external_gene_name; before that it is
		// external_gene_id.
		if (BiomartMirrorManager.getVersion(chromosome.getSpecies(),chromosome.getVersion())>=77) {
			xmlQuery+="<Attribute name = \"external_gene_name\" />";
		} else {
			xmlQuery+="<Attribute name = \"external_gene_id\" />";
		}
		xmlQuery+="<Attribute name = \"strand\" />";
		// The OMIM attribute, which becomes parseGene's seventh column, is requested only for
		// Human at the species' default version.
		if (version==chromosome.getSpecies().getDefaultVersion() &&
			chromosome.getSpecies() instanceof Human) {
			xmlQuery+="<Attribute name = \"mim_gene_accession\" />";
		} 
		xmlQuery +=	"</Dataset>" +
				"</Query>";
		
		return encodeQuery(xmlQuery);
	}
	/**
	 * Gets the gene / Protein query
	 * @param geneId	Specified gene ENSEMBL ID, or NULL for all genes
	 * @return	Biomart query
	 */
	private String createGeneProteinQuery(String geneId)
	{
		String xmlQuery = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE Query><Query "+
				" virtualSchemaName = \"default\" formatter = \"TSV\" header = \"0\" uniqueRows = \"0\" count = \"\" datasetConfigVersion = \"0.6\" >" +
				"<Dataset name = \"" + speciesEnsembl + "\" interface = \"default\" >" +
				"<Filter name = \"chromosome_name\" value = \"" + chromosome.getName() + "\"/>" +
				(geneId==null? "":"<Filter name = \"ensembl_gene_id\" value = \"" + geneId + "\"/>") +
				(ensemblOnly?"<Filter name = \"source\" value = \"ensembl\"/>":"");
		if (BiomartMirrorManager.getVersion(chromosome.getSpecies(),chromosome.getVersion())<=54) {
				xmlQuery+="<Filter name = \"with_entrezgene\" excluded = \"0\"/>";
		}
		xmlQuery+="<Attribute name = \"ensembl_gene_id\" />";
		if (BiomartMirrorManager.getVersion(chromosome.getSpecies(),chromosome.getVersion())<80) {
			xmlQuery+="<Attribute name = \"uniprot_swissprot_accession\" />";
		} else {
			xmlQuery+="<Attribute name = \"uniprot_swissprot\" />";
		}
		
		xmlQuery +=	"</Dataset>" +
				"</Query>";
		
		return encodeQuery(xmlQuery);
	}
	/**
	 * Gets the gene detail query
	 * @param geneId	Specified gene ENSEMBL ID, or NULL for all genes
	 * @return	Biomart query
	 */
	private String createGeneDetailQuery(String geneId)
	{
		String xmlQuery = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE Query><Query "+
				" virtualSchemaName = \"default\" formatter = \"TSV\" header = \"0\" uniqueRows = \"0\" count = \"\" datasetConfigVersion = \"0.6\" >" +
				"<Dataset name = \"" + speciesEnsembl + "\" interface = \"default\" >" +
				"<Filter name = \"chromosome_name\" value = \"" + chromosome.getName() + "\"/>" ;
				if (geneId!=null && !geneId.isEmpty()) {
					xmlQuery+="<Filter name = \"ensembl_gene_id\" value = \"" + geneId + "\"/>";
				}
		if (BiomartMirrorManager.getVersion(chromosome.getSpecies(),chromosome.getVersion())<=54) {
				xmlQuery+="<Filter name = \"with_entrezgene\" excluded = \"0\"/>";
		}
		xmlQuery+="<Attribute name = \"ensembl_transcript_id\" />" +
				"<Attribute name = \"exon_chrom_start\" />" +
				"<Attribute name = \"exon_chrom_end\" />" +
				"<Attribute name = \"5_utr_start\" />" +
				"<Attribute name = \"5_utr_end\" />" +
				"<Attribute name = \"3_utr_start\" />" +
				"<Attribute name = \"3_utr_end\" />";
		// For older versions rows have 7 or 8 columns, so parseTranscript's length check skips the
		// coding fields.
		if (chromosome.getSpecies().getDefaultVersion()<=version) {
		 xmlQuery+="<Attribute name = \"genomic_coding_start\" />" +
				"<Attribute name = \"genomic_coding_end\" />" +
				"<Attribute name = \"cds_start\" />" +
				"<Attribute name = \"cds_end\" />";	
		}
		// A per-gene query omits the gene ID column, since its caller already knows the gene.
		if (geneId==null || geneId.isEmpty()) {
			xmlQuery+="<Attribute name = \"ensembl_gene_id\" />";
		}
		xmlQuery+="</Dataset>" +
				"</Query>";
		
		return encodeQuery(xmlQuery);
	}
	
	/**
	 * Builds the query that parseTranscriptDetails reads. The columns are biotype, transcript ID,
	 * status, name, RefSeq mRNA (Human other than HG18 only) and, for all-genes queries, the gene
	 * ID. The transcript name attribute switches at mirror version 77.
	 */
	private String createTranscriptDetailQuery(String id) {
	    String xmlQuery =   "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE Query><Query "+
	            " virtualSchemaName = \"default\" formatter = \"TSV\" header = \"0\" uniqueRows = \"0\" count = \"\" datasetConfigVersion = \"0.6\" >" +
	            "<Dataset name = \"" + speciesEnsembl + "\" interface = \"default\" >";
	    if (id!=null && !id.isEmpty()) {
            xmlQuery+="<Filter name = \"ensembl_gene_id\" value = \"" + id + "\"/>";
        }
	    if (BiomartMirrorManager.getVersion(chromosome.getSpecies(),chromosome.getVersion())<=54) {
	        xmlQuery+="<Filter name = \"with_entrezgene\" excluded = \"0\"/>";
    		}
        xmlQuery+="<Filter name = \"chromosome_name\" value = \"" + chromosome.getName() + "\"/>";
		xmlQuery+="<Attribute name = \"transcript_biotype\" />" +
	                "<Attribute name = \"ensembl_transcript_id\" />"+
	                "<Attribute name = \"transcript_status\" />";
		if (BiomartMirrorManager.getVersion(chromosome.getSpecies(),chromosome.getVersion())>=77) {
			xmlQuery+="<Attribute name = \"external_transcript_name\" />";
		} else {
			xmlQuery+="<Attribute name = \"external_transcript_id\" />";
		}
	    // This condition must match the one in parseTranscriptDetails, which reads column 4 as
	    // RefSeq only under it.
	    if (chromosome.getSpecies().equals(new Human()) && chromosome.getVersion()!=Human.Version.HG18.id) {
	        xmlQuery+="<Attribute name = \"refseq_mrna\" />";
	    }
	    if (id==null || id.isEmpty()) {
            xmlQuery+="<Attribute name = \"ensembl_gene_id\" />";
        }
	       xmlQuery+="</Dataset>" +
	                "</Query>"; 
	       return encodeQuery(xmlQuery);
	       
	}

	@Override
	public int getSize()
	{
		return genesTree.size();
	}

	@Override
	public Gene getGene(int index)
	{
		// Indexes into the tree's own ordering, which need not match genesList's ID order.
		return genesTree.getAll().get(index);
	}

	@Override
	public List<Gene> getAll()	{return genesTree.getAll();}

	/**
	 * Gets the Ensembl biomart query for gene reference (DNA) region 
	 * @param geneId	ENSEMBL gene ID
	 * @return	A String containing the biomart query
	 */
	private String createGeneReferenceQuery(String geneId)
	{
		String xmlQuery = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE Query><Query  "+
				"virtualSchemaName = \"default\" formatter = \"FASTA\" header = \"0\" uniqueRows = \"0\" count = \"\" datasetConfigVersion = \"0.6\" >" +
				"<Dataset name = \"" + speciesEnsembl + "\" interface = \"default\" >" +
				"<Filter name = \"ensembl_gene_id\" value = \"" + geneId + "\"/>" +
				"<Filter name = \"chromosome_name\" value = \"" + chromosome.getName() + "\"/>" +
				"<Attribute name = \"ensembl_gene_id\" />" +
				"<Attribute name = \"gene_exon_intron\" />" +
				"</Dataset>" +
				"</Query>";
		try
		{
			xmlQuery = URLEncoder.encode(xmlQuery, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			Utils.logException(e);
			return "";
		}
		
		return xmlQuery;
	}
	
	/**
	 * Returns the reference (DNA) sequence of a gene
	 * @param gene	The gene object
	 * @return	The DNA sequence
	 */
	public String getGeneReference(Gene gene)
	{
		File result = null;
		try
		{
			result = Biomart.makeBioMartQuery(chromosome.getSpecies(),createGeneReferenceQuery(gene.getId()),false,version,"EnsGene");
		} 
		catch (IOException e)
		{
			Utils.logException(e);
		}
		
		if (result==null)
		{
			Utils.warning("Could not find gene "+gene.getName()+" reference");
			return "";
		}
		Utils.info("Got gene reference");
		
		StringBuilder reference = new StringBuilder();		
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(result));
			
			String line="";
			while ((line=in.readLine())!=null)
			{
				// Lines starting with '>' are FASTA headers and are dropped, as are empty lines.
				if (!line.isEmpty()&& line.charAt(0)!='>')
					reference.append(line);
			}			
		}
		catch (Exception e)
		{
			Utils.logException(e);
		}
		finally {
			if (in!=null)
				try {in.close();}
				catch(IOException e) {Utils.logException(e);}
		}
		
		return reference.toString();
	}	

	/**
	 * Loads the transcript subtype through biomart
	 * @param transcripts	list of transcripts
	 * @param geneId	ID of the gene containing the transcripts
	 * @return	number of visible transcripts
	 */
	private int loadTranscriptType(List<Transcript> transcripts,String geneId)
	{
		File result = null;
		long start = System.currentTimeMillis();
		try {
			result = Biomart.makeBioMartQuery(chromosome.getSpecies(),createTranscriptDetailQuery(geneId),true,version,"EnsGene");
		} 
		catch (IOException e)
		{
			Utils.logException(e);
		}
		System.out.println("Loaded transcript type in "+ (System.currentTimeMillis()-start));
		
		if (result==null) {
			Utils.warning("No answer from biomart for transcript type");
			return 0;
		}
			
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(result));
			String line="";
			while ((line=in.readLine())!=null) {
				String [] tokens = line.split("\t",-1);
				// Rows are matched to transcripts by ID inside parseTranscriptDetails; rows for
				// other transcripts change nothing.
				parseTranscriptDetails(transcripts, tokens);
			}
			return setVisibleTranscripts(transcripts);
		} catch (MalformedURLException e){
			Utils.logException(e);
		} catch (IOException e){
			Utils.logException(e);
		}
		finally {
			if (in!=null)
				try {in.close();}
				catch(IOException e) {Utils.logException(e);}
		}
		
		return 0;
	}

	/**
	 * Makes visible only protein-coding transcripts with status Known. If none qualify, every
	 * transcript is made visible instead. For example, three transcripts with one Known protein
	 * give 1; with none qualifying they give 3.
	 */
	private int setVisibleTranscripts(List<Transcript> transcripts) {
		int visible = 0;
		boolean hasVisible = false;
		for (Transcript transcript : transcripts) {
			if (transcript.getType()==Type.Protein && transcript.getStatus()==Transcript.Status.Known) {
				hasVisible = true;
				transcript.setVisible(true);
				visible++;
			} else {
				transcript.setVisible(false);
			}
		}
		if (!hasVisible) {
			for (Transcript transcript : transcripts) {
				transcript.setVisible(true);
				visible++;
			}
		}
		return visible;
	}

	/**
	 * Updates every transcript whose ID equals column 1. The biotype in column 0 sets its Type,
	 * column 2 its status and column 3 its name. When several rows share a transcript, for example
	 * one per RefSeq ID, the last row's values stay.
	 */
	private void parseTranscriptDetails(List<Transcript> transcripts, String[] tokens) {
		if (tokens.length>=3)
		{
			for (Transcript transcript : transcripts) {
				if(transcript.getId().equals(tokens[1])) {
					// Biotype strings must match exactly, case included; any string not in this
					// chain, the empty string among them, ends at Type.Other.
					if (tokens[0].equals("protein_coding")) {
						transcript.setType(Type.Protein);
					} else {
						if (tokens[0].equals("processed_transcript")) {
							transcript.setType(Type.ProcessedTranscript);
						} else {
							if (tokens[0].equals("pseudogene")) {
								transcript.setType(Type.PseudoGene);
							} else {
								if (tokens[0].equals("retained_intron")) {
									transcript.setType(Type.RetainedIntron);
								} else {
									if (tokens[0].equals("nonsense_mediated_decay")) {
										transcript.setType(Type.NonsenseMediatedDecay);
									}
									else {
										if (tokens[0].equals("lincRNA")) {
											transcript.setType(Type.LincRNA);
										}
										else {
											if (tokens[0].equals("retrotransposed")) {
												transcript.setType(Type.Retrotransposed);
											} else  {
												if (tokens[0].equals("unprocessed_pseudogene")) {
													transcript.setType(Type.UnprocessedPseudoGene);
												} else {
													if (tokens[0].equals("processed_pseudogene")) {
														transcript.setType(Type.ProcessedTranscript);
													} else {
														if (tokens[0].equals("non_coding")) {
															transcript.setType(Type.NonCoding);
														} else {
															if (tokens[0].equals("polymorphic_pseudogene")) {
																transcript.setType(Type.PolymorphicPseudogene);
															} else {
																if (tokens[0].equals("unitary_pseudogene")) {
																	transcript.setType(Type.UnitaryPseudogene);
																} else {
																	if (tokens[0].equals("snRNA")) {
																		transcript.setType(Type.SmallRNA);
																	} else  {
																		if (tokens[0].equals("miRNA")) {
																			transcript.setType(Type.MicroRNA);
																		} else  {
																			if (tokens[0].equals("antisense")) {
																				transcript.setType(Type.Antisense);
																			} else {
																				if (tokens[0].equals("misc_RNA")) {
																					transcript.setType(Type.MiscRNA);
																				} else {
																					if (tokens[0].equals("snoRNA")) {
																						transcript.setType(Type.SmallNuRNA);
																					} else {
																						if (tokens[0].equals("rRNA")) {
																							transcript.setType(Type.RiboRNA);
																						} else  {
																							if (tokens[0].equals("Mt_tRNA")) {
																								transcript.setType(Type.MtRNA);
																							}  else  {
																								if (tokens[0].equals("transcribed_unprocessed_pseudogene")) {
																									transcript.setType(Type.TranscribedUnprocessedPseudoGene);
																								} else  {
																									if (tokens[0].equals("sense_overlapping")) {
																										transcript.setType(Type.SenseOverlap);
																									} else {
																										if (tokens[0].equals("sense_intronic")) {
																											transcript.setType(Type.SenseIntronic);
																										} else {
																											if (tokens[0].equals("transcribed_processed_pseudogene")) {
																												transcript.setType(Type.TranscribedProcessedPseudoGene);
																											} else  {
																												if (tokens[0].equals("IG_C_gene")) {
																													transcript.setType(Type.IG_C);
																												} else  {
																													if (tokens[0].equals("IG_D_gene")) {
																														transcript.setType(Type.IG_D);
																													} else {
																														if (tokens[0].equals("IG_J_gene")) {
																															transcript.setType(Type.IG_J);
																														} else  {
																															if (tokens[0].equals("IG_LV_gene")) {
																																transcript.setType(Type.IG_LV);
																															} else  {
																																if (tokens[0].equals("IG_V_gene")) {
																																	transcript.setType(Type.IG_V);
																																} else  {
																																	if (tokens[0].equals("TR_C_gene")) {
																																		transcript.setType(Type.TR_C);
																																	} else  {
																																		if (tokens[0].equals("TR_D_gene")) {
																																			transcript.setType(Type.TR_D);
																																		} else  {
																																			if (tokens[0].equals("TR_J_gene")) {
																																				transcript.setType(Type.TR_J);
																																			} else  {
																																				if (tokens[0].equals("TR_V_gene")) {
																																					transcript.setType(Type.TR_V);
																																				} else  {
																																					if (tokens[0].equals("IG_C_pseudogene")) {
																																						transcript.setType(Type.IG_C_PseudoGene);
																																					} else  {
																																						if (tokens[0].equals("IG_D_pseudogene")) {
																																							transcript.setType(Type.IG_D_PseudoGene);
																																						} else  {
																																							if (tokens[0].equals("IG_J_pseudogene")) {
																																								transcript.setType(Type.IG_J_PseudoGene);
																																							} else  {
																																								if (tokens[0].equals("IG_LV_pseudogene")) {
																																									transcript.setType(Type.IG_LV_PseudoGene);
																																								} else  {
																																									if (tokens[0].equals("IG_V_pseudogene")) {
																																										transcript.setType(Type.IG_V_PseudoGene);
																																									} else  {
																																										if (tokens[0].equals("TR_C_pseudogene")) {
																																											transcript.setType(Type.TR_C_PseudoGene);
																																										} else  {
																																											if (tokens[0].equals("TR_D_pseudogene")) {
																																												transcript.setType(Type.TR_D_PseudoGene);
																																											} else  {
																																												if (tokens[0].equals("TR_J_pseudogene")) {
																																													transcript.setType(Type.TR_J_PseudoGene);
																																												} else  {
																																													if (tokens[0].equals("TR_V_pseudogene")) {
																																														transcript.setType(Type.TR_V_PseudoGene);
																																													} else  {
																																														if (tokens[0].equals("non_stop_decay")) {
																																															transcript.setType(Type.NonStopDecay);
																																														} else  {
																																															if (tokens[0].equals("3prime_overlapping_ncrna")) {
																																																transcript.setType(Type.Prime3OverlappingNCRNA);
																																															} else 																																														
																																															{
																																																transcript.setType(Type.Other);
																																															}
																																														}
																																													}
																																												}
																																											}
																																										}
																																									}
																																								}
																																							}
																																						}
																																					}
																																				}
																																			}
																																		}
																																	}
																																}
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					
					// Status words are mapped by getType, which falls back to Experimental.
					transcript.setStatus(getType(tokens[2]));
					transcript.setName(tokens[3]);
					// Column 4 holds RefSeq only when createTranscriptDetailQuery requested it
					// under the same condition.
					if (chromosome.getSpecies().equals(new Human()) && chromosome.getVersion()!=Human.Version.HG18.id) {
						transcript.setRefSeqName(tokens[4]);
					}
				}
			}
		}	
	}

	/**
	 * Matches KNOWN and NOVEL ignoring case; every other value, empty included, maps to
	 * Experimental.
	 */
	private Status getType(String type)
	{
		if (type.equalsIgnoreCase("KNOWN")) {
			return Transcript.Status.Known;
		}
		if (type.equalsIgnoreCase("NOVEL")) {
			return Transcript.Status.Novel;
		}
		return Transcript.Status.Experimental;
	}


	
	/**
	 * Loads one gene's transcripts on demand and is synchronized so concurrent callers do not load
	 * the same gene twice. Genes with an empty ID, with transcripts already, or marked complete
	 * are skipped, and the method returns true. Otherwise it queries exon rows for this gene with
	 * onlineCache false, then loads their types and finishes the gene; it returns false on a
	 * missing result, a "Query ERROR" line or a parse failure.
	 */
	@Override
	public synchronized boolean loadGeneDetails(Gene gene) {
		if (!gene.getId().isEmpty() && gene.getTranscripts()<=0 && !gene.isComplete()) { 
			File result = null;
			long start = System.currentTimeMillis();
			try
			{
				result = Biomart.makeBioMartQuery(chromosome.getSpecies(),createGeneDetailQuery(gene.getId()),true,false,version,false,"EnsGene");
			} 
			catch (IOException e)
			{
				Utils.logException(e);
			}
			System.out.println("Loaded all transcripts for loadGeneDetails "+ (System.currentTimeMillis()-start));
			
			if (result==null) {
				Utils.warning("No answer from biomart for gene details");
				return false;
			}
				
			// Transcripts are built in a separate list and handed to the gene only in finishGene.
			ArrayList<Transcript> transcripts = new ArrayList<Transcript>();
			
			BufferedReader in = null;
			String line="";
			try {
				in = new BufferedReader(new FileReader(result));
			
				while ((line=in.readLine())!=null) {
					// Error where cache is messed up
					if (line.startsWith("Query ERROR")) {
						return false;
					}
					String [] tokens = line.split("\t",-1);
					// Per-gene rows carry no gene ID column, so every row is filed under this
					// gene.
					parseTranscript(gene, transcripts, tokens);	
					}
					
			}
			catch (Exception e){
				Utils.logException(e);
				Utils.logException(new Exception(line));
				return false;
			}
			finally {
				if (in!=null)
					try {in.close();}
					catch(IOException e) {Utils.logException(e);}
			}
			// A failed type load returns 0 visible, and finishGene then limits nothing.
			int visible = loadTranscriptType(transcripts,gene.getId());
			finishGene(gene, transcripts, visible);
		}
		return true;		
	}


	/**
	 * Sorts the transcripts by name and caps how many stay visible. It gives the transcripts to
	 * the gene only when the gene has none yet. It then selects the first visible transcript in
	 * the gene's order, or index 0 when none is visible, and marks the gene complete.
	 */
	private void finishGene(Gene gene, List<Transcript> transcripts,int visible) {
		Collections.sort(transcripts, new Comparator<Transcript>() {
			public int compare(Transcript o1, Transcript o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		selectVisibleTranscripts(transcripts,visible);
		if (gene.getTranscripts()==0) {
			for (Transcript transcript : transcripts) {
				gene.addTranscript(transcript);
			}
		}
		// Stays 0 when no transcript is visible.
		int selected = 0;
		for (int i = 0; i<gene.getTranscripts();i++) {
			Transcript transcript = gene.getTranscript(i);
			if (transcript.isVisible()) {
				selected = i;
				break;
			}
		}
		gene.setSelectedTranscript(selected);
		gene.setComplete(true);
	}


	/**
	 * Finds the transcript whose ID is in column 0 or creates one, named by its ID until the
	 * details step renames it. It then adds one exon built from the row. Positions are made
	 * zero-based, and an empty optional field parses to 0 and becomes -1, meaning absent. For
	 * example, "1001" gives 1000 and "" gives -1. Each stop value is read only when its start is
	 * present.
	 */
	private void parseTranscript(Gene gene, List<Transcript> transcripts,
			String[] tokens) {
		Transcript transcript=null;
		
		for (Transcript trans : transcripts) {
			if (trans.getId().equals(tokens[0])) {
				transcript = trans;
				break;
			}
		}
		
		if (transcript==null) {
			transcript = new Transcript(gene);
			transcript.setId (tokens[0]);
			transcript.setName(tokens[0]);
			transcript.setReverse(gene.isReverse());
			transcripts.add(transcript);
		}
		Exon exon = new Exon(Integer.parseInt(tokens[1])-1,Integer.parseInt(tokens[2])-1);
		int utr5Start = Utils.parseInt(tokens[3],0)-1;
		exon.setUtr5Start(utr5Start);
		if (utr5Start>=0)
		{
			exon.setUtr5Stop(Utils.parseInt(tokens[4],0)-1);
		}
		int utr3Start = Utils.parseInt(tokens[5],0)-1;
		exon.setUtr3Start(utr3Start);
		if (utr3Start>=0)
		{
			exon.setUtr3Stop(Utils.parseInt(tokens[6],0)-1);
		}
		
		// Eleven columns means the coding and CDS fields are present; a CDS start is read only
		// when a coding start exists.
		if (tokens.length>=11) {
			// Coding and CDS columns are only present in some queries
			int codingStart = Utils.parseInt(tokens[7],0)-1;
			exon.setCodingStart(codingStart);
			if (codingStart>=0) {
				exon.setCodingStop(Utils.parseInt(tokens[8],0)-1);
				int cdsStart = Utils.parseInt(tokens[9],0)-1;
				exon.setCdsStart(cdsStart);
				if (cdsStart>=0) {
					exon.setCdsStop(Utils.parseInt(tokens[10],0)-1);
				}
			}
		}
		transcript.addExon(exon);
	}

	/**
	 * Sorts a copy so the transcripts' own order is untouched. Non-protein transcripts come before
	 * protein ones, and longer total exon length comes first within each group. When more than
	 * five are visible, the first five visible transcripts in that order stay visible. For
	 * example, with 7 the counter starts at 5 and reaches 0 at the fifth; the sixth and seventh
	 * push it below zero and are hidden.
	 */
	private void selectVisibleTranscripts(List<Transcript> transcripts, int visible) {
		
		// Limits the number of visible transcripts, in the sorted order below
		List<Transcript> transcripts2 = new ArrayList<Transcript>(transcripts);
		Collections.sort(transcripts2,new Comparator<Transcript>() {
			public int compare(Transcript o1, Transcript o2) {
				if (o1.getType()==Type.Protein && o2.getType()!=Type.Protein) {
					return 1;
				}
				if (o2.getType()==Type.Protein && o1.getType()!=Type.Protein) {
					return -1;
				}
				return o2.getExonLength()-o1.getExonLength();
			}
		});
		if (visible>5) {
			visible = 5;
			for (Transcript transcript : transcripts2) {
				if (transcript.isVisible()) {
					visible--;
				}
				if (visible<0) {
					transcript.setVisible(false);
				}
			}
		}
	}

	@Override
	public String getTranscriptSearchUrl() {
		// The URL ends with "t=" so that callers can append a transcript ID.
		String baseUrl = BiomartMirrorManager.getEnsemblWebsite(chromosome.getSpecies(),chromosome.getVersion());
		return baseUrl+"/"+chromosome.getSpecies().getName()+"/Transcript/Summary?db=core;t=";
	}
	
	/**
	 * Builds the gene summary URL for any species and version without an instance; callers append
	 * a gene ID after "g=".
	 */
	public static String getGeneSearchUrlStatic(Species species,int version) {
		String baseUrl = BiomartMirrorManager.getEnsemblWebsite(species,version);
		return baseUrl+"/"+species.getName()+"/Gene/Summary?db=core;g=";
	}


	@Override
	public String getGeneSearchUrl() {
		return getGeneSearchUrlStatic(chromosome.getSpecies(), chromosome.getVersion());
	}

	

	@Override
	public List<Gene> getRegion(int start, int end) {
		// Answered by the interval tree; boundary handling follows RegionTree.getIntervals.
		return genesTree.getIntervals(start,end);
	}
	
	@Override
	public boolean isReady() { return valid;}

	@Override
	public String getName()
	{
		return "Biomart(Ensembl) Genes";
	}
	
	@Override
	public Chromosome getChromosome()
	{
		return chromosome;
	}
	
	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public String getSpecies() {
		// Returns the BioMart dataset name, not the species' display name.
		return speciesEnsembl;
	}
	
	/**
	 * Holds no open resources; every reader is closed where it is opened.
	 */
	@Override
	public void close()
	{
		
	}
	
	private static final Comparator<Gene> ENTREZ_COMPARATOR = new Comparator<Gene>()
	{
		@Override
		public int compare(Gene o1, Gene o2)
		{
			// Orders by subtracting Entrez IDs; genes without one (-1) come first.
			return o1.getEntrezId()-o2.getEntrezId();
		}
	};
	
	/**
	 * Typed on Region so that getGeneByName can search with a bare Region key.
	 */
	private static final Comparator<Region> NAME_COMPARATOR = new Comparator<Region>()
	{
		@Override
		public int compare(Region o1, Region o2)
		{
			return o1.getName().compareTo(o2.getName());
		}
	};
	
	/**
	 * An instance field, yet it is initialized before the constructor body runs, so getGenes can
	 * use it during construction.
	 */
	private final Comparator<Gene> GENE_ID_COMPARATOR = new Comparator<Gene>()
	{
		@Override
		public int compare(Gene o1, Gene o2)
		{
			return o1.getId().compareTo(o2.getId());
		}
	};

	@Override
	public Gene getGeneByName(String name)
	{
		// Only the name matters to NAME_COMPARATOR; the -1 bounds are placeholders. Matching is
		// exact and case-sensitive, and when names repeat, any one of the matching genes may be
		// returned.
		Region key = new Region(-1,-1,name);
		int index = Collections.binarySearch(geneNameList,key,NAME_COMPARATOR);
		if (index>=0)
		{
			return geneNameList.get(index);
		}
		return null;
	}
	
	@Override
	public Gene getGeneByEntrezId(int id)
	{
		Gene key = new Gene();
		key.setEntrezId(id);
		// When several genes share an Entrez ID, any one of them may be returned; searching for -1
		// can return a gene that has no Entrez ID.
		int index = Collections.binarySearch(genesEntrezList,key,ENTREZ_COMPARATOR);
		if (index>=0)
		{
			return genesEntrezList.get(index);
		}
		return null;		
	}

	
	@Override
	public Gene getGeneById(String geneId)
	{
		// Only the ID is compared, so the empty name and zero bounds of the key do not affect the
		// search.
		Gene key = new Gene(this, chromosome, geneId, "", 0, 0);
		int index = Collections.binarySearch(genesList,key,GENE_ID_COMPARATOR);
		if (index>=0)
		{
			return genesList.get(index);
		}
		return null;		
	}
	
	public static boolean supportsSpecies(Species species, int version)
	{
		// A species and version are supported when BioMartMirrorManager lists at least one mirror
		// for them.
		return !BiomartMirrorManager.getMirrors(species,version).isEmpty();
	}
}
