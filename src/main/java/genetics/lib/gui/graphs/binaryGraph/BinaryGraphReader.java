/*
 * Reads integer values for a position range from a binary file, fetched as a local file through
 * Cache and opened by BinaryAmountFactory with the given offset. loadRegion records the requested
 * bounds and resolution and, while enabled, reads them into region, which getRegion returns. A
 * repeated request with the same bounds and resolution is skipped. setEnabled(true) forces a read
 * of the last recorded bounds, so a range set while disabled loads on enabling. close makes the
 * reader unready and stops further loads.
 */
package genetics.lib.gui.graphs.binaryGraph;

import genetics.lib.data.binaryamount.BinaryAmountFactory;
import genetics.lib.data.binaryamount.interfaces.BinaryRandomAccess;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class BinaryGraphReader implements BinaryGraphSource {

	private int[] region;
	private boolean valid = false;
	private File file = null;
	private int resolution = -1;
	private boolean enabled = false;
	private int cacheStart;
	private int cacheEnd;
	private int cacheResolution = Integer.MIN_VALUE;
	private BinaryRandomAccess reader;
	/**
	 * This is 0; the constructor's offset parameter goes to the factory instead, so the shifts
	 * below add nothing.
	 */
	private final int offset = 0;

	public BinaryGraphReader(String source, int offset) {
		// valid becomes true only once the random-access reader opens. Failures are logged and
		// leave it false, which makes loadRegion return at once.
		valid = false;
		try {
			file = Cache.getLocalFile(source, true, false, "");
		} catch (IOException e) {
			Utils.logException(e);
		}

		if (null != file && file.exists()) {
			try {
				reader = BinaryAmountFactory.createRandomAccessReader(file.getAbsolutePath(), offset);
				valid = true;

			} catch (IOException e) {
				Utils.logException(e);
			}
		} else {
			Utils.info("File " + source + (file == null ? " is invalid" : " does not exist"));
		}
	}

	@Override
	public void loadRegion(int start, int end) {
		if (!valid)
			return;
		// end equal to start passes this check and asks for zero values.
		if (end < start)
			throw new InvalidParameterException("Can not load region with end before start " + start + " / " + end);
		start += offset;
		end += offset;
		if (cacheStart == start && cacheEnd == end && cacheResolution == resolution)
			return;
		// Bounds are recorded before the enabled check and the read. getRegionLength and
		// setEnabled therefore see them even when nothing was read, and a failed read with the
		// same arguments is not retried.
		cacheStart = start;
		cacheEnd = end;
		cacheResolution = resolution;
		if (!enabled)
			return;
		int tempRes = 1;
		// A resolution of -1 requests one value per position. Otherwise the count is capped by the
		// span: resolution 500 over 0..200 requests 200.
		if (resolution == -1) {
			tempRes = end - start;
		} else
			tempRes = Math.min(resolution, end - start);
		try {
			int[] temp = reader.getRegion(start, end - start, tempRes);
			region = new int[temp.length];
			int max = 0;
			for (int i = 0; i < temp.length; i++) {
				max = Math.max(max, temp[i]);
				region[i] = temp[i];
			}
		} catch (IOException e) {
			// On failure region keeps its previous contents, or null if no read has succeeded.
			Utils.logException(e);
		}

	}

	@Override
	public int[] getRegion() {
		// Null until the first successful read.
		return region;
	}

	@Override
	public boolean isReady() {
		return valid;
	}

	@Override
	public String getName() {
		return "Coverage";
	}

	@Override
	public void setResolution(int x) {
		resolution = x;
	}

	@Override
	public void setEnabled(boolean arg) {
		if (isReady() && arg) {
			// Enabled first and the cache cleared, so the bounds recorded while disabled are read.
			enabled = true;
			cacheResolution = Integer.MIN_VALUE;
			loadRegion(cacheStart + offset, cacheEnd + offset);
		} else {
			enabled = false;
		}
	}

	@Override
	public long getLength() {
		// Returns -1 when the file never opened.
		if (null != reader)
			return reader.getLength() - offset;
		return -1;
	}

	@Override
	public void close() {
		if (null != reader) {
			try {
				reader.close();
			} catch (IOException e) {
				Utils.logException(e);
			}
		}
		// Set even when closing fails, so isReady turns false either way.
		valid = false;
	}

	@Override
	public void reloadRegion() {
		// If bounds and resolution are unchanged, the cache check returns at once. So this reads
		// again only after setResolution has changed the resolution.
		loadRegion(cacheStart + offset, cacheEnd + offset);
	}

	@Override
	public int getRegionLength() {
		// Span of the last requested bounds, whether or not it was read.
		return cacheEnd - cacheStart;
	}

}
