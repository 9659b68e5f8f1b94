package genetics.tests.jobs.viewer;

import static genetics.tests.jobs.framework.Framework.all;
import static genetics.tests.jobs.framework.Framework.button;
import static genetics.tests.jobs.framework.Framework.clickLater;
import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.viewer.ViewerFixture.idle;
import static genetics.tests.jobs.viewer.ViewerFixture.itemTexts;
import static genetics.tests.jobs.viewer.ViewerFixture.window;
import static org.junit.Assert.assertEquals;

import genetics.apps.visualization.launcher.LauncherController;
import genetics.apps.visualization.launcher.LauncherGui;
import genetics.lib.gui.widgets.ChromosomeSelector;

import java.awt.Color;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer's Launcher panels of issues 13 and 15, typed into as a user would. Main's BioMart
 * check is kept on loopback (it fails and warns).
 */
public class LauncherPartsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ViewerFixture viewer;
	private String[] proxy;
	private LauncherGui launcher;

	@Before
	public void open() throws Exception {
		viewer = new ViewerFixture(folder.getRoot());
		proxy = ViewerFixture.closedProxy();
		run(() -> launcher = new LauncherGui(new LauncherController()));
	}

	@After
	public void close() throws Exception {
		viewer.close();
		ViewerFixture.restoreProxy(proxy);
	}

	/** Types into the field on the label's line (the logo's label has no text). */
	private void type(String label, String text) throws Exception {
		JLabel found = find(launcher, JLabel.class, l -> label.equals(String.valueOf(l.getText()).trim()));
		JTextField field = find(found.getParent(), JTextField.class, f -> true);
		run(() -> field.setText(text));
		idle();
	}

	@Test
	public void annotationNameNamesTheTrack() throws Exception {
		ChromosomeSelector chromosome = all(launcher, ChromosomeSelector.class).get(0);
		run(() -> chromosome.setSelectedIndex(1));
		// The VCF field alone turns its panel valid (green), as the other panels turn on typing.
		type("VCF file", viewer.data.vcf.getPath());
		JPanel variants = find(launcher, JPanel.class, p -> p.getBorder() instanceof TitledBorder && "Variants".equals(((TitledBorder) p.getBorder()).getTitle()));
		assertEquals(new Color(0, 200, 0), ((TitledBorder) variants.getBorder()).getTitleColor());
		type("Fasta file", viewer.data.fasta.getPath());
		type("Bam source", viewer.data.bam.getPath());
		type("BED/GFF/WIG file", viewer.data.bed.getPath());
		type("Name", "My regions");
		clickLater(button(launcher, "launch"));
		ViewerFixture.dismissBiomartWarning();
		assertEquals(List.of("My regions"), itemTexts(window(" Viewer: "), "View", "Annotations"));
	}
}
