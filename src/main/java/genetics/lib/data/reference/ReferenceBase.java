/*
 * Reads substrings of a single FASTA sequence by coordinate, keeping one cached window in memory.
 * Subclasses supply byte-level access; parseHeader measures header bytes, line width and newline
 * size, from which getRandomSequence computes the byte position of any base. loadRegion subtracts
 * offset from coordinates, reuses the cache when the region lies inside it, and otherwise fetches
 * a new window widened by margin. Bases that cannot be read come back as '-'.
 */
package genetics.lib.data.reference;

import genetics.lib.tools.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;

public abstract class ReferenceBase implements Reference, Closeable{

	protected String cache = "";
	protected String region = "";
	protected int regionStart;
	protected int regionStop;
	/**
	 * Window bounds in offset-relative coordinates, stop exclusive; -1 until the first load.
	 */
	protected int cachedStart = -1;
	protected int cachedStop = -1;
	/**
	 * Becomes 1 plus the lengths of header lines, which with the newline term below points at the
	 * first base.
	 */
	protected long fastaStart = 1;
	protected int fastaLineLength;
	private int margin = 400;
	private boolean forwardCacheOnly = false;
	protected boolean valid = false;
	protected int newLineLength = 0;
	private final int offset;

	public ReferenceBase(int offset) {
		this.offset = offset;
	}

	protected abstract void setDataLocation(long position, int length) throws IOException;
	protected abstract String readLine() throws IOException;
	protected abstract void closeData() throws IOException;
	protected abstract long fileSize();
	protected abstract int lineEnd();

	public abstract void setup(String filePath, String name, String gene) throws IOException;
	
	public void setup(File file ,String name, String gene) throws IOException {
		setup(file.getAbsolutePath(), name, gene);
	}

	protected void parseHeader() {
		try {
			setDataLocation(0, 1000);
			// Used as the byte count of each newline in the position math.
			newLineLength = lineEnd();
			boolean foundLine = false;
			while (!foundLine) {	
				String line = readLine();
				// If the data ends before any sequence line, valid stays false and isReady reports
				// it.
				if (line == null) {
					closeData();
					return;
				}
				if (!line.isEmpty()) {
					if (line.charAt(0) != '>') {
						foundLine = true;
						// Position math requires every full sequence line to have this width.
						fastaLineLength = line.length();
					} else {
						fastaStart += line.length();
					}
				}							
			}
			closeData();
			valid = true;
		} catch (IOException e) {
			Utils.logException(e);
		}
	}
	
	

	@Override
	public void loadRegion(int begin, int stop) {
		// Both ends are clamped at zero after removing the offset.
		regionStart = Math.max(0, begin - offset);
		regionStop = Math.max(0, stop - offset);

		// A new window is fetched when the cache is empty or the region leaves it. E.g. margin 400
		// and region 1000–1100 give window 600–1500; with forwardCacheOnly, 1000–1500.
		if (cache.equals("") || regionStart < cachedStart || regionStop > cachedStop){ 
			cache = "";
			int start = 0;
			int length = 0;
			if (forwardCacheOnly) {				
				start = Math.max(0,regionStart);	
				length = regionStop - regionStart + margin;
			} else {
				start = Math.max(0, regionStart-margin);	
				length = regionStop - regionStart + 2*margin;
			}			
			cachedStart = start;
			cachedStop = start + length;
			int startReturn = regionStart - cachedStart;
			int lengthReturn = regionStop - regionStart;
			// The cache was just cleared, so the getSequence lookup inside getRandomSequence
			// misses and the file is read.
			cache = getRandomSequence(cachedStart + offset, cachedStop + offset);
			// startReturn is the region's position inside the new window, 400 in the example
			// above.
			region = cache.subSequence(startReturn, startReturn + lengthReturn).toString();
		} else {
			if (regionStart == cachedStart && regionStop == cachedStop) {
				region = cache;
			} else {
				int start = regionStart - cachedStart;
				int length = regionStop - regionStart;
				region = cache.substring(start, start + length);
			}
		}
	}

	@Override
	public void unloadRegion() {		
		region = "";		
		cache = "";
	}

	@Override
	public String getRandomSequence(int start, int stop) {
		// fastav 2 bytech
		// UNIX 1 byte newline na konci
		String cached = getSequence(start, stop);
		if (cached != null) {
			return cached;
		}
		

		int length = stop - start;
		// lines counts full lines before the start and fileOffset is the column within the next
		// line; e.g. width 60 and relative start 130 give 2 and 10.
		int lines = (start - offset) / fastaLineLength;
		int fileOffset = (start - offset) - (lines * fastaLineLength);

		StringBuilder cacheBuilder = new StringBuilder(length);

		// E.g. fastaStart 6, 1-byte newlines, width 60 and start 130: 6 + 0 + 2 * 61 + 10 = 138.
		long startPosition = fastaStart + (newLineLength - 1) + (lines * (fastaLineLength + newLineLength)) + fileOffset;
		// Bases plus one newline per full line, plus one, each newline newLineLength bytes.
		// Example: 130 bases at 60 per line with 1-byte newlines gives 133.
		int lengthBytes = length + ((length / fastaLineLength) + 1) * newLineLength;

		try {

			// Out-of-range positions skip reading, so the result is all '-'.
			if (startPosition < fileSize() && startPosition >= 0) {
				setDataLocation(startPosition, lengthBytes);
				String temp = "";
				while (cacheBuilder.length() < length) {
					// A null line means the data ended, which stops the loop.
					if (temp == null) {
						break;
					}
					temp = readLine();
					if (temp != null) {
						// The last line is cut to fit and every base is upper-cased.
						if (temp.length() + cacheBuilder.length() <= length) {
							cacheBuilder.append(temp.toUpperCase());
						} else {
							cacheBuilder.append(temp.substring(0,length - cacheBuilder.length()).toUpperCase());
						}
					}
				}
				closeData();
			}
		} catch (ClosedChannelException e) {
		} catch (IOException e) {
			e.printStackTrace();
			Utils.logException(new IOException(e.getMessage()));
		} catch (Exception e) {
			Utils.warning(start + " " + stop + " " + startPosition + " " + lengthBytes);
			Utils.logException(e);
		}
		
		 

		// Short reads are padded with '-' so the result has stop - start characters.
		if (length - cacheBuilder.length() > 0) {
			char[] temp = new char[length - cacheBuilder.length()];
			Arrays.fill(temp, '-');
			cacheBuilder.append(temp);
		}

		return cacheBuilder.toString();
	}

	@Override
	public String getRegionSequence() {		
		return region;
	}

	@Override
	public boolean isReady() {
		return valid;
	}

	@Override
	public String getSequence(int start, int stop) {
		start = start - offset;
		stop = stop - offset;
		// Returns null when the range is outside the window or nothing is cached, which makes
		// getRandomSequence read the file.
		if (start >= cachedStart && stop <= cachedStop && !cache.isEmpty()) {
			return cache.substring(start - cachedStart, stop - cachedStart);
		} else {
			return null;
		}
	}

	@Override
	public void setMargin(int margin) {
		this.margin = margin;
	}

	@Override
	public void setForwardCacheOnly(boolean forward) {
		this.forwardCacheOnly  = forward;		
	}

	@Override
	public int getStart() {
		// Returns the coordinate offset, not the start of any loaded region.
		return offset;
	}
}
