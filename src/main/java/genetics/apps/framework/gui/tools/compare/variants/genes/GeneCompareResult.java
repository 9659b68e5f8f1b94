/*
 * Builds the wizard page that lists gene comparison results in a sortable table, with a popup
 * menu, a Copy action, and Previous and Close buttons. The constructor wires the table to a
 * GeneCompareModel. setup then gives the model the comparators and the region-of-interest genes
 * derived from the controller. Right-clicking one row offers to open each inclusive and exclusive
 * alignment at that gene, plus gene info when an OMIM id is set. A multi-row selection shows only
 * the count. Previous returns to the start page and empties the comparator list.
 */
package genetics.apps.framework.gui.tools.compare.variants.genes;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.compare.variants.VariantGeneComparator;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.tools.compare.variants.CompareStart;
import genetics.apps.framework.gui.tools.compare.variants.CompareVariantsWizard;
import genetics.lib.data.genes.Gene;
import genetics.lib.gui.Icons;
import genetics.lib.gui.JTableExcelCopyTool;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.variants.VariantGuiUtils;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableRowSorter;

public class GeneCompareResult extends JPanel {
    
    private GeneCompareModel model;
   
    private JTable table;
    
    /**
     * The same list object the model holds, so clearing it also changes what the model reads.
     */
    private List<VariantGeneComparator> comparators;
    
    private JTableExcelCopyTool copyTool;
    
    
    public GeneCompareResult(final FrameWorkController controller, final CompareVariantsWizard wizard) {
        this.wizard = wizard;
        this.controller = controller;
        
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        
        model = new GeneCompareModel();
        
        table = TableModel.createTable(model);
        // Sorting reorders the view only; the model keeps its comparator-ordered row numbering.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(model);
        table.setRowSorter(sorter);
        
        
        copyTool = new JTableExcelCopyTool(table);
        
        TableModel.addPopup(table, model, new PopupProvider<MetaAggregatedGene>() {

            @Override
            public JPopupMenu createPopup(List<MetaAggregatedGene> entry) {
                JPopupMenu menu = new JPopupMenu();
                if (entry.size() == 1) {
                    MetaAggregatedGene metaGene = entry.get(0);
                    Gene gene = metaGene.getGene().getGene();
                    
                    for (ReferenceAlignment alignment : metaGene.getInclusive()) {
                        menu.add(createVisualizationEntry(alignment, gene));
                    }
                    
                    for (ReferenceAlignment alignment : metaGene.getExclusive()) {
                        menu.add(createVisualizationEntry(alignment, gene));
                    }
                    
                    // Gene info entries are added only when the OMIM id is not -1.
                    if (gene.getOmimId() != -1) {
                        menu.addSeparator();
                        List<Gene> genes = Arrays.asList(gene);
                        VariantGuiUtils.addGeneInfoPlugin(menu, genes);
                    }
                    menu.addSeparator();
                } else {
                    menu.add(new JMenuItem("Selected genes: " + entry.size()));
                }
                
                // Copy is offered for single and multi-row selections alike.
                menu.add(copy);
                
                return menu;
            }

            @Override
            public void doubleClickAction(MetaAggregatedGene entry) {
                
            }
            
        });
        
        
        JScrollPane scroll = new JScrollPane(table);
        
        add(scroll);
        
        // previous and close are field initializers, so they are already assigned when the
        // constructor body reaches this line.
        add(SwingTools.createRightAlignedLine(new JButton(previous), new JButton(close)));
    }
    
    
    
    
    
    
    /**
     * The patient is read once, when the menu is built, to label the item. Choosing it asks the
     * controller to show that alignment at the gene's name, with an empty string as the third
     * argument.
     */
    private AbstractAction createVisualizationEntry(final ReferenceAlignment alignment, final Gene gene) {
        final Patient patient = alignment.getRawAlignment().getRawData().getPatient();
        
        return new AbstractAction("Visualize " + patient.getName() + " / " + alignment.getName(), Icons.getViewerIcon16()) {

            @Override
            public void actionPerformed(ActionEvent event) {
                controller.visualizeAlignment(alignment, gene.getName(), "");
            }
            
        };
    }






    /**
     * Must run before the table shows data. Region-of-interest genes are recomputed from the
     * controller's current regions on every call.
     */
    public void setup(List<VariantGeneComparator> comparators) {
        this.comparators = comparators;
        model.setComparators(comparators);
        model.setRoiGenes(CompareStart.getRoiGenes(controller.getRegionsOfInterest()));
        
    }


    

    
    
    private final FrameWorkController controller;
    private final CompareVariantsWizard wizard;
    
    private AbstractAction close = new AbstractAction("Close") {

        @Override
        public void actionPerformed(ActionEvent event) {
            wizard.closeWizard();
        }    
    };


    private AbstractAction previous = new AbstractAction("Previous") {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Moves to the start page, then clears and drops the list. Because the model holds the
            // same list, it then sees no comparators.
            wizard.gotoStart();
            comparators.clear();
            comparators = null;
        }    
    };
    
    
    private AbstractAction copy = new AbstractAction("Copy", Icons.getCopyIcon()) {

        @Override
        public void actionPerformed(ActionEvent event) {
            // Forwards to the copy tool with a fresh event whose source is this action.
            copyTool.actionPerformed(new ActionEvent(this, 0, "Copy"));
        }
        
    };
    
}
