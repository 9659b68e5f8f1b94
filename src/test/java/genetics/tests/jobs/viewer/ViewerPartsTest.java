package genetics.tests.jobs.viewer;

import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.cell;
import static genetics.tests.jobs.viewer.ViewerFixture.choose;
import static genetics.tests.jobs.viewer.ViewerFixture.window;
import static genetics.tests.jobs.viewer.ViewerFixture.write;
import static org.junit.Assert.assertEquals;


import java.io.File;

import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer's menu entries of issues 13 and 15 on ViewerFixture's window (chr1, GENEA 100-1900),
 * driven through its menus as ViewerJobsTest does.
 */
public class ViewerPartsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ViewerFixture viewer;

	@Before
	public void open() throws Exception {
		viewer = new ViewerFixture(folder.getRoot());
		viewer.open();
	}

	@After
	public void close() throws Exception {
		viewer.close();
	}

	@Test
	public void loadVariants() throws Exception {
		File vcf = write(folder.getRoot(), "other.vcf", "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n" + "chr1\t300\t.\t" + viewer.reference(299, 1)
				+ "\tN\t50\tPASS\t.\nchr1\t800\t.\t" + viewer.reference(799, 1) + "\tN\t50\tPASS\t.\nchr2\t700\t.\tA\tC\t50\tPASS\t.\n");
		viewer.clickLater("File", "Load variants");
		choose(vcf);
		assertEquals(2, viewer.controller.getVariants().getCount());
		assertEquals(299, viewer.controller.getVariants().getRegion(299, 299).get(0).getPosition());
		viewer.click("Navigation", "Variant list");
		JTable table = all(window("Variant selector"), JTable.class).get(0);
		assertEquals(2, table.getRowCount());
		assertEquals(300, table.getValueAt(0, 0));
		assertEquals(800, table.getValueAt(1, 0));
		// Their genes and types, as the variants loaded at start get them.
		assertEquals("GENEA GENEB", cell(table, 0, "Genes"));
		assertEquals("Non coding", cell(table, 0, "Type"));
	}
}
