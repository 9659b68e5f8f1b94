/*
 * Holds one BED file entry with its name, gene and chromosome tags, an on/off flag and a lazily
 * filled region list, and caches file existence.
 */
package genetics.apps.framework.data.internal.roi;

import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.resources.genome.Chromosome;

import java.io.File;
import java.util.List;

public class RegionFileSource
{
	private final static long LAST_SEEN_TIMEOUT = 10000; // 10 sec
	
	public File file;
	public boolean activated = true;
	
	public String name = "";
	public String geneName = "";
	public String geneId = "";
	public String transcriptId = "";
	public Chromosome chromosome;

	public List<RegionOfInterest<? extends Region>> regions;
	public long lastSeen = -1;
	
	public boolean exists()
	{
		// A positive stamp under ten seconds old answers true without asking the disk; otherwise
		// the stamp is renewed or cleared.
		if(lastSeen > 0)
		{
			long temp = System.currentTimeMillis() - lastSeen;
			if(temp < LAST_SEEN_TIMEOUT)
				return true;
		}
		
		boolean exists =file.exists(); 
		
		if(exists)
			lastSeen = System.currentTimeMillis();
		else
			lastSeen = -1;
		
		return exists;
	}
}
