/*
 * Collects the launcher's choices and forwards each to a LauncherXML builder, which writes the
 * configuration the viewer reads. It also holds the chosen genome string and notifies every
 * registered GenomeListener when that string is set.
 */
package genetics.apps.visualization.launcher;

import genetics.lib.resources.genome.species.Human;

import java.io.File;
import java.util.ArrayList;

public class LauncherController {
	
	private final LauncherXML xml;
	private String genome = "";
	private ArrayList<GenomeListener> genomeListeners = new ArrayList<GenomeListener>(); 
	
	public LauncherController()
	{
		xml = new LauncherXML();
	}

	public void addGenomeListener(GenomeListener listener)
	{
		genomeListeners.add(listener);
	}
	
	public void setGenome(String genome)
	{
		// Listeners are called synchronously in registration order, even when the value is
		// unchanged.
		this.genome = genome;
		for (GenomeListener listener : genomeListeners)
		{
			listener.genomeUpdated();
		}
	}

	public String getGenome()
	{
		return genome;
	}
	
	public void setMetaInformation(int chromosome, int genome)
	{
		// The species is always Human here, and the remaining arguments are fixed values.
		xml.setMetaInformation(new Human(),chromosome, genome, 0, "", "", -1);
	}
	
	public void setReferenceSource(String source)
	{
		xml.setReferenceSource(source);
	}
	
	public void setSequenceSource(String source, String chromsome)
	{
		xml.setSequenceSource(source, chromsome, 0);
	}
	
	public void setVariantsSource(String source, String chromosome, String type)
	{
		xml.setVariantSource(source, chromosome, type);
	}
	
	public void setGenesSource(String type, String chromosome)
	{
		// Uses the genome stored at call time, so setGenome must come first; before that call the
		// genome is an empty string.
		xml.setGenesSource(type, chromosome, genome);
	}
	
	public void setAnnotations(ArrayList<String> sources, ArrayList<String> names, String chromosomes)
	{
		xml.setAnnotations(sources, names, chromosomes);
	}
	
	public void setVariantInfo(String source, String chromosome)
	{
		xml.setVariantInfo(source, chromosome);
	}
	
	public void setWiggleInfo(String type, String chromosome, ArrayList<String> sources)
	{
		xml.setWiggle(type, chromosome, sources);
	}

	/**
	 * Returns whatever string writeXML produces; LauncherGui hands it to Main as the config file
	 * argument.
	 */
	public String saveConfig()
	{
		return xml.writeXML();
	}
	
	/**
	 * Overload that writes the configuration to a caller-chosen file.
	 */
	public void saveConfig(File config)
	{
		xml.writeXML(config);
	}

}
