/*
 * Lets the user pick several genes, narrowed by chromosome and by a search text. Changing the
 * chromosome selector passes the selected item to the list, and every edit of the search field
 * passes its whole text as the list filter. Ok closes the window and then hands this dialog to the
 * listener, which reads the choice through getSelectedGenes; Cancel, Escape or the close button
 * only close it. Closing resets the base class setup flag, so the next show builds new widgets and
 * earlier filters and selections are not kept.
 */
package genetics.lib.gui.dialog;

import genetics.lib.data.genes.Gene;
import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.widgets.ChromosomeSelector;
import genetics.lib.gui.widgets.GeneSelectionList;
import genetics.lib.resources.genome.Species;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class GeneSelector extends AbstractNonModalDialog implements ItemListener, DocumentListener{

	private GeneSelectionList list;
	private ChromosomeSelector chromosomeSelector;
	private JTextField search;
	private ChangeListener<GeneSelector> listener;

	/**
	 * Holds this dialog for the anonymous Ok action, which passes it to the listener.
	 */
	private GeneSelector me = this;
	private AbstractAction ok = new AbstractAction("Ok") {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The list field survives closeDialog, so the listener can still read the selection
			// after the window has been disposed.
			closeDialog();
			listener.changed(me);

		}
	};


	public GeneSelector(JFrame root, ChangeListener<GeneSelector> listener) {
		super(root, "Gene selector", FRAMEWORK);
		this.listener = listener;
	}

	@Override
	protected Dimension getDialogSize() {
		return null;
	}

	@Override
	protected void die() {
	}

	@Override
	protected JPanel content() {
		JPanel content = new JPanel();

		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		chromosomeSelector = new ChromosomeSelector();
		chromosomeSelector.setSpecies( Species.getDefaultSpecies());
		chromosomeSelector.addItemListener(this);
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Chromosome"), chromosomeSelector));

		search = new JTextField();
		// Unbounded width but a capped height keeps the vertical BoxLayout from stretching the
		// field tall.
		search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		search.getDocument().addDocumentListener(this);
		content.add(search);

		list = new GeneSelectionList();
		list.setGeneSelectionMode(GeneSelectionList.SelectionMode.MULTI_SELECTION);

		JScrollPane listScroller = new JScrollPane(list);
		content.add(listScroller);


		content.add(SwingTools.createRightAlignedLine(
				new JButton(ok),
				new JButton(escape) ) );

		return content;
	}

	@Override
	protected void setupData() {	
		
	}

	@Override
	public void itemStateChanged(ItemEvent event) {		
		// The selected item is cast to String, so the selector's items must be Strings.
		list.setChromosome((String) chromosomeSelector.getSelectedItem());
	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		// Attribute changes, like inserts and removals, reapply the full current text as the
		// filter.
		list.setFilter(search.getText());
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		list.setFilter(search.getText());
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		list.setFilter(search.getText());
	}

	public List<Gene> getSelectedGenes() {
		return list.getSelectedGenes();
	}
}
