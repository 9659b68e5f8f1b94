package genetics.tests.jobs.analysis.variants;

import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.dialog;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.onEdt;
import static genetics.tests.jobs.framework.Framework.press;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.table;
import static genetics.tests.jobs.framework.Framework.title;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;

import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.sequences.SequencingType;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Analysis jobs whose result was wrong or empty (issue 13), run from the framework's window on
 * TestData.
 */
public class AnalysisResultsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Session s;

	@After
	public void stop() throws Exception {
		if (s != null)
			s.close();
	}

	@Test
	public void checkVariantsShowsItsPercentages() throws Exception {
		s = new Session(folder.getRoot(), false);
		ReferenceAlignment chr1 = s.importBam("Ann", SequencingType.DNA, s.data.bam).get(0);
		s.window();
		s.select(chr1);
		press(s.window, "Check variants");
		Window verifier = dialog("Variants verifier");
		run(() -> find(verifier, JTextField.class, f -> true).setText(s.data.vcf.getAbsolutePath()));
		clickLater(button(verifier, "Verify"));
		waitFor("the check", () -> title(verifier).contains("correct"));

		JTable table = table(verifier);
		// the VCF gives no allele frequency; every variant is in all the reads
		assertEquals("[?%, 100%]", onEdt(() -> {
			List<String> shown = new ArrayList<>();
			for (String column : new String[] { "Orig. %", "Found %" }) {
				int c = table.getColumnModel().getColumnIndex(column);
				shown.add(((JLabel) table.prepareRenderer(table.getCellRenderer(0, c), 0, c)).getText());
			}
			return shown.toString();
		}));
	}
}
