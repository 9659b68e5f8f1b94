/*
 * Coordinate access to a reference sequence: loadRegion caches a window, getRegionSequence returns
 * it, and margin and cache direction are adjustable.
 */
package genetics.lib.data.reference;

import genetics.lib.data.DataSource;

public interface Reference extends DataSource {

	void loadRegion(int start, int stop);

	void unloadRegion();

	String getRegionSequence();

	String getSequence(int start, int stop);

	String getRandomSequence(int start, int stop);

	int getLength();

	int getStart();

	void setMargin(int margin);

	void setForwardCacheOnly(boolean forward);
}
