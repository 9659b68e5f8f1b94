/*
 * Builds a methylation dialog from reference alignments by grouping them under their raw alignment
 * and reading each one's methylation file. The results fill both a per-raw-alignment table and a
 * shared comparison keyed by chromosome and region. All of this happens in the constructor, so
 * content() only returns the finished panel. The comparison tab holds a MethylationCompareModel
 * with one column per raw alignment, and the combo box switches which measure it shows through
 * itemStateChanged.
 */
package genetics.apps.framework.gui.tools.methylation;

import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.tools.methylation.MethylationCompareModel.MethylationComparison;
import genetics.lib.algos.methylation.MethylationReader;
import genetics.lib.algos.methylation.MethylationStored;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

/**
 * Displays a couple of ReferenceAlignments with their methylation statistics both individual as well as in a comparative view.
 */
public class MethylationDisplay extends AbstractDialog implements ItemListener {
	private final List<ReferenceAlignment> alignments;
	private final JPanel content = new JPanel();
	private JComboBox<MethylationComparison> dataPoint = new JComboBox<MethylationComparison>(MethylationComparison.values());
	private MethylationCompareModel modelCompare;

	public MethylationDisplay(JFrame root, List<ReferenceAlignment> alignments) {
		super(root, "Methylation overview", DialogType.Framework);
		this.alignments = alignments;

		// Groups reference alignments under their raw alignment, and each key becomes one tab and
		// one comparison column; an equal reference alignment is stored only once by the set.
		Map<RawDataAlignment, Set<ReferenceAlignment>> sets = new HashMap<RawDataAlignment, Set<ReferenceAlignment>>();
		for (ReferenceAlignment alignment : alignments) {
			if (!sets.containsKey(alignment.getRawAlignment())) {
				sets.put(alignment.getRawAlignment(), new HashSet<ReferenceAlignment>());
			}
			sets.get(alignment.getRawAlignment()).add(alignment);			
		}
		
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		JTabbedPane tabsAligments = new JTabbedPane();
		
		// Rows are keyed by chromosome name and region name, so chr1 and promA give chr1-promA.
		// One region name on two chromosomes yields two rows, while the same region from different
		// raw alignments shares a row.
		Map<String, MethylationCompareEntry> comparison = new HashMap<String, MethylationCompareEntry>();

		for (RawDataAlignment parent : sets.keySet()) {
			MethylationModel model = new MethylationModel();
			List<MethylationStored> entries = new ArrayList<MethylationStored>();
			
			for (ReferenceAlignment alignment : sets.get(parent)) {
				// Alignments without a methylation file add no rows, yet their raw alignment still
				// gets a tab and a comparison column.
				if (!alignment.getMethylationFile().isEmpty()) {
					try {
						MethylationReader reader = new MethylationReader(new File(alignment.getMethylationFile()));
						while (reader.hasNext()) {
							MethylationStored stored = reader.next();
							
							String key = alignment.getReferenceChromosomeName() + "-" + stored.getRegionName();
							if (!comparison.containsKey(key)) {
								MethylationCompareEntry entry = new MethylationCompareEntry(alignment.getReferenceChromosome(), stored.getRegionName());
								comparison.put(key, entry);
							}
							MethylationCompareEntry entry = comparison.get(key);
							// If two reference alignments of one raw alignment report the same
							// key, the one read later replaces the earlier in the comparison,
							// while both stay in this tab's list.
							entry.setMethylation(parent, stored);
							
							entries.add(stored);
						}
						reader.close();
					}
					catch (IOException e) {
						Utils.logException(e);
					}
				}
			}
			
			// Only the per-alignment tables are sorted by region name; comparison rows come from a
			// HashMap and have no set order.
			Collections.sort(entries, new Comparator<MethylationStored>() {
				@Override
				public int compare(MethylationStored o1, MethylationStored o2) {
					return o1.getRegionName().compareTo(o2.getRegionName());
				}
			});
			
			model.setEntries(entries);
			JTable table = TableModel.createTable(model);
			
			JScrollPane scroll = new JScrollPane(table);
			tabsAligments.add(parent.getRawData().getPatient().getName(), scroll);
			
			String tooltip = "<html>";
			tooltip += "Patient: " + parent.getRawData().getPatient().getName() + "<br>";
			tooltip += "Raw data: " + parent.getRawData().getName() + "<br>";
			tooltip += "File: " + new File(parent.getAlignmentFile()).getName() + "<br>";
			tooltip += "</html>";
			
			// The tab just added is the last one, so its index is the tab count minus one; the
			// tooltip tells apart tabs of the same patient.
			tabsAligments.setToolTipTextAt(tabsAligments.getTabCount() - 1, tooltip);
		}
		
		JTabbedPane tabsGeneral = new JTabbedPane();
		
		// Heatmap panel
		modelCompare = new MethylationCompareModel(new ArrayList<RawDataAlignment>(sets.keySet()));
		modelCompare.setData(new ArrayList<MethylationCompareEntry>(comparison.values()));
		
		JPanel heatmapPanel = new JPanel();
		heatmapPanel.setLayout(new BoxLayout(heatmapPanel, BoxLayout.Y_AXIS));
		dataPoint.addItemListener(this);
		dataPoint.setMaximumSize(new Dimension(200, 50));
		heatmapPanel.add(SwingTools.createRightAlignedLine(dataPoint));
		
		JTable table = TableModel.createTable(modelCompare);
		JScrollPane scroll = new JScrollPane(table);
		heatmapPanel.add(scroll);

		tabsGeneral.add("Comparison", heatmapPanel);
		
		tabsGeneral.add("Alignments", tabsAligments);
		
		content.add(tabsGeneral);
		content.add(SwingTools.createRightAlignedLine(new JButton(escape)));
	}

	@Override
	protected void die() {
		// doesn't need to do anything
	}

	@Override
	protected JComponent content() {
		return content;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A change also fires an event for the deselected item, but both events read the current
		// selection, so the model ends on the chosen measure.
		modelCompare.setDataPoint((MethylationComparison)dataPoint.getSelectedItem());
	}
	
	@Override
	protected Dimension getDialogSize() {
		return new Dimension(500, 700);
	}
}
