package genetics.apps.framework.gui.tools.compare.coverage;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.compare.coverage.CoverageComparator;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.widgets.compare.AlignmentChecker;
import genetics.apps.framework.gui.widgets.compare.DataSelectionListener;
import genetics.apps.framework.gui.widgets.compare.DataSelector;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.Pair;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Display page for the CNV analysis window.
 */

@SuppressWarnings("serial")
public class CoverageCompareStart extends JPanel implements DataSelectionListener, ItemListener {

	/** Datahandler for the reference selector, containing the reference set of alignments */
	private final DataSelector baseSelector;
	/** Datahandler for the others selector, containing the test alignments */
	private final DataSelector othersSelector;
	
	/** Checker shared by both selectors to validate the selectable alignments */
	private final AlignmentChecker checker;
	/** Wizard controlling this window's main plugin */
	private final CompareCoverageWizard wizard;
	
	/** Minimum difference spinner */
	private final JSpinner minDifference = new JSpinner(new SpinnerNumberModel(40, 10, 1000, 1));
	/** Minimum region size spinner */
	private final JSpinner minRegionSize = new JSpinner(new SpinnerNumberModel(50, 1, 1000000, 1));
	/** normalizer combobox */
	private final JComboBox normalizer = new JComboBox(CoverageComparator.Normalizer.values());
	/** Checkbox for merging alignments */
	private final JCheckBox merge = new JCheckBox();
	/** CheckBox for only considering roi's */
	private final JCheckBox onlyRoI = new JCheckBox();
	/** Checkbox for sub RoI regions */
	private final JCheckBox allowSubRegion = new JCheckBox();

	/** start analysis action */
	private final AbstractAction compare = new AbstractAction("Compare") {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			// getSelected() is read again on each iteration. Every element is cast to
			// ReferenceAlignment; both selectors are built for that type.
			ReferenceAlignment[] references = new ReferenceAlignment[baseSelector.getSelected().length];
			
			for (int i = 0; i < references.length ; i++) {
				references[i] = (ReferenceAlignment) baseSelector.getSelected()[i];
			}
			
			ReferenceAlignment[] others = new ReferenceAlignment[othersSelector.getSelected().length];
			for (int i = 0; i < others.length ; i++) {
				others[i] = (ReferenceAlignment) othersSelector.getSelected()[i];
			}
			
			// percentage is converted to a fold change threshold
			wizard.startComparison(references,others,(((Integer) minDifference.getValue())/100.0)+1,(Integer)minRegionSize.getValue(),(CoverageComparator.Normalizer)normalizer.getSelectedItem(),merge.isSelected(),onlyRoI.isSelected(),allowSubRegion.isSelected());
		}
	};
	
	/**
	 * Creates the start page for the CNV analysis window.<br>
	 * The created window uses the given wizard to perform the CNV analysis, therefore
	 * calls the wizard to take action when the analysis is to be performed.
	 * 
	 * @param controller controller controlling all model interactions
	 * @param wizard wizard performing the CNV analysis and controlling all this window's
	 * 		interactions
	 */
	public CoverageCompareStart(FrameWorkController controller,CompareCoverageWizard wizard) {
		this.wizard = wizard;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// One checker is shared, so both selectors validate alignments by the same rules.
		checker = new AlignmentChecker(null);
		// The empty alignment is only created to obtain its type, which limits what the selector
		// offers.
		baseSelector = new DataSelector(controller,true,new ReferenceAlignment("").getType());
		baseSelector.addListSelectionListener(this);
		baseSelector.setDataChecker(checker);
		othersSelector = new DataSelector(controller,true,new ReferenceAlignment("").getType());
		othersSelector.addListSelectionListener(this);
		othersSelector.setDataChecker(checker);
		// Stays disabled until both selectors have a selection (see selectionChanged).
		compare.setEnabled(false);
		
		add(SwingTools.createLine(createSelector("Reference",baseSelector),createSelector("Test cases",othersSelector)));
		minDifference.setMaximumSize(new Dimension(150,50));
		minRegionSize.setMaximumSize(new Dimension(150,50));
		
		add(SwingTools.createHorizontalSeparator());
		add(SwingTools.createLeftAlignedLine(new JLabel("Merge test cases       "),merge));
		// The label shows how many usable regions of interest are available.
		JLabel roiLabel = new JLabel("Only search on RoI ("+controller.getRegionsOfInterest().getUsableRegions()+")");
		add(SwingTools.createLeftAlignedLine(roiLabel,onlyRoI));
		add(SwingTools.createLeftAlignedLine(new JLabel("Include sub regions    "),allowSubRegion));
		// Only when valid regions exist is "only RoI" preselected and watched. Otherwise it stays
		// unselected and disabled, so updateOptions also disables the sub region option.
		if (controller.getRegionsOfInterest().hadValidRegions()) {
			onlyRoI.setSelected(true);
			onlyRoI.addItemListener(this);
			String roiTooltip = "<html>";
			// The tooltip lists the source name of each usable region, one per line.
			for (int i = 0;i < controller.getRegionsOfInterest().getUsableRegions();i++) {
				Pair<Integer,Integer> index = controller.getRegionsOfInterest().getIndexForUsableRegion(i);
				roiTooltip += controller.getRegionsOfInterest().getSourceName(index.a,index.b)+"<br>";
			}
			roiTooltip += "</html>";
			roiLabel.setToolTipText(roiTooltip);
		} else {
			onlyRoI.setEnabled(false);
		}
		
		// Registered in both cases, because toggling sub regions changes whether the minimum
		// length applies.
		allowSubRegion.addItemListener(this);
	
		
		add(SwingTools.createLeftAlignedLine(SwingTools.newLabel("Minimal difference(%) ", "Minimal coverage difference as a percentage between both alignments to be detected", false) ,minDifference));
		add(SwingTools.createLeftAlignedLine(SwingTools.newLabel("Minimal region length", "Minimal length of a coverage difference to be detected", false), minRegionSize));
		
		if (controller.getConfig().useAdvancedOptions()) {
			add(SwingTools.createLeftAlignedLine(SwingTools.newLabel("Normalize with ", "Value to be used to normalize coverage", false), normalizer));
			// Reads is only preselected in advanced mode. Otherwise the hidden combo box keeps its
			// first value, which is still passed to the comparison.
			normalizer.setSelectedItem(CoverageComparator.Normalizer.Reads);
			normalizer.setMaximumSize(new Dimension(100,50));			
		}
		
		JButton closeButton = new JButton(wizard.getCloseAction());
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());
		add(SwingTools.createRightAlignedLine(new JButton(compare),closeButton));
		
		// Applies the initial enabled state once the checkbox defaults are set.
		updateOptions();
	}

	/**
	 * Utility method to create a panel containing a title label above the given selector
	 * @param title title shown above the selector
	 * @param selector selector to display
	 * @return panel containing the title and the selector
	 */
	public static JComponent createSelector(String title,DataSelector selector) {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content,BoxLayout.Y_AXIS));
		JLabel titleLabel = new JLabel(title);
		titleLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		content.add(SwingTools.createLeftAlignedLine(titleLabel));
		content.add(selector);
		return content;
	}
	
	@Override
	public void selectionChanged(FrameWorkBaseElement[] selection, Object source) {	
		// Comparing needs at least one reference and one test alignment.
		compare.setEnabled(baseSelector.getSelected().length > 0 && othersSelector.getSelected().length > 0);
	}
		
	/**
	 * Enables and disables certain spinners based on whether various
	 * checkboxes are selected.
	 */
	private void updateOptions() {
		// Sub regions only make sense when restricted to RoIs. The minimum length is disabled only
		// when full RoIs are used without sub regions.
		allowSubRegion.setEnabled(onlyRoI.isSelected());
		minRegionSize.setEnabled(!onlyRoI.isSelected() || allowSubRegion.isSelected());
	}
	
	@Override
	public void itemStateChanged(ItemEvent event) {
		updateOptions();
	}
}
