/*
 * Implements Reference over an in-memory byte array, handing out slices of it as Strings built
 * with the platform default charset. Region loading, margins and forward caching do nothing, the
 * start is always 0 and the name is null.
 */
package genetics.lib.data.reference.memory;

import genetics.lib.data.reference.Reference;

import java.util.Arrays;

public class ReferenceMemory implements Reference {

	private byte[] cache;

	
	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void close() {
		
	}

	@Override
	public void loadRegion(int start, int stop) {
		
	}

	@Override
	public void unloadRegion() {
		
	}

	@Override
	public String getRegionSequence() {
		return null;
	}

	@Override
	public String getSequence(int start, int stop) {
		return getRandomSequence(start, stop);
	}

	@Override
	public String getRandomSequence(int start, int stop) {
		// stop is exclusive and start must lie within the array; getSequence shares this path.
		byte[] temp = Arrays.copyOfRange(cache, start, stop);
		
		return new String(temp);
	}

	@Override
	public int getLength() {
		return cache.length;
	}

	@Override
	public int getStart() {
		return 0;
	}

	@Override
	public void setMargin(int margin) {
		
	}

	@Override
	public void setForwardCacheOnly(boolean forward) {
		
	}

}
