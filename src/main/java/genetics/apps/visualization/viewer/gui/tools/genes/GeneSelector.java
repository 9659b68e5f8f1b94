/*
 * Shows a dialog listing the controller's genes, with a text field that filters the list and
 * buttons that select or clear the gene the viewer is restricted to. Choosing a gene loads its
 * details on a background thread behind a progress monitor. It then applies the selection on the
 * event thread and refreshes the help text. The dialog listens to the controller for gene changes,
 * to swap the Select and Unselect buttons. It listens to the list to enable both actions only
 * while a row is selected. Mouse handling on the list is handed to ListDoubleClick, which runs the
 * same two actions.
 */
package genetics.apps.visualization.viewer.gui.tools.genes;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.GeneChangeListener;
import genetics.lib.data.genes.Gene;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.genes.GeneListModel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GeneSelector extends AbstractDialog implements MouseListener, KeyListener, 
														ListSelectionListener, GeneChangeListener {

	private ViewerController controller;
	private JList list;
	private GeneListModel listModel = new GeneListModel() ;
	private JTextField filterInput;
	private JTextArea help;
	/**
	 * Made by each select action and closed by geneSelected once the background load finishes, so
	 * the two share this field.
	 */
	private ProgressMonitor pm;

	private JPanel	content;
	private JButton selectButton;
	private JButton unselectButton;
	
	@Override
	protected void die() {
		
	}

	private class GeneSelectorThread implements Runnable {
		private Gene gene;
		
		public GeneSelectorThread (Gene gene) {
			this.gene = gene;
		}
		
		@Override
		public void run() {
			// The slow detail load runs on this thread. selectGene informs the listeners of the
			// window, so it runs on the event thread and finds the details already loaded.
			controller.getGenes().loadGeneDetails(gene);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					geneSelected(controller.selectGene(gene));
				}
			});
		}
	}
	
	/**
	 * Runs on the event thread after a selection attempt: it closes the monitor, reports a failed
	 * detail load, and redraws the help text and list so the new selection shows.
	 */
	private void geneSelected(boolean success) {
        pm.close();
		if (!success) {
			JOptionPane.showMessageDialog(content, 
					"Could not load details, check gene source connection.", "Source error", JOptionPane.ERROR_MESSAGE);
		}
		help.setText(getHelpString());
		list.repaint();
	}
	
	/**
	 * Enabled only while a row is selected (see valueChanged), so the selected index is valid
	 * here. The monitor shows a fixed value of 50 in a range of 10 to 100, with both popup delays
	 * at zero, so it acts as a busy sign rather than measured progress.
	 */
	private AbstractAction selectAction = new AbstractAction("Select Gene") {
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
	        pm = new ProgressMonitor(content,
                    "Loading necessary files",
                    "", 10, 100);
            pm.setMillisToPopup(0);
            pm.setMillisToDecideToPopup(0);
            pm.setProgress(50);
            // A background thread loads the gene details, then the selection and geneSelected
            // are queued on the event thread. The monitor opened above must already exist then,
            // because geneSelected closes it.
            new Thread(new GeneSelectorThread(listModel.getElementAt(list.getSelectedIndex()))).start();
		}
	};
	
	/**
	 * Clears the list highlight first, then asks the controller to drop the selection by passing
	 * null, and rewrites the help text from the controller's new selected gene.
	 */
	private AbstractAction unselectAction = new AbstractAction("Unselect Gene") {
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			list.clearSelection();
			controller.selectGene(null);
			list.setSelectedIndex(-1);
			help.setText(getHelpString());
		}
	};
	
	/**
	 * Registers for gene changes and loads all genes from the controller into the list model; the
	 * title shows the gene count.
	 */
	public GeneSelector(ViewerController controller, JFrame root) {
		super(root, "Gene selector / "+controller.getGenes().getSize(), DialogType.Viewer);
		this.controller = controller;
		controller.addGeneChangeListener(this);
		listModel.setArray(controller.getGenes().getAll());
		
	}
	
	@Override
	public void mouseClicked(MouseEvent arg0) {
		// A left click on the field removes the placeholder text "filter" so the user can type a
		// query.
		if (arg0.getButton() == MouseEvent.BUTTON1) {
			if (filterInput.getText().equals("filter")) {
				filterInput.setText("");
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	@Override
	public void mousePressed(MouseEvent arg0) {
	}

	@Override
	public void mouseReleased(MouseEvent arg0) {
	}

	@Override
	public void keyPressed(KeyEvent arg0) {
	}

	@Override
	public void keyReleased(KeyEvent arg0) {
		// Filters on every key release. While the text still starts with the placeholder, only the
		// last character is kept: typing A after "filter" gives "filterA", which becomes "A"
		// before filtering.
		if (!filterInput.getText().startsWith("filter")) 
			listModel.setFilter(filterInput.getText());
		else {
			filterInput.setText(filterInput.getText().substring(filterInput.getText().length()-1));
			listModel.setFilter(filterInput.getText());
		}
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
	}

	/**
	 * Reads the controller's selected gene on each call, so the text must be set again after any
	 * selection change, as geneSelected and the unselect action do.
	 */
	private String getHelpString() {
		return "Selecting a gene will restrict the\n"
				+ "viewing area to that gene\n"
				+ "Selected gene: "+controller.getSelectedGene().getName();
	}
	
	@Override
	protected JPanel content() {
		content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
        // Only permits selecting one item at a time.
        list = new JList();
        list.setModel(listModel);
        list.setCellRenderer(new GeneRenderer(controller));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setSelectedIndex(listModel.getElementIndex(controller.getSelectedGene()));
        // Change double-click behavior
        MouseListener[] listeners = list.getMouseListeners();
        // Removing the JList's own mouse listeners means clicks no longer change the selection by
        // default; ListDoubleClick sets it itself.
        for (int i = 0; i < listeners.length; i++) {
            list.removeMouseListener(listeners[i]);
        }
        list.addMouseListener(new ListDoubleClick(
                list, selectAction, unselectAction, controller));
        
        list.addListSelectionListener(this);
        JScrollPane listScroller = new JScrollPane(list);
        listScroller.setMaximumSize(new Dimension(1000, 1000));
        listScroller.setPreferredSize(new Dimension(200, 150));
        
        filterInput = new JTextField();
        filterInput.setText("filter");
        filterInput.addMouseListener(this);
        filterInput.addKeyListener(this);
        filterInput.setMaximumSize(new Dimension(1000, 30));
        content.add(filterInput);
        
        content.add(listScroller);
        help = new JTextArea(getHelpString());
        help.setFocusable(false);
        help.setEditable(false);
        help.setOpaque(false);
        content.add(help);

        selectButton = new JButton(selectAction);
		unselectButton = new JButton(unselectAction);
        content.add(SwingTools.createRightAlignedLine(selectButton, unselectButton));
        
        // No events have fired yet, so button visibility and action enablement are set by hand
        // from the current state; then the preselected row is scrolled into view.
        geneUpdated();
        valueChanged(null);
        list.ensureIndexIsVisible(list.getSelectedIndex());
		
		return content;
	}

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Ignores the event, which lets content() call it with null; both actions follow whether
        // any row is selected.
        boolean geneInListSelected = (list.getSelectedIndex() != -1) ;
		selectAction.setEnabled(geneInListSelected);
		unselectAction.setEnabled(geneInListSelected);
	}

	@Override
	public void geneUpdated() {
		// Exactly one of the two buttons shows: Select while the controller's gene is invalid,
		// Unselect while it is valid.
		selectButton.setVisible(!controller.getSelectedGene().isValid());
		unselectButton.setVisible(controller.getSelectedGene().isValid());
	}
		
}
