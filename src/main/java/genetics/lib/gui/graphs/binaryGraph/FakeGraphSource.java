/*
 * Implements the source contract with fixed answers: always ready, length 1, one zero value per
 * region. Loading, resolution and enabling calls do nothing.
 */
package genetics.lib.gui.graphs.binaryGraph;

public class FakeGraphSource implements BinaryGraphSource {

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String getName() {
		return "Coverage";
	}

	@Override
	public void close() {
	}

	@Override
	public long getLength() {
		return 1;
	}

	@Override
	public void loadRegion(int start, int end) {
	}

	@Override
	public int getRegionLength() {
		return 1;
	}

	@Override
	public int[] getRegion() {
		// A fresh array on each call, so a caller that changes it does not affect later calls.
		return new int[1];
	}

	@Override
	public void setResolution(int x) {
	}

	@Override
	public void reloadRegion() {
	}

	@Override
	public void setEnabled(boolean arg) {
	}
	
}
