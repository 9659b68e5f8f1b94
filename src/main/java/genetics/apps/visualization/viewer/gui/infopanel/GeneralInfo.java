/*
 * Shows the species, reference version, sequence length and chromosome name, read once from the
 * controller when the panel is built. It also shows a filter count that is refreshed on each
 * region change. Captions and values sit in two vertical columns side by side, added in the same
 * order so each value lines up with its caption. regionUpdated shows the filter row only when the
 * sequence has filters. In that case it adds a tooltip listing each filter's current name and
 * raises the panel's maximum height to make room for the extra row.
 */
package genetics.apps.visualization.viewer.gui.infopanel;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.RegionChangeListener;
import genetics.lib.data.alignments.Sequence;
import genetics.lib.data.alignments.filters.Filter;
import genetics.lib.data.alignments.meta.AlignmentMetaData;

import java.awt.Dimension;
import java.text.NumberFormat;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Info panel element. It displays some general information about the entire
 * loaded file. 
 * 
 */
public class GeneralInfo
	extends JPanel implements InfoPanelElement, RegionChangeListener {
	
	/**
	 * Viewer controller. 
	 */
	private final ViewerController controller;
	/**
     * Label displayed if there are some filters applied to the alignment. 
     */
    private JLabel filterLabel = new JLabel("Filters: ", JLabel.LEFT);
    /**
     * Number of applied filters. 
     */
    private JLabel filters = new JLabel();

    /**
     * Constructor.
     * 
     * @param controller viewer controller. 
     */
    public GeneralInfo(ViewerController controller) {
        // These values are read only here; later updates change just the filter row.
        Sequence sequence = controller.getSequence();
        AlignmentMetaData metadata = controller.getMetaData();
        // Registers so regionUpdated is called on region changes.
        controller.addRegionChangeListener(this);
        this.controller = controller;
        
        setAlignmentX(0.5f);
        setMaximumSize(new Dimension(Short.MAX_VALUE, 90));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));        
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        
        JLabel name = new JLabel("Species: ", JLabel.LEFT);
        labelPanel.add(name);
        JLabel versionLabel = new JLabel("Version: ", JLabel.LEFT);
        labelPanel.add(versionLabel);
        JLabel lengthLabel = new JLabel("Length: ", JLabel.LEFT);
        labelPanel.add(lengthLabel);
        JLabel chromosomeLabel = new JLabel("Chr: ", JLabel.LEFT);
        labelPanel.add(chromosomeLabel);
        labelPanel.add(filterLabel);

        String species = metadata.getSpeciesName();
        // Empty values become a single space so the label still takes a text row and the value
        // column stays aligned with the captions.
        if (species.isEmpty()) {
            species = " ";
        }
        String version = metadata.getReferenceVersion();
        if (version.isEmpty()) {
            version =" ";
        }
        // Length is formatted with the default locale's grouping, e.g. 1234567 as 1,234,567 in an
        // English locale.
        String length = NumberFormat.getInstance().format(sequence.getLength());
        if (length.isEmpty()) {
            length =" ";
        }
        String chromosome = metadata.getChromosomeName();
        if (chromosome.isEmpty()) {
            chromosome=" ";
        }
        infoPanel.add(new JLabel(species));
        infoPanel.add(new JLabel(version));
        infoPanel.add(new JLabel(length));
        infoPanel.add(new JLabel(chromosome));
        // The filter value starts empty; it gets its text and visibility from the first
        // regionUpdated call.
        infoPanel.add(filters);
        
        add(labelPanel);
        add(infoPanel);
    }

    @Override
    public String getElementName() {
    	return "General info";
    }

    @Override
    public void regionUpdated() {
        Filter[] tempFilters = controller.getSequence().getFilters();
        // A null filter array counts as zero filters, which hides the caption and the value
        // together.
        int filterCount = (tempFilters != null ? tempFilters.length : 0);
        filterLabel.setVisible(filterCount > 0);
        filters.setVisible(filterCount > 0);
        String tooltip = null;
        // The tooltip is HTML with one line per filter; e.g. two filters named A and B give
        // <html>A<br>B<br></html>.
        if (filterCount > 0 && tempFilters != null) {
        	filters.setText("" + filterCount);
        	
        	tooltip = "<html>";
        	for (Filter filter : tempFilters) {
        		tooltip += filter.getCurrentName() + "<br>";
        	}
        	tooltip += "</html>";        	
        	
            // Maximum height grows from 90 to 120 while the filter row is shown.
            setMaximumSize(new Dimension(Short.MAX_VALUE, 120));
        } else {
            setMaximumSize(new Dimension(Short.MAX_VALUE, 90));
        }
        
        // With no filters the tooltip is null, which removes it from the label.
        filters.setToolTipText(tooltip);
    }
}
