/*
 * Loads a per-chromosome table of prediction records from a deflate-compressed file into an array
 * and answers lookups by position and alternative nucleotide through binary search. A failed load
 * leaves an empty table and sets an error flag that isValid exposes, so callers can discard the
 * file.
 */
package genetics.lib.resources.variants.info.dbnsfp;

import genetics.lib.tools.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

public class DbnsfpCollection
{
	private DbnsfpEntry[] entries;
	/**
	 * The initializer runs before the constructor body, so a true value set by a failed load
	 * inside the constructor is kept.
	 */
	private boolean error = false;
	
	public DbnsfpCollection(File file)
	{
		this.entries = getTableOfPredictionsFromHighlyCompressed(file);
	}
	
	/**
	 * Looks up the entry at the given position for the given alternative nucleotide.
	 * @param position
	 * @param altNucleotide
	 * @return The entry, or null if none was found.
	 */
	public DbnsfpEntry getEntry(int position, String altNucleotide) {
		// The probe entry carries only a position and an alt nucleotide, the two fields compareTo
		// uses; the file's records must already be in that order for the search to work.
		int index = Arrays.binarySearch(entries, new DbnsfpEntry(position, altNucleotide));
		if (index >= 0) {
			return entries[index];
		}
		else {
			return null;
		}
	}
	
	/**
	 * Reads all entries from a deflate-compressed file of fixed-size records.
	 * @param file
	 * @return
	 */
	private DbnsfpEntry[] getTableOfPredictionsFromHighlyCompressed (File file)
	{
		// The initial capacity is only a size hint, taken from the compressed length divided by
		// the 9-byte record size.
		ArrayList<DbnsfpEntry> entries = new ArrayList<DbnsfpEntry>((int)(file.length() / DbnsfpEntry.BYTE_ARRAY_SIZE));
		
		try
		{
		    FileInputStream in = new FileInputStream(file);
		    InflaterInputStream inflaterStream = new InflaterInputStream(in);
		    BufferedInputStream bufferedIn = new BufferedInputStream(inflaterStream);
		    
			byte[] byteArray = new byte[DbnsfpEntry.BYTE_ARRAY_SIZE];
			
			while (bufferedIn.read (byteArray) > -1)
			{
				DbnsfpEntry dbNSFPData = new DbnsfpEntry (byteArray);
				entries.add(dbNSFPData);
			}
			bufferedIn.close();
		}
		catch (Exception e)
		{
			// Any failure, including a missing file, yields an empty table, so getEntry then
			// returns null for every query.
			Utils.logException(e);
			error = true;
			return new DbnsfpEntry[0];
		}
		DbnsfpEntry[] list = new DbnsfpEntry[entries.size()];
		entries.toArray(list);
		return list;
	}
	
	/**
	 * @return true, if there was no error reading in the file 
	 */
	public boolean isValid()
	{
		return !error;
	}
	
}
