/*
 * Runs DNASearch over an 18-base reference with offset 1000, then feeds the hits to
 * SearchResultModel and checks how its rows show them.
 */
package genetics.tests.localTests.viewer;

import genetics.apps.visualization.viewer.data.dataSources.fake.SequenceFake;
import genetics.apps.visualization.viewer.gui.tools.search.SearchResultModel;
import genetics.lib.data.search.DNASearch;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * The viewer's DNA search as the search dialog runs it: the gene's reference searched with the
 * gene start as offset, the hits shown through the result model.
 */
public class DNASearchTest {

	@Test
	public void testSearch() {
		// ACGG lies at 1 and 13, its reverse complement CCGT at 8; reverse hits come back as
		// -(position + 1).
		String reference = "TACGGATCCCGTTACGGA";
		String code = "acgg";
		// The offset is added to every 0-based hit: 1 gives 1001, 13 gives 1013, and the reverse
		// hit at 8 gives -(1008 + 1) = -1009. The lowercase code still matches the uppercase
		// reference.
		int[] positions = new DNASearch(reference, 1000).search(code, true);
		// Sorting puts the reverse hit first, so row 0 is the minus-strand one.
		Arrays.sort(positions);
		Assert.assertArrayEquals(new int[] { -1009, 1001, 1013 }, positions);

		// The dialog shows the 0-based hits 1-based; a jump goes to the 0-based position.
		SearchResultModel model = new SearchResultModel(new SequenceFake(), 1);
		model.setPositions(positions, code.length());
		Assert.assertEquals(3, model.getRowCount());
		// -1009 decodes to 1008, which column 0 shows as 1009.
		Assert.assertEquals(1008, model.getPosition(0));
		Assert.assertEquals(1009, model.getValueAt(0, 0));
		Assert.assertEquals("-", model.getValueAt(0, 2));
		Assert.assertEquals(1002, model.getValueAt(1, 0));
		Assert.assertEquals("+", model.getValueAt(1, 2));
		// The fake sequence has no reads, so the hit is not covered.
		Assert.assertEquals(0, model.getValueAt(2, 1));
	}
}
