/*
 * Lets the user browse human phenotypes from a selectable provider, filter them by typed text and,
 * when a listener is given, hand the selection back. Choosing a provider in the combo box reloads
 * PhenotypeModel with that provider's list for the species' default version. Every edit of the
 * search field and every reload runs the table filter again. The Add button, or a double click,
 * passes the browser itself to the listener, which can then read getSelected(), and hides the
 * dialog. The table exists only after content() runs, and the listeners that refilter rely on it.
 */
package genetics.apps.framework.gui.tools.phenotypes;

import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableFilter;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.variants.VariantGuiUtils;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.phenotypes.PhenotypeProviderFactory;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PhenotypeBrowser extends AbstractDialog implements ItemListener, DocumentListener {
	/**
	 * Fixed species, whose default version is the one passed to every provider lookup.
	 */
	private static final Species species = Species.getSpecies("Human");
	
	private PhenotypeModel model = new PhenotypeModel();
	private JTable table;
	private JPanel content = new JPanel();
	
	private JComboBox<PhenotypeProviderFactory.PhenotypeProvidertype> provider = new JComboBox<>(PhenotypeProviderFactory.PhenotypeProvidertype.values());
	private JTextField search = new JTextField();
	
	private final ChangeListener<PhenotypeBrowser> callback;
	private final PhenotypeBrowser me = this;
	
	private AbstractAction finish = new AbstractAction("Add", Icons.getAdd()) {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The listener gets the browser rather than the phenotypes, so it can read the
			// selection through getSelected() before the dialog hides.
			callback.changed(me);
			hideDialog();
		}
	};
	
	public PhenotypeBrowser(JFrame root, ChangeListener<PhenotypeBrowser> callback) {
		super(root, "Phenotype browser", DialogType.Framework);
		
		this.callback = callback;
		
		search.getDocument().addDocumentListener(this);
	}
	
	@Override
	protected void die() {		
	}

	@Override
	protected JComponent content() {
		table = TableModel.createTable(model, new TableFilter<Phenotype>() {
			@Override
			public boolean isValidEntry(Phenotype entry) {
				String searchText = search.getText().toLowerCase();
				if (entry.getName().toLowerCase().contains(searchText)) return true;
				if (entry.getID().toLowerCase().contains(searchText)) return true;
				
				return false;
			}
		});
		
		TableModel.addPopup(table, model, new PopupProvider<Phenotype>() {
			
			@Override
			public JPopupMenu createPopup(List<Phenotype> entries) {
				JPopupMenu menu = new JPopupMenu();
							
				// Each selected phenotype adds two items: one copies its ID to the system
				// clipboard, the other opens its description URL.
				for (final Phenotype phenotype : entries) {
					menu.add(new AbstractAction("Copy ID " + phenotype.getID(), Icons.getCopyIcon()) {
						@Override
						public void actionPerformed(ActionEvent e) {
							StringSelection string = new StringSelection(phenotype.getID());
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(string, null);
						}
					});
					menu.add(VariantGuiUtils.createPhenotypeAction("Open " + phenotype.getID() + " description", phenotype.getURL(), -1));
				}
				
				return menu;
			}
			
			@Override
			public void doubleClickAction(Phenotype entry) {
				// A double click acts like Add, but only when a listener exists; otherwise it does
				// nothing.
				if (callback != null) finish.actionPerformed(null);
			}
		});
		
		JScrollPane pane = new JScrollPane(table);
		
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(SwingTools.createLeftAlignedLine(provider, new JLabel("Search: "), search));
		
		provider.addItemListener(this);
		content.add(pane);
		
		// Without a listener there is nothing to hand the selection to, so only the escape button
		// is shown.
		if (callback != null) {
			content.add(SwingTools.createRightAlignedLine(new JButton(finish), new JButton(escape)));
		} else {
			content.add(SwingTools.createRightAlignedLine(new JButton(escape)));
		}
		
		// load the phenotypes of the initially selected provider
		itemStateChanged(null);
		
		return content;
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		model.setPhenotypes(PhenotypeProviderFactory.getPhenotypeProvider(provider.getItemAt(provider.getSelectedIndex()), species, species.getDefaultVersion()));
		
		updateFilters();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		updateFilters();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		updateFilters();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		updateFilters();
	}
	
	private void updateFilters() {
		// Telling the row sorter that every row changed makes it run the filter again against the
		// current search text.
		table.getRowSorter().allRowsChanged();
	}
	
	public List<Phenotype> getSelected() {
		return TableModel.getSelected(table, model);
	}
}
