/*
 * Sorts randomly filled VariantStored lists with VariantCellRendererUtils.VARIANT_SORTER, and
 * passes when every sort returns without throwing.
 */
package genetics.tests.localTests.framework.gui;

import genetics.lib.data.variants.VariantStored;
import genetics.lib.gui.tables.variants.VariantCellRendererUtils;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.enums.ValidationState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class VariantCellRendererTests {
	@Test
	public void testSorting() {
		List<VariantStored> variants = new ArrayList<VariantStored>();
		for (int loop = 0; loop < 100; loop++) {
			// Seeding a fresh Random with the loop index makes each round reproducible. The list
			// keeps growing by 10000 entries per round, reaching 1000000 before the last sort.
			Random random = new Random(loop);
			for (int i = 0; i < 10000; i++) {
				VariantStored variant = new VariantStored(random.nextInt());
				variant.setType(VariantGensearch.MarkedType.values()[random.nextInt(VariantGensearch.MarkedType.values().length)]);
				variant.setSaveTime(random.nextLong());
				variant.setValidated(ValidationState.values()[random.nextInt(ValidationState.values().length)]);
				variants.add(variant);
			}
			// Collections.sort may throw IllegalArgumentException when it detects a comparator
			// breaking its contract, so random types, save times and validation states probe the
			// sorter's consistency.
			Collections.sort(variants, VariantCellRendererUtils.VARIANT_SORTER);
		}
	}
}
