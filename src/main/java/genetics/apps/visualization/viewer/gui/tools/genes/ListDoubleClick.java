/*
 * Replaces a gene list's mouse handling. A single left click selects the row under the pointer,
 * and a left double-click selects or unselects that gene through the given actions. A right click
 * opens a menu headed by the gene name that offers the fitting action.
 */
package genetics.apps.visualization.viewer.gui.tools.genes;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.genes.Gene;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JPopupMenu;

public class ListDoubleClick extends MouseAdapter {
    private ViewerController controller;
    private JList list;
    private AbstractAction selectAction;
    private AbstractAction unselectAction;

    public ListDoubleClick(JList list, AbstractAction selectAction, AbstractAction unselectAction, ViewerController controller) {
        this.list = list;
        this.selectAction = selectAction;
        this.controller = controller;
        this.unselectAction = unselectAction;
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
        int index = list.locationToIndex(e.getPoint());
        list.ensureIndexIsVisible(index);
        Gene gene = (Gene) list.getModel().getElementAt(index);
        if (e.getButton() == MouseEvent.BUTTON1) {
	        if (e.getClickCount() == 2) {
	            // Compares by reference with the controller's selected gene; double-clicking the
	            // gene already selected unselects it.
	            if (gene != controller.getSelectedGene()) {
	                list.setSelectedIndex(index);
	                selectAction.actionPerformed(null);
	            } else {
	            	unselectAction.actionPerformed(null);
	            }
	        } else {
	            list.setSelectedIndex(index);
	        }
        } else if (e.getButton() == MouseEvent.BUTTON3) {
        	JPopupMenu menu = new JPopupMenu();
        	
        	list.setSelectedIndex(index);
        	
        	// The name is wrapped in HTML italics as a menu header; only one of the two actions
        	// follows it.
        	menu.add("<html><i>"+gene.getName()+"</i></html>");
        	if (gene != controller.getSelectedGene()) {
        		menu.add(selectAction);
        	} else {
        		menu.add(unselectAction);
        	}
        	
        	menu.show(list, e.getX(), e.getY());
        }
    }
}
