/*
 * Builds a non-modal dialog that searches for a typed base code inside the currently selected gene
 * and lists the hits in a sortable table backed by SearchResultModel. content() creates the field,
 * model and table that the search and jump actions use, so those actions depend on it having run.
 * Typing re-checks the Search button through the document listener. Search fills the model and
 * updates the title. Selecting a row and pressing Enter, or using the mouse on the table, moves
 * the viewer to that hit.
 */
package genetics.apps.visualization.viewer.gui.tools.search;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.search.DNASearch;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class DNASearchInterface extends AbstractNonModalDialog implements DocumentListener {

	private SearchResultModel model;
	private JTextField searchField;
	private ViewerController controller;
	private JTable table;
	private static final String TITLE = "DNA Search tool";

	
	private AbstractAction close = new AbstractAction("Close") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			closeDialog();
			
		}};
	private AbstractAction search = new AbstractAction("Search") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// The search covers only the selected gene's span of the reference, from its start to
			// its stop, and the gene start is passed to DNASearch with that sequence.
			Gene gene = controller.getSelectedGene();
			DNASearch searchEngine = new DNASearch(controller.getReference().getSequence(gene.getStart(), gene.getStop()), gene.getStart());
			String code = searchField.getText();
			// The query length goes to the model with the hits because the model averages coverage
			// over that many bases for each hit.
			model.setPositions(searchEngine.search(code, true), code.length());

			// The hit count is formatted for the default locale, so 1234 hits read "DNA Search
			// tool 1,234" under US formatting.
			setTitle(TITLE + " " + NumberFormat.getInstance().format(model.getRowCount()));
		}};

	private AbstractAction jump = new AbstractAction("jump") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			if (table.getSelectedRow() >= 0) {
				// The row sorter can reorder rows, so the view row is converted to a model row,
				// and getPosition strips the strand sign before the viewer moves.
				controller.gotoBase(model.getPosition(table.convertRowIndexToModel(table.getSelectedRow())));
			}
		}};


	
	public DNASearchInterface(JFrame root, ViewerController controller) {
		super(root, TITLE, 0);
		this.controller = controller;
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

		searchField = new JTextField();
		searchField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		searchField.getDocument().addDocumentListener(this);
		
		content.add(SwingTools.createRightAlignedLine(new JLabel("Search code (4+ bases)"), searchField));
		
		// Hits are 0-based; shown 1-based like the other positions of the viewer.
		model = new SearchResultModel(controller.getSequence(), 1);
		
		table = new JTable(model);
		// A mouse action on the table and the Enter binding below both run the same jump action.
		table.addMouseListener(new TableMouseListener(jump, null));
		TableRowSorter<TableModel> sorter= new TableRowSorter<TableModel>(model);
		table.setRowSorter(sorter);
		
		KeyStroke select = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		table.getInputMap().put(select, "select");
		table.getActionMap().put("select", jump);

		TableColumnModel columnModel = table.getColumnModel();
		Utils.info("a " + model.getColumnCount());
		// Headers are copied from the model's names, one for each column.
		for(int i = 0; i < model.getColumnCount(); i++) {
			columnModel.getColumn(i).setHeaderValue(model.getColumnNames()[i]);
			Utils.info(model.getColumnNames()[i]);
		}

		JScrollPane scroll = new JScrollPane(table);
		content.add(scroll);
		
		content.add(SwingTools.createRightAlignedLine(new JButton(search), new JButton(close)));

		updateButtons();
		return content;
	}
	
	private void updateButtons() {
		// Search is enabled only when the field holds 4 or more characters, as the label asks;
		// "ACG" leaves it disabled and "ACGT" enables it.
		search.setEnabled(searchField.getText().length() > 3);
	}

	@Override
	protected void setupData() {
		updateButtons();
	}


	/**
	 * Insertions, removals and attribute changes all re-check the button, so its state follows
	 * every edit of the field.
	 */
	@Override
	public void changedUpdate(DocumentEvent arg0) {
		updateButtons();	
	}


	@Override
	public void insertUpdate(DocumentEvent arg0) {
		updateButtons();
	}


	@Override
	public void removeUpdate(DocumentEvent arg0) {
		updateButtons();
	}

}
