/*
 * Combines several BinaryGraphReaders, one per source and offset pair, behind the same source
 * contract. Calls that set bounds, resolution or enabling, and close, are forwarded to every
 * reader. Length queries take the largest reader's value, and getRegion averages the readers'
 * regions index by index.
 */
package genetics.lib.gui.graphs.binaryGraph;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class GroupedBinaryGraphReader implements BinaryGraphSource {

	private List<BinaryGraphReader> readers = new ArrayList<BinaryGraphReader>();

	public GroupedBinaryGraphReader(List<String> source, List<Integer> offsets) {
		// Mismatched list sizes throw before any file opens. Each reader opens its file at once,
		// and a failed open shows only as isReady returning false.
		if (source.size() != offsets.size())
			throw new InvalidParameterException("Source and offset size must be equal");
		for (int i = 0; i < source.size(); i++) {
			readers.add(new BinaryGraphReader(source.get(i), offsets.get(i)));
		}
	}

	@Override
	public boolean isReady() {
		for (BinaryGraphReader reader : readers)
			if (!reader.isReady())
				return false;
		// Readiness needs every reader ready and at least one reader, so an empty list is never
		// ready.
		return readers.size() > 0;
	}

	@Override
	public String getName() {
		return "Coverage";
	}

	@Override
	public void close() {
		for (BinaryGraphReader reader : readers)
			reader.close();

	}

	@Override
	public long getLength() {
		long length = 0l;
		for (BinaryGraphReader reader : readers)
			length = Math.max(length, reader.getLength());
		return length;
	}

	@Override
	public void loadRegion(int start, int end) {
		for (BinaryGraphReader reader : readers)
			reader.loadRegion(start, end);

	}

	@Override
	public int getRegionLength() {
		int length = 0;
		for (BinaryGraphReader reader : readers)
			length = Math.max(length, reader.getRegionLength());
		return length;
	}

	@Override
	public int[] getRegion() {
		int[][] regions = new int[readers.size()][];
		int resultLength = 0;
		for (int i = 0; i < regions.length; i++) {
			regions[i] = readers.get(i).getRegion();
			// As a single reader does, returns null while any reader holds no region (not enabled
			// or loaded yet, file missing, or no read succeeded).
			if (regions[i] == null)
				return null;
			resultLength = Math.max(regions[i].length, resultLength);
		}
		// With no readers the result is an empty array and no division happens.
		int[] result = new int[resultLength];
		for (int index = 0; index < resultLength; index++) {
			// Summing in a long keeps the total of many int values from overflowing.
			long total = 0l;
			for (int rIndex = 0; rIndex < regions.length; rIndex++) {

				int[] temp = regions[rIndex];
				if (index < temp.length)
					total += temp[index];
			}
			// Divides by the full reader count even where a shorter region has no value, so
			// missing entries count as zero: regions [4, 6] and [2] give [3, 3]. Integer division
			// truncates.
			result[index] = (int) (total / regions.length);
		}
		return result;
	}

	@Override
	public void setResolution(int x) {
		for (BinaryGraphReader reader : readers)
			reader.setResolution(x);
	}

	@Override
	public void reloadRegion() {
		for (BinaryGraphReader reader : readers)
			reader.reloadRegion();
	}

	@Override
	public void setEnabled(boolean arg) {
		for (BinaryGraphReader reader : readers)
			reader.setEnabled(arg);
	}


}
