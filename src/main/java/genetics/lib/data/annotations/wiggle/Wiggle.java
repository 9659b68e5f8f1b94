/*
 * Defines a data source that holds several numbered value tracks. Each track has a name and a
 * minimum and maximum value. setRegion picks a position window, getRegion returns one track's
 * elements that fall in that window, and unloadRegion drops them.
 */
package genetics.lib.data.annotations.wiggle;

import genetics.lib.data.DataSource;

import java.io.IOException;
import java.util.ArrayList;

public interface Wiggle extends DataSource
{

	public int getWiggles();
	public void setRegion(int start, int stop);
	public void unloadRegion();
	public ArrayList<WiggleElement> getRegion(int wiggle);
	public String getWiggleName(int wiggle);
	public double getMinimum(int wiggle);
	public double getMaximum(int wiggle);

	public void addSource(String file, String chromosome) throws IOException;
	
}
