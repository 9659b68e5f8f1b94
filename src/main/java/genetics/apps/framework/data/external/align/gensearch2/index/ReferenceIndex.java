package genetics.apps.framework.data.external.align.gensearch2.index;

/**
 * Lookup of reference positions by DNA piece. A local node hands one instance to all its workers,
 * so lookups may run on several threads at once.
 */
public interface ReferenceIndex {

    /**
     * This is called from the aligner to find the hash given a certain piece of
     * RawRead.
     * 
     * @param s
     *            A byte-char-array of DNA
     * @param startIndex
     *            the index in the array to start
     * @return an int[] array of the gene positions with this hash
     */
    public abstract int[] getIndexesRaw(byte[] s, int startIndex);
    
    public int[] getIndexes(byte[] s, int startIndex, int readLength);
    public int getIndexPiecesLength();
    public int getAllIndexes(int position, int[][] positionPtr,long[] refPointer);

    /**
     * This is used to retrieve positions from the indexed reference directly
     * 
     * @param position
     *            the position in the reference to start
     * @param shorts
     *            the length of the array to retrieve
     * @return a subset of the reference
     */
    public abstract int[] getIndexes(int position, int shorts);

    /**
     * @return true if the index was able to be read in from disk
     */
    public boolean isValid();

}
