/*
 * Tests Utils.deleteSection and Utils.insertSection on byte arrays. Each call starts from the same
 * a, so the expected results also require the input to stay unchanged.
 */
package genetics.tests.localTests.utils;

import genetics.lib.tools.Utils;

import static org.junit.Assert.*;
import org.junit.Test;

public class GeneratorTests {
	@Test
	public void testSubArrayDeletion() {
		byte[] a = new byte[] { 1, 2, 3, 4, 5 };

		// Both bounds are inclusive: deleting 1 to 2 removes 2 and 3.
		byte[] temp = Utils.deleteSection(a, 1, 2);
		assertArrayEquals(new byte[] { 1, 4, 5 }, temp);
		temp = Utils.deleteSection(a, 0, 2);
		assertArrayEquals(new byte[] { 4, 5 }, temp);
		// A negative start acts like 0.
		temp = Utils.deleteSection(a, -1, 2);
		assertArrayEquals(new byte[] { 4, 5 }, temp);
		temp = Utils.deleteSection(a, 4, 4);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, temp);
		temp = Utils.deleteSection(a, 0, 4);
		assertArrayEquals(new byte[] {}, temp);
	}

	@Test
	public void testArrayInsertion() {
		byte[] a = new byte[] { 1, 2, 3 };

		// The new bytes go in before the given index, and an index equal to the length appends
		// them.
		byte[] temp = Utils.insertSection(a, 1, new byte[] { 7, 8 });
		assertArrayEquals(new byte[] { 1, 7, 8, 2, 3 }, temp);
		temp = Utils.insertSection(a, 0, new byte[] { 7, 8 });
		assertArrayEquals(new byte[] { 7, 8, 1, 2, 3 }, temp);
		temp = Utils.insertSection(a, 3, new byte[] { 7, 8 });
		assertArrayEquals(new byte[] { 1, 2, 3, 7, 8 }, temp);
	}
}
