package genetics.tests.localTests.framework.aligner;

import genetics.apps.framework.data.external.align.gensearch2.index.CustomIndexNoHash;
import genetics.apps.framework.data.external.align.gensearch2.index.IndexGenerator;
import genetics.apps.framework.data.external.align.gensearch2.index.IndexReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The internal aligner's index over more references than an 8-bit id holds.
 */
public class CustomIndexNoHashTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 300 references, of which the first and the last start with the same 12 bases (the lowest
     * hash of each): the piece is found at position 0 of the last one (id 299), by id and in the
     * rows of all references.
     */
    @Test
    public void findsPiecesOnReferencesAbove256() throws Exception {
        final int count = 300;
        final String shared = "CAAAAAAAAAAA";
        Random random = new Random(1);
        StringBuilder fasta = new StringBuilder();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = "c" + i;
            StringBuilder sequence = new StringBuilder(i == 0 || i == count - 1 ? shared : "");
            while (sequence.length() < 24) {
                sequence.append("ACGT".charAt(random.nextInt(4)));
            }
            fasta.append('>').append(names[i]).append('\n').append(sequence).append('\n');
        }
        File file = folder.newFile("references.fasta");
        Files.write(file.toPath(), fasta.toString().getBytes(StandardCharsets.US_ASCII));
        String[] files = new String[count];
        Arrays.fill(files, file.getPath());

        CustomIndexNoHash index = new CustomIndexNoHash(files, names, new String[count], false);
        Assert.assertTrue(index.isValid());
        byte[] piece = shared.getBytes(StandardCharsets.US_ASCII);
        Assert.assertArrayEquals(new int[] { 0 }, index.getIndexes(piece, 0, count - 1));
        int[][] rows = new int[count][];
        index.getAllIndexes(IndexGenerator.customhash(piece, 0), rows, new long[count]);
        Assert.assertArrayEquals(new int[] { 0 }, rows[count - 1]);
    }

    /**
     * One piece 240 times, more than the index file keeps positions for, then 50 other pieces:
     * the header counts all 51 hashes, the one written as a marker too.
     */
    @Test
    public void headerCountsPieceWithTooManyPositions() throws Exception {
        StringBuilder sequence = new StringBuilder();
        for (int i = 0; i < 240; i++) {
            sequence.append("ACGTTGCAACGT");
        }
        for (int i = 0; i < 50; i++) {
            sequence.append("ACGTACGT");
            for (int digit = 3; digit >= 0; digit--) {
                sequence.append("ACGT".charAt((i >> (2 * digit)) & 3));
            }
        }
        File file = folder.newFile("repeat.fasta");
        Files.write(file.toPath(), (">chr1\n" + sequence + "\n").getBytes(StandardCharsets.US_ASCII));

        Assert.assertTrue(IndexGenerator.generateIndex(file.getPath(), "chr1", ""));
        try (IndexReader reader = new IndexReader(file.getPath(), "chr1", "", IndexGenerator.DEFAULT_PIECE_SIZE)) {
            Assert.assertEquals(51, reader.getHashes());
        }
    }
}
