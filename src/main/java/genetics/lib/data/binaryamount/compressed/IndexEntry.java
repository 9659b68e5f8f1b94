/*
 * Pairs a reference position with the file offset of the region starting there. Entries are
 * ordered by reference position alone, so index arrays can be binary-searched.
 */
package genetics.lib.data.binaryamount.compressed;

public class IndexEntry implements Comparable<IndexEntry> {
	
	final int referencePosition;
	final long  filePosition;
	
	public IndexEntry(int referencePosition, long filePosition){
		this.referencePosition = referencePosition;
		this.filePosition = filePosition;
	}


	@Override
	public int compareTo(IndexEntry o) {
		return referencePosition - o.referencePosition;
	}
	

}
