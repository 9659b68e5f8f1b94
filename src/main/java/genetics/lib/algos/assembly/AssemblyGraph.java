/*
 * Builds a table of 12-letter windows from encoded reads. getPartID packs each window into an
 * index with 2 bits per letter. The byte at that index ORs in the letter before the window (high
 * nibble) and the letter after it (low nibble). run takes pairs from the shared queue until it
 * gets one with both slots null. The two summary methods should be called after run ends, and each
 * counts windows that have both neighbour nibbles set.
 */
package genetics.lib.algos.assembly;

import java.util.concurrent.BlockingQueue;

public class AssemblyGraph implements Runnable{
    private final static int PIECE_SIZE = 12;

    private final BlockingQueue<byte[][]> reads;

    /**
     * One byte per possible window: 4^12 = 16,777,216 entries, matching the 24 bits produced by
     * getPartID.
     */
    private final byte[] graph = new byte[(int) Math.pow(4,PIECE_SIZE)];

    public AssemblyGraph(BlockingQueue<byte[][]> reads) {
        this.reads = reads;
    }

    @Override
    public void run() {
        boolean poisonPill = false;
        while (!Thread.currentThread().isInterrupted() && !poisonPill) {
            try {
                byte[][] raw = reads.take();

                // Both slots null is the end marker. The flag is set before the null checks below,
                // so this is the last pass of the loop.
                if (raw[0] == null && raw[1] == null) {
                    poisonPill = true;
                }

                if (raw[0] != null) {
                    addReadToGraph(raw[0]);
                }

                if (raw[1] != null) {
                    addReadToGraph(raw[1]);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void addReadToGraph(byte[] read) {
        // Split read into kmers
        for (int i = 0; i+PIECE_SIZE-1 < read.length; i++) {
            // 12-Meres
            int index = getPartID(read, i);
            // 0 stands for no neighbour at either end of a read.
            byte previous = 0;
            byte next = 0;

            if (i > 0) {
                previous = read[i-1];
            }

            if (i+PIECE_SIZE < read.length) {
                next = read[i+PIECE_SIZE];
            }

            byte temp = graph[index];

            // OR merges the neighbours seen in all reads, so different letters around the same
            // window combine their bits.
            temp |= previous << 4;
            temp |= next;

            graph[index] = temp;
        }
    }

    /**
     * Each letter shifts the index left by 2 and fills the low 2 bits with the letter value
     * halved. A value of 8 is first turned into 6, so it contributes 3.
     */
    private int getPartID(byte[] read, int start) {
        int index = 0;
        for (int i = 0; i < PIECE_SIZE; i++) {
            // shift for next letter
            index <<= 2;

            int temp = read[start+i];

            if (temp == 8) {
                temp = 6;
            }

            temp >>= 1;

            index |= temp;
        }

        return index;
    }

    public int countContigStarts() {
        int contigs = 0;
        for (int i = 0; i < graph.length; i++) {
            byte token = graph[i];

            // The high nibble is checked with a signed shift, which is still nonzero for a
            // negative byte. The low nibble is masked with 15.
            if (token >> 4 != 0 && (token & 15) != 0) {
                contigs++;
            }
        }
        return contigs;
    }

    public int getMaxContigLength() {
        int max = 0;
        for (int i = 0; i < graph.length; i++) {
            byte token = graph[i];

            if (token >> 4 != 0 && (token & 15) != 0) {
                // getMaxLength counts linked windows starting at 1, and the window size is added
                // to that count.
                max = Math.max(max, getMaxLength(i) + PIECE_SIZE);
            }
        }

        return max;
    }

    private int getMaxLength(int start) {
        byte token = graph[start];
        int max = 1;

        // The chain is followed only when the lowest bit of the next-letter nibble is set. The
        // next index drops the window's first letter and appends code 0 within 24 bits. The
        // recursion stops when that index equals the current one, as it does for index 0.
        if ((token & 15) != 0 && (token & 1) > 0) {
            int next = (start << 2) & (graph.length - 1);

            if (next != start) {
                max = Math.max(max, getMaxLength(next));
            }
        }

        return max;
    }
}
