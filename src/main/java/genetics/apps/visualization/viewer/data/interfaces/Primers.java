package genetics.apps.visualization.viewer.data.interfaces;

import genetics.apps.visualization.viewer.data.beans.Primer;
import genetics.lib.data.DataSource;

import java.util.ArrayList;

/**
 * Source of primers. getRegion returns those overlapping the given region, and getAll returns the
 * whole collection.
 */
public interface Primers extends DataSource {

	/**
	 * @return number of primers in the collection.
	 */
	public int getSize();
	
	/**
	 * Get all primers overlapping with the specified genomic region.
	 * @return list of primers
	 */
	public ArrayList<Primer> getRegion(int regionStart, int regionEnd);
	
	/**
	 * Get all primers.
	 * @return list of primers
	 */
	public ArrayList<Primer> getAll();
	
	/**
	 * @return true if the data is ready, false otherwise.
	 */
	@Override
	public boolean isReady();
}
