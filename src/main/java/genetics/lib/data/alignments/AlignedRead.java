/*
 * Holds one aligned sequencing read: its aligned bases, per-base quality bytes, reference
 * coordinates, strand, mate start and counts of mismatches, insertions and deletions. Inserted
 * bases are kept out of the aligned sequence in Insertion records keyed by aligned position, and
 * addInsert moves their qualities out of the quality array so that quality stays index-aligned
 * with sequence. getRawRead splices the insertions back in and strips gap characters to rebuild
 * the read as sequenced. setSequence should run before setQuality, so that the quality array is
 * sized to the sequence.
 */
package genetics.lib.data.alignments;

import genetics.lib.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlignedRead {

    /**
     * Bases inserted before aligned position `position`, with one quality value per inserted base.
     */
    private static class Insertion {
        byte[] data;
        ArrayList<Integer> quality;
        int position;
    }

    private int start;
    private int end;
    private String name = "";
    protected byte[] sequence;
    private byte[] quality;
    private int sequenceQuality;
    private int deletions = 0;
    private int inserts = 0;
    private int differences = 0;
    private boolean forward = true;
    /**
     * -1 marks an unpaired read; isPaired and getMateDistance test for it.
     */
    private int friendStart = -1;
    private int mappedStart = 0;
    private int mappedStop = 0;
    private final List<Insertion> insertions = new ArrayList<>();
    private BisulfiteMode bisulfiteMode = BisulfiteMode.Unknown;

    public enum BisulfiteMode {
        Unknown,
        Forward,
        Reverse
    }

    public int getSequenceQuality() {
        return sequenceQuality;
    }

    public int getMappedStart() {
        return mappedStart;
    }

    public void setMappedStart(int mappedStart) {
        this.mappedStart = mappedStart;
    }

    public int getMappedStop() {
        return mappedStop;
    }

    public void setMappedStop(int mappedStop) {
        this.mappedStop = mappedStop;
    }

    public int getStart() {
        return start;
    }

    public int getStop() {
        return end;
    }

    public byte[] getAlignedSequenceArray() {
        return sequence;
    }

    public byte getBase(int i) {
        return sequence[i];
    }

    public int getAlignedSequnceLength() {
        return sequence.length;
    }

    public int getQuality(int i) {
        // Bytes are read unsigned, so 0..255, and a missing or too-short array reads as 255;
        // padding bytes of -1 also read back as 255.
        if (quality != null && quality.length > i) {
            return quality[i] & 0xFF;
        }
        // If we have no quality, lets say it is 100% in stead of 0%
        return 255;
    }

    public int getInsertsGrouped() {
        return insertions.size();
    }

    public String getInsertString(int i) {
        return new String(insertions.get(i).data);
    }

    public List<Integer> getInsertQuality(int i) {
        return insertions.get(i).quality;
    }

    public int getInsertPos(int i) {
        return insertions.get(i).position;
    }

    public int getInsertionAtPosIndex(int i) {
        int length = insertions.size();
        for (int loop = 0; loop < length; loop++) {
            if (insertions.get(loop).position == i) {
                return loop;
            }
        }
        return -1;
    }

    /**
     * Returns 0 for every index.
     */
    public int getSpliceLength(int i) {
        return 0;
    }

    public int getDeletions() {
        return deletions;
    }

    public String getName() {
        return name;
    }

    public int getDifferences() {
        return differences;
    }

    public int getInserts() {
        return inserts;
    }

    public void setName(String string) {
        name = string;
    }

    public void setSequenceQuality(int q) {
        this.sequenceQuality = q;
    }

    public void setStart(int i) {
        start = i;
    }

    public void setStop(int i) {
        end = i;
    }

    public void setSequence(byte[] b) {
        sequence = b;
    }

    public void setQuality(byte[] b) {
        // The array takes the sequence length when a sequence is set, and any tail beyond b is
        // filled with -1. For example, with a sequence of length 5 and b of length 3 the array
        // becomes b0, b1, b2, -1, -1.
        if (sequence == null) {
            quality = new byte[b.length];
        } else {
            quality = new byte[sequence.length];
        }

        int i;
        for (i = 0; i < b.length; i++) {
            quality[i] = b[i];
        }

        for (; i < quality.length; i++) {
            quality[i] = -1;
        }
    }

    public void setQuality(int i, byte q) {
        quality[i] = q;
    }

    public void setDeletions(int i) {
        deletions = i;
    }

    public void setDifferences(int i) {
        differences = i;
    }

    public void setInserts(int i) {
        inserts = i;
    }

    public void setIsForward(boolean i) {
        forward = i;
    }

    public boolean isForward() {
        return forward;
    }

    public String getRawRead() {
        StringBuffer buffer = new StringBuffer(new String(sequence));

        int offset = 0;

        // Each insertion is placed at its aligned position plus the bases already spliced in
        // before it. For example, "AC-T" with "GG" at position 2 becomes "ACGG-T", and gap removal
        // then gives "ACGGT".
        for (int loop = 0; loop < insertions.size(); loop++) {
            Insertion insertion = insertions.get(loop);
            buffer.insert(insertion.position + offset, new String(insertion.data));
            offset += insertion.data.length;
        }

        // Walks backwards so that deleting a character does not shift the indices still to be
        // visited.
        for (int i = buffer.length() - 1; i >= 0; i--) {
            char c = buffer.charAt(i);
            if (c == '-' || c == ' ') {
                buffer.deleteCharAt(i);
            }
        }
        return buffer.toString();
    }

    public void addQualityPadding(int i, int length, boolean highestNeighbourQuality) {
        if (quality == null) {
            return;
        }

        // Pad value: 0 when i is past the end, quality[i] at i == 0, and otherwise with the flag
        // set the lower of quality[i - 1] and quality[i]. For example, qualities 30, 20, 40 padded
        // at 1 by 2 give 30, 20, 20, 20, 40.
        byte nearQuality = 0;
        if (i < quality.length) {
            nearQuality = quality[i];
            if (i > 0) {
                if (highestNeighbourQuality) {
                    nearQuality = (byte) Math.min(quality[i - 1], quality[i]);
                } else {
                    nearQuality = quality[i];
                }
            }
        }

        // Clamping lets a position past the end append the padding after the last entry.
        i = Math.min(i, quality.length);
        byte[] temp = new byte[quality.length + length];
        System.arraycopy(quality, 0, temp, 0, i);
        Arrays.fill(temp, i, i + length, nearQuality);
        System.arraycopy(quality, i, temp, i + length, quality.length - i);
        quality = temp;
    }

    public void addInsert(int pos, String string) {
        // Each removal shifts the later qualities left, so reading position pos again takes the
        // next one. For example, qualities 10, 20, 30, 40 with addInsert(1, "AG") yield insert
        // qualities 20 and 30 and leave 10 and 40.
        ArrayList<Integer> q = new ArrayList<>(string.length());
        int l = string.length();
        for (int loop = 0; loop < l; loop++) {
            q.add(getQuality(pos));
            removeQuality(pos);
        }
        int index = -1;
        int l1 = insertions.size();
        for (int i = 0; i < l1; i++) {
            if (insertions.get(i).position == pos) {
                index = i;
                break;
            }
        }

        // A second insert at the same position is appended to the existing one rather than stored
        // as a separate record.
        if (index >= 0) {
            insertions.get(index).data = (new String(insertions.get(index).data) + string).getBytes();
            insertions.get(index).quality.addAll(q);
        } else {
            Insertion insert = new Insertion();
            insert.position = pos;
            insert.data = Utils.stringToBytesASCII(string);
            insert.quality = q;
            insertions.add(insert);
        }
    }

    public int getFriendStart() {
        return friendStart;
    }

    public void setFriendStart(int friendStart) {
        this.friendStart = friendStart;
    }

    /**
     * Drops the entry at pos and shrinks the array by one; pos must be below the current length.
     */
    private void removeQuality(int pos) {
        if (quality == null || quality.length == 0) {
            return;
        }

        byte[] temp = new byte[quality.length - 1];
        System.arraycopy(quality, 0, temp, 0, pos);
        System.arraycopy(quality, pos + 1, temp, pos, temp.length - pos);
        quality = temp;
    }

    public int getLength() {
        return sequence.length;
    }

    public int getMappedLength() {
        return getMappedStop() - getMappedStart();
    }

    /**
     * Unpaired reads return -1. Otherwise the result is the smaller gap from either end to the
     * mate start. For example, start 100, end 150 and mate 300 give min(149, 200) = 149.
     */
    public int getMateDistance() {
        if (friendStart == -1) {
            return friendStart;
        }
        int distance = Math.abs(end - friendStart) - 1;
        distance = Math.min(Math.abs(start - friendStart), distance);
        return distance;
    }

    public boolean isPaired() {
        return friendStart != -1;
    }

    public BisulfiteMode getBisulfiteMode() {
        return bisulfiteMode;
    }

    public void setBisulfiteMode(BisulfiteMode bisulfiteMode) {
        this.bisulfiteMode = bisulfiteMode;
    }
}
