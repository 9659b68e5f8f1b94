/*
 * Keeps a list of region groups, each a named, switchable set of BED file sources, and mirrors
 * structural changes into an XML file. The constructor loads that file, accepting either a root of
 * region elements or an older rois root whose bed entries each become a one-source group; the
 * mutating methods then rewrite the whole file through saveXML. Files inside the project's roi
 * folder are stored relative to it, and cloning or importing from another instance copies such
 * files into this instance's folder. Queries address groups and sources by list position, and
 * parsed BED content is cached per source on first read.
 */
package genetics.apps.framework.data.internal.roi;

import genetics.lib.data.annotations.bed.BedRegionReader;
import genetics.lib.data.annotations.bed.BedWriter;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;
import genetics.lib.tools.XMLTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegionsOfInterest
{
	/**
	 * The project's roi folder, or null when no project folder was given, in which case stored
	 * paths stay absolute.
	 */
	private final File bedFolder;
	/**
	 * XML file backing the group list; null turns off both loading and saving.
	 */
	private final File regionFile;
	
	/**
	 * Position matters: the index-based getters and setters below address groups by their place in
	 * this list.
	 */
	private List<RegionGroupContainer> regions = new ArrayList<>();
	
	/**
	 * In-memory instance with no folder and no backing file, so nothing is read or written.
	 */
	public RegionsOfInterest()
	{
		this(null, null);
	}
	
	/**
	 * The folder is set before loadXML because the loaders resolve relative bed paths against it.
	 */
	public RegionsOfInterest(File regionFile, String projectFolder)
	{
		if(projectFolder != null)
		{
			bedFolder = new File(projectFolder + File.separatorChar + "roi");
			// Its result is ignored, so an existing folder is fine.
			bedFolder.mkdirs();
		}
		else
			bedFolder = null;
			
		this.regionFile = regionFile;
		if(regionFile != null)
			loadXML();
	}
	
	/**
	 * Replaces this instance's groups with copies of the source's groups, copying BED files that
	 * sit in the source's roi folder into this one, then saves.
	 */
	public void clone(RegionsOfInterest sourceRegions)
	{
		regions.clear();
		
		for(RegionGroupContainer region : sourceRegions.regions)
			regions.add(cloneGroup(region, sourceRegions.bedFolder));
		
		saveXML();
	}

	private RegionGroupContainer cloneGroup(RegionGroupContainer region, File sourceBedFolder)
	{
		RegionGroupContainer roi = new RegionGroupContainer();
		
		roi.activated = region.activated;
		roi.name = region.name;
		
		for(RegionFileSource source : region.sources)
			roi.sources.add(cloneSource(source, sourceBedFolder));
		
		return roi;
	}
	
	/**
	 * Metadata is copied field by field but the parsed region cache is not, so the copy reads its
	 * file again on first use.
	 */
	private RegionFileSource cloneSource(RegionFileSource source, File bedFolderSource)
	{
		RegionFileSource temp = new RegionFileSource();
		temp.name = source.name;
		temp.geneId = source.geneId;
		temp.geneName = source.geneName;
		temp.activated = source.activated;
		temp.chromosome = source.chromosome;
		temp.transcriptId = source.transcriptId;
		
		
		if( bedFolderSource != null && // Check we actually have a source folder
			source.file.getAbsolutePath().startsWith(bedFolderSource.getAbsolutePath())) // Check whether the file lies in the source bed folder
		{
			// Example: source folder /a/roi and file /a/roi/sub/x.bed give sub/x.bed, so the copy
			// lands at this roi folder plus sub/x.bed, keeping subfolders.
			String url = source.file.getAbsolutePath().replace(bedFolderSource.getAbsolutePath() + File.separatorChar, "");
			temp.file = new File(bedFolder.getAbsolutePath() + File.separatorChar + url);
			FileTools.copyFile(source.file.getAbsolutePath(), temp.file.getAbsolutePath());
		}
		else if(bedFolderSource == null)
		{
			String newFile = bedFolder.getAbsolutePath() + File.separatorChar + source.file.getName();
			temp.file = new File(newFile);
			FileTools.copyFile(source.file.getAbsolutePath(), temp.file.getAbsolutePath());
		}
		else
			temp.file = source.file;
		
		return temp;
	}
	
	/**
	 * Adds copies of source groups whose name matches none of this instance's groups; matching is
	 * by name only, so a same-named group with different files is not added. Saves only if at
	 * least one group was added.
	 */
	public void addMissingRegions(RegionsOfInterest sourceRegions)
	{
		boolean changed = false;
		for(RegionGroupContainer region : sourceRegions.regions)
		{
			boolean present = false;
			for(RegionGroupContainer myRegion : regions)
			{
				if(myRegion.name.equals(region.name))
				{
					present = true;
					break;
				}				
			}
			
			if(!present)
			{
				RegionGroupContainer roi = new RegionGroupContainer();
				roi.name = region.name;
				roi.activated = region.activated;
				for(RegionFileSource source : region.sources)
					roi.sources.add(cloneSource(source, sourceRegions.bedFolder));
				regions.add(roi);
				changed = true;
			}
		}
		
		if(changed)
			saveXML();
	}
	
	/**
	 * Rebuilds the group list from regionFile. A missing file is warned about and written out as
	 * an empty regions document, which the parse below then reads.
	 */
	private void loadXML()
	{
		if(regionFile == null)
			return;
		
		regions.clear();
		DocumentBuilderFactory docBuilderFactory;
		DocumentBuilder docBuilder;
		
		if(!regionFile.exists())
		{
			Utils.warning("Could not load RoI file: " + regionFile.getAbsolutePath());
			saveXML();
		}
		try
		{
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Reject DTDs so no external entities are resolved
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(regionFile);
			doc.getDocumentElement().normalize();
			
			// Both loaders run, but each checks the root element name first, so at most one of
			// them adds groups.
			loadLegacy(doc);
			loadRegions(doc);
			
			
		}
		catch (FileNotFoundException e)
		{

		}
		catch (Exception e){
			// A zero-length file cannot be parsed; it is rewritten as an empty regions document
			// instead of being logged.
			if(regionFile.length() == 0)
				saveXML();
			else
				Utils.logException(e);
		}
	}

	private void loadRegions(Document doc)
	{
		if(doc.getDocumentElement().getNodeName().equals("regions"))
		{
			regions = loadRegionGroups(doc.getDocumentElement(), bedFolder.getAbsolutePath() + File.separatorChar);
		}
		
	}
	
	/**
	 * Builds a group for each direct child named region; other children, including whitespace text
	 * nodes, are skipped. bedFolder must end with a separator because bed paths are appended to it
	 * directly.
	 */
	public static List<RegionGroupContainer> loadRegionGroups(Node root, String bedFolder)
	{
		List<RegionGroupContainer> groups = new ArrayList<>();
		
		for(int i = 0; i < root.getChildNodes().getLength(); i++)
		{
			Node node = root.getChildNodes().item(i);
			if(!node.getNodeName().equals("region"))
				continue;
			
			RegionGroupContainer roi = loadGroup(node, bedFolder);
			groups.add(roi);
		}
		
		return groups;
	}
	
	private static RegionGroupContainer loadGroup(Node node, String bedFolder)
	{
		RegionGroupContainer roi = new RegionGroupContainer();
		roi.name = XMLTools.getNodeValue(node, "name");
		// An empty activated value counts as active; any other value activates only if it equals
		// true ignoring case.
		roi.activated = XMLTools.getNodeValue(node, "activated").isEmpty() ? true : XMLTools.getNodeValue(node, "activated").toLowerCase().equals("true");
		
		roi.sources = getSources((Element)node, bedFolder);
		
		return roi;
	}
	
	/**
	 * Older files have a rois root with bed entries under it; each entry becomes its own group,
	 * named and switched like the source.
	 */
	private void loadLegacy(Document doc)
	{
		if(doc.getDocumentElement().getNodeName().equals("rois"))
		{
			List<RegionFileSource> sources = getSources(doc.getDocumentElement(), bedFolder.getAbsolutePath() + File.separatorChar);
			
			for(RegionFileSource source : sources)
				regions.add(createGroupFromSource(source));
		}
	}
	
	private RegionGroupContainer createGroupFromSource(RegionFileSource source)
	{
		RegionGroupContainer roi = new RegionGroupContainer();
		roi.name = source.name;
		roi.activated = source.activated;
		roi.sources.add(source);
		return roi;
	}
	
	private static List<RegionFileSource> getSources(Element element, String bedFolder)
	{
		// getElementsByTagName searches all descendants, not just direct children, so nested bed
		// elements are picked up too.
		NodeList beds = element.getElementsByTagName("bed");
		List<RegionFileSource> sources = new ArrayList<>();
		
		for(int i = 0; i < beds.getLength(); i++)
		{
			Node node = beds.item(i);
			String path = XMLTools.getNodeValue(node, "file");
			// Entries without a file value are dropped.
			if(!path.isEmpty())
			{
				RegionFileSource source = new RegionFileSource();
				// The path is first tried relative to the roi folder, matching how
				// createRegionElement writes files inside it; if no such file exists the path is
				// used as given, which covers absolute paths.
				File relativeFile = new File(bedFolder + path);
				if(relativeFile.exists())
					source.file = relativeFile;
				else
					source.file = new File(path);
				
				
				source.name = XMLTools.getNodeValue(node, "name");
				source.geneName = XMLTools.getNodeValue(node, "geneName");
				source.geneId = XMLTools.getNodeValue(node, "geneId");
				source.transcriptId = XMLTools.getNodeValue(node, "transcriptId");
				
				source.activated = XMLTools.getNodeValue(node, "activated").isEmpty() ? true : XMLTools.getNodeValue(node, "activated").toLowerCase().equals("true");
				source.chromosome = getChromosome(XMLTools.getNodeValue(node, "chromosome"));
				sources.add(source);
			}
		}
		
		return sources;
	}
	
	/**
	 * Parses the text createRegionElement writes, species name, chromosome name and version name
	 * separated by single spaces, or an older two-number form read as a human chromosome number
	 * and version number. Any other token count, null or empty text gives null.
	 */
	public static Chromosome getChromosome(String description)
	{
		if(description != null && !description.isEmpty())
		{
			String[] tokens = description.split(" ");
			
			if(tokens.length == 2)	// legacy option, human chromosome number and version
			{
				// -1 marks a token that did not parse; if either is -1 the result is null.
				// Example: "7 1" yields a human chromosome built from number 7 and version 1.
				int number = Utils.parseInt(tokens[0], -1);

				int version = Utils.parseInt(tokens[1], -1);
			
				if(number != -1 && version != -1)
				{
					Human human = new Human();
					return new Chromosome(human, number, version);
				}
				else
					return null;
			}
			else if(tokens.length == 3)
			{
				// The species resolves the version name to its id and then looks the chromosome up
				// by name; a chromosome name containing a space gives four tokens and falls
				// through to null.
				Species species = Species.getSpecies(tokens[0]);
				int version = species.getVersionId(tokens[2]);
				return species.getChromosome(tokens[1], version);
			}
			else
				return null;
		}
		else
			return null;
	}

	public boolean isRegionActivated(int index)
	{
		return regions.get(index).activated;
	}
	
	/**
	 * Switches the group at index, not a source, and saves; the sources' own flags are untouched.
	 */
	public void setSourceIsActivated(int index, boolean activated)
	{
		regions.get(index).activated = activated;
		saveXML();
	}

	/**
	 * Renames the group at index, not a source, and saves.
	 */
	public void setSourceName(int index, String name)
	{
		regions.get(index).name = name;
		saveXML();
	}
	
	public String getRegionName(int region)
	{
		return regions.get(region).name;
	}

	public String getSourceName(int region, int source)
	{
		return regions.get(region).sources.get(source).name;
	}
	
	public String getSourceGeneName(int region, int source)
	{
		return regions.get(region).sources.get(source).geneName;
	}
	
	public String getSourceTranscriptId(int region, int source)
	{
		return regions.get(region).sources.get(source).transcriptId;
	}
	
	public Chromosome getSourceChromosome(int region, int source)
	{
		return regions.get(region).sources.get(source).chromosome;
	}
	
	/**
	 * A chromosome is reported only for a group with exactly one source; empty or multi-source
	 * groups give null, as does a single source with no chromosome.
	 */
	public Chromosome getGroupChromosome(int region)
	{
		RegionGroupContainer group = regions.get(region);
		if(group.sources.size() != 1)
			return null;
		else
			return group.sources.get(0).chromosome;
	}
	
	public String getSourceGeneId(int region, int source)
	{
		return regions.get(region).sources.get(source).geneId;
	}
	
	

	/**
	 * Serialises the whole group list as an indented regions document without an XML declaration,
	 * first into a string and then into regionFile as UTF-8, replacing its content. Synchronized
	 * so two saves on the same instance do not write at once.
	 */
	private synchronized void saveXML()
	{
		if(regionFile == null)
			return;
		
		try
		{
			 
			// A creation failure is only printed; the write below still runs and logs its own
			// error.
			if (!regionFile.exists())
				FileTools.createFile(regionFile.getAbsolutePath());
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		try
		{ 
			// Initialize the document builder
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element root = doc.createElement("regions");
			doc.appendChild(root);
			
			for(RegionGroupContainer roi : regions)
			{ 
				Element region = createRegionElement(doc, roi, bedFolder);
				root.appendChild(region);
			}
			// Output the XML
			 
			// set up a transformer
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			// create string from xml tree
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(regionFile),  "UTF-8");
		
			out.write(sw.toString());
			out.close();
		}
		catch (Exception e)
		{
			Utils.logException(e);
		}	
	}

	/**
	 * Builds one region element with name and activated attributes and a bed child per source.
	 * Paths inside bedFolder are written relative to it, so roi/sub/x.bed becomes sub/x.bed, which
	 * getSources resolves back against the same folder. The chromosome attribute is left out when
	 * unknown and otherwise holds the three space-separated names getChromosome reads.
	 */
	public static Element createRegionElement(Document doc, RegionGroupContainer roi, File bedFolder)
	{
		Element region = doc.createElement("region");
		region.setAttribute("name", roi.name);
		region.setAttribute("activated", "" + roi.activated);
		
		for(RegionFileSource source : roi.sources)
		{
			Element child = doc.createElement("bed");
			String file = source.file.getAbsolutePath();
			if(bedFolder != null)
			file = file.replace(bedFolder.getAbsolutePath()  + File.separatorChar, "");
			child.setAttribute("file", file);
			child.setAttribute("name", source.name);
			child.setAttribute("geneName", source.geneName);
			child.setAttribute("geneId", source.geneId); 
			child.setAttribute("transcriptId", source.transcriptId);
			if(source.chromosome != null)
				child.setAttribute("chromosome", source.chromosome.getSpecies().getName() + " " + source.chromosome.getName() + " " + source.chromosome.getVersionName());
			
			child.setAttribute("activated", source.activated + "");
			region.appendChild(child);
		}
		
		return region;
	}

	public int getRegions()
	{
		return regions.size();
	}

	public int getRegionSources(int index)
	{
		return regions.get(index).sources.size();
	}
	
	/**
	 * Counts sources, not groups: each existing file in an active group counts once, whatever the
	 * source's own activated flag. The count can change as files appear or vanish, subject to the
	 * ten-second existence cache.
	 */
	public int getUsableRegions()
	{
		int total = 0;
		for(RegionGroupContainer region : regions)
		{
			if(region.activated)
			{
				for(RegionFileSource source : region.sources)
					if(source.exists())
						total++;
			}
		}
		
		return total;
	}
	
	/**
	 * Maps a position among the usable sources counted above back to a group and source pair by
	 * walking in the same order and counting down. Example: group 0 has an existing then a missing
	 * file and group 1 one existing file; index 1 drops to 0 at (0,0), stays 0 at (0,1), and
	 * reaches -1 at (1,0). An index at or beyond the usable count gives null.
	 */
	public Pair<Integer, Integer> getIndexForUsableRegion(int index)
	{
		for(int i = 0; i < regions.size(); i++)
		{
			if(regions.get(i).activated)
			{
				for(int loop = 0; loop < regions.get(i).sources.size(); loop++)
				{
					if(regions.get(i).sources.get(loop).exists())
						index--;
					
					if(index == -1)
						return new Pair<Integer, Integer>(i, loop);
				}
			}
		}
		
		return null;
	}

	/**
	 * Both indexes address list positions directly, not the usable numbering.
	 */
	public List<RegionOfInterest<? extends Region>> getFileContent(int group, int index)
	{
		return getContent(regions.get(group).sources.get(index));
	}


	/**
	 * Reads a source's BED regions on first request, sorts them by their natural order and caches
	 * them on the source; later calls return that same list, so callers share it. A missing file
	 * gives an empty list and caches nothing, so a later call tries again.
	 */
	private synchronized List<RegionOfInterest<? extends Region>> getContent(RegionFileSource source)
	{
		List<RegionOfInterest<? extends Region>> regions = source.regions;
		
		if(regions == null) 
		{
			regions = new ArrayList<RegionOfInterest<? extends Region>>();
				
			if(source.exists())
			{
				BedRegionReader reader = new BedRegionReader(source.file);
				for(int i = 0; i < reader.getRegions(); i++)
					regions.add(reader.getRegion(i));
				
				Collections.sort(regions);
				
				source.regions = regions;
			}
		}
		return regions;
	}
	
	/**
	 * Appends an empty active group and returns its index, which shifts if an earlier group is
	 * removed or merged.
	 */
	public int addRegion(String name)
	{
		RegionGroupContainer roi = new RegionGroupContainer();
		roi.name = name;
		roi.activated = true;
		regions.add(roi);
		saveXML();
		return regions.size() - 1;
	}

	/**
	 * Writes the given regions to a BED file in the roi folder whose name comes from
	 * FileTools.findUniqueFile with the gene name as base and .bed as extension, then appends it
	 * as an active source of the group at position group and saves. On an IO failure the trace is
	 * printed and no source is added; the regions parameter hides the field, hence this.regions
	 * below.
	 */
	public void addGene(int group, List<RegionOfInterest<? extends Region>> regions, String name, String geneName, Chromosome chromosome, String geneId, String transcriptId)
	{ 
		try
		{
			String fileName = FileTools.findUniqueFile(bedFolder.getAbsolutePath() + File.separatorChar + geneName, ".bed" );
		
			File file = new File(fileName);
			BedWriter writer = new BedWriter(file);
			
			for(RegionOfInterest<? extends Region>  region : regions)
				writer.write(region);
			
			writer.close();
			RegionFileSource source = new RegionFileSource();
			source.file = file;
			source.name = name;
			source.geneName = geneName;
			source.chromosome = chromosome;
			source.activated = true;
			source.geneId = geneId;
			source.transcriptId = transcriptId;
			
			this.regions.get(group).sources.add(source);
			saveXML();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds the file as a new active group with one source, both named after the file, and saves. A
	 * file that reads as zero regions is refused with false; if reading throws, the error is
	 * logged and the file is still added. With no chromosome set, the source is consulted for
	 * every chromosome below.
	 */
	public boolean addBED(File file)
	{ 
		try
		{
			BedRegionReader reader = new BedRegionReader(file);
			
			if(reader.getRegions() <= 0)
				return false;
		}
		catch(Exception e)
		{
			Utils.logException(e);
		}
		
		
		RegionFileSource source = new RegionFileSource();
		source.file = file;
		source.name = file.getName();
		
		RegionGroupContainer roi = new RegionGroupContainer();
		roi.name = file.getName();
		roi.activated = true;
		roi.sources.add(source);
		
		regions.add(roi);
		saveXML();
		return true;
	}

	/**
	 * Gathers regions on the chromosome from sources of active groups. A source tagged with
	 * another chromosome is skipped without reading its file; untagged sources are read and
	 * filtered region by region. Source flags are not consulted, and the result keeps source
	 * order, each source's part sorted but not the whole.
	 */
	public synchronized List<RegionOfInterest<? extends Region>> getRegionsOnChromosome(Chromosome chromosome)
	{
		List<RegionOfInterest<? extends Region>> regionsList = new ArrayList<>();
		
		for(RegionGroupContainer roi : regions)
		{
			if(roi.activated)
			{
				for(RegionFileSource source : roi.sources)
				{
					if(source.chromosome != null && !source.chromosome.equals(chromosome))
						continue;
					
					List<RegionOfInterest<? extends Region>> list = getContent(source);
					for(RegionOfInterest<? extends Region> region : list)
						if(region.getChromosome().equals(chromosome))
							regionsList.add(region);
				}
			}
		}
		return regionsList;
	}

	/**
	 * Collects gene names from sources that have one and, for the rest, source names with spaces
	 * replaced by underscores; both sets drop duplicates, and a name equal to a gene name is
	 * listed once. Genes come first, and order within each part follows HashSet iteration.
	 */
	public synchronized List<String> getRegionNamesOnChromosome(Chromosome chromosome)
	{
		Set<String> genes = new HashSet<>();
		Set<String> names = new HashSet<>();
		
		for(RegionGroupContainer roi : regions)
		{
			if(roi.activated)
			{
				for(RegionFileSource source : roi.sources)
				{
					if(source.chromosome != null && !source.chromosome.equals(chromosome))
						continue;
					
					if(!source.geneName.isEmpty())
						genes.add(source.geneName);
					else
						names.add(source.name.replaceAll(" ", "_"));
				}
			}
		}
		
		List<String> list = new ArrayList<>();
		
		list.addAll(genes);
		for(String name : names)
			if(!genes.contains(name))
				list.add(name);
		
		return list;
	}

	/**
	 * Returns group and source position pairs for sources carrying a gene id in active groups,
	 * where the source's chromosome matches or is unset.
	 */
	public List<Pair<Integer, Integer>> genesOnChromosome(Chromosome chromosome)
	{
		List<Pair<Integer, Integer>> genes = new ArrayList<>();

		for(int i = 0; i < getRegions(); i++)
		{
			RegionGroupContainer region = regions.get(i);
			if(region.activated)
			{
				for(int loop = 0; loop < region.sources.size(); loop++)
				{
					RegionFileSource source = region.sources.get(loop);
					
					if((source.chromosome == null || source.chromosome.equals(chromosome)) && !source.geneId.isEmpty())
						genes.add(new Pair<Integer, Integer>(i, loop));
				}
			}
		}
		
		return genes;
	}

	/**
	 * Gene names of active groups' sources that carry a gene id, in list order with duplicates
	 * kept.
	 */
	public List<String> getGeneNames()
	{
		List<String> genes = new ArrayList<String>();
		
		for(RegionGroupContainer roi : regions)
		{
			if(roi.activated)
			{
				for(RegionFileSource source : roi.sources)
					if(!source.geneId.isEmpty())
						genes.add(source.geneName);
			}
		}
		
		return genes;
	}

	/**
	 * Removing shifts each later group's index down by one.
	 */
	public void deleteRegion(int index)
	{
		regions.remove(index);
		saveXML();
	}

	public File getRegionFile(int region, int source)
	{
		
		return regions.get(region).sources.get(source).file;
	}

	/**
	 * Valid when every source file exists, so a group with no sources counts as valid.
	 */
	public boolean isRegionValid(int index)
	{
		for(RegionFileSource source : regions.get(index).sources)
			if(!source.exists())
				return false;
		
		return true;
	}

	/**
	 * Indexes are resolved to group objects before anything is removed, so removal shifts do not
	 * disturb them. The new group, named Merged, is appended at the end with all sources in the
	 * order the indexes were given, and is active if any merged group was. A repeated index adds
	 * that group's sources twice.
	 */
	public void mergeGroups(List<Integer> indexes)
	{
		List<RegionGroupContainer> toMerge = new ArrayList<>();
		
		for(int index : indexes)
			toMerge.add(regions.get(index));

		boolean active =false;
		List<RegionFileSource> sources = new ArrayList<>();
		
		for(RegionGroupContainer region : toMerge)
		{
			regions.remove(region);
			if(region.activated)
				active = true;
			sources.addAll(region.sources);
		}
		
		RegionGroupContainer newRegion = new RegionGroupContainer();
		newRegion.activated = active;
		newRegion.name = "Merged";
		newRegion.sources = sources;
		regions.add(newRegion);
		saveXML();
	}

	/**
	 * Replaces the group with one group per source, appended at the end rather than at the old
	 * position; each takes the source's name, or its file name when that is empty, and the old
	 * group's flag. The source objects move, not copies.
	 */
	public void splitGroup(int index)
	{
		RegionGroupContainer region = regions.get(index); 
		regions.remove(index);
		
		for(RegionFileSource source : region.sources)
		{
			RegionGroupContainer roi = createGroupFromSource(source);
			roi.activated = region.activated;
			if(roi.name.isEmpty())
				roi.name = source.file.getName();
			regions.add(roi);
		}
		
		saveXML();
	}

	/**
	 * Scans every group, active or not, for sources whose gene name matches the gene ignoring
	 * case, and collects the gene's transcripts whose id equals that source's transcript id
	 * ignoring case; several matching sources can add a transcript more than once.
	 */
	public List<Transcript> getDefaultTranscript(Gene gene)
	{
		List<Transcript> list = new ArrayList<>();
		
		for(RegionGroupContainer roi : regions)
		{
			for(RegionFileSource source : roi.sources)
			{
				if(source.geneName.equalsIgnoreCase(gene.getName()))
				{
					// region file for this gene, collect the transcripts matching its transcript id
					for(int i = 0; i < gene.getTranscripts(); i++)
					{
						Transcript transcript = gene.getTranscript(i);
						
						if(transcript.getId().equalsIgnoreCase(source.transcriptId))		
							list.add(transcript);
					}
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Maps each gene name to the transcript ids of all sources, in any group, that carry both; ids
	 * are appended in list order and may repeat.
	 */
	public Map<String, List<String>> getDefaultTranscripts()
	{
		Map<String, List<String>> genes = new HashMap<>();

		for(RegionGroupContainer roi : regions)
		{
			for(RegionFileSource source : roi.sources)
			{
				if(!source.geneName.isEmpty() && !source.transcriptId.isEmpty())
				{
					if(!genes.containsKey(source.geneName))
						genes.put(source.geneName, new ArrayList<String>());
					
					List<String> temp = genes.get(source.geneName);
					temp.add(source.transcriptId);
				}
			}
		}
		return genes;
	}

	/**
	 * True as soon as one group is active, whether or not it has sources or its files exist.
	 */
	public boolean hadValidRegions()
	{
		for(RegionGroupContainer region : regions)
			if(region.activated)
				return true;
				
		return false;
	}

	/**
	 * Returns the live list, so changes made through it are not saved until another mutator calls
	 * saveXML.
	 */
	public List<RegionGroupContainer> getRegionGroups()
	{
		return regions;
	}

	/**
	 * Skips a group already present: one with the same name, the same source count, and every
	 * incoming file path found among its paths. Otherwise a copy made by cloneGroup, copying files
	 * from sourceBedFolder as cloneSource does, is appended and saved.
	 */
	public void addGroup(RegionGroupContainer group, File sourceBedFolder)
	{
		for(RegionGroupContainer existing : regions)
			if(existing.name.equals(group.name) && existing.sources.size() == group.sources.size())
			{
				boolean equals =true;
				for(RegionFileSource source : group.sources)
				{
					boolean found = false;
					for(RegionFileSource existingSource : existing.sources)
					{
						if(source.file.getAbsolutePath().equals(existingSource.file.getAbsolutePath()))
						{
							found = true;
							break;
						}
					}
					
					if(!found)
					{
						equals = false;
						break;
					}
				}
				
				if(equals)
					return;
			}
		
		regions.add(cloneGroup(group, sourceBedFolder));
		
		saveXML();
		
	}
}
