/*
 * Wraps a compressed array so that values in one window come from a plain byte array filled by
 * precache, while getValue decodes any index outside that window through
 * DNACompressor.decompressFast; only the latest window is kept.
 */
package genetics.lib.tools;

/**
 * Reads values of DNACompressor's fast format, with a range unpacked in advance for repeated access.
 */
public class NibbleBuffer {

	private final byte[] data;
	private byte[] cache = new byte[0];
	private int cacheStart = 0;

	/**
	 * @param data output of DNACompressor.compressFast
	 */
	public NibbleBuffer(byte[] data) {
		this.data = data;
	}

	/**
	 * Unpack the values from index from (inclusive) to index to (exclusive)
	 */
	public void precache(int from, int to) {
		from = Math.max(0, from);
		// The upper bound is twice the byte count, two values per byte; a reversed range leaves an
		// empty cache.
		to = Math.min(to, data.length * 2);
		if (cache.length != to - from) {
			cache = new byte[Math.max(0, to - from)];
		}
		for (int i = from; i < to; i++) {
			cache[i - from] = DNACompressor.decompressFast(data, i);
		}
		cacheStart = from;
	}

	public byte getValue(int index) {
		int offset = index - cacheStart;
		if (offset >= 0 && offset < cache.length) {
			return cache[offset];
		}
		return DNACompressor.decompressFast(data, index);
	}
}
