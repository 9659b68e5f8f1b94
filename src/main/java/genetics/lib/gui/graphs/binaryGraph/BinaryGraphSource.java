/*
 * Contract for a source that loads integer values over a start–end range, with resolution and
 * enabling controls.
 */
package genetics.lib.gui.graphs.binaryGraph;

import genetics.lib.data.DataSource;

public interface BinaryGraphSource extends DataSource {
	long getLength();

	void loadRegion(int start, int end);

	int getRegionLength();

	int[] getRegion();

	void setResolution(int x);

	void reloadRegion();

	void setEnabled(boolean arg);
}
