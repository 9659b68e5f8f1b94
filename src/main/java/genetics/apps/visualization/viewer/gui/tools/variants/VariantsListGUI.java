/*
 * Shows the variants of the selected gene's region in a sortable, filterable table inside a
 * non-modal dialog and keeps it in step with the viewer controller. geneUpdated builds the table
 * model, sorter and columns on its first call, and later calls only move the model to the new
 * gene's interval. content builds the panel once, while setupData reloads the filters on each
 * opening; both set inited only after loading, so filterChanged ignores events fired during a
 * rebuild. Visual filters and config filters share list positions, and a trailing empty filter
 * serves as the input slot for a new filter. Two background updaters live in a two-slot array and
 * are stopped in close, and single-row selections are shared with other selectors through the
 * MultiApplicationSelectioner singleton.
 */
package genetics.apps.visualization.viewer.gui.tools.variants;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.GeneChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.HtmlTools;
import genetics.lib.gui.Icons;
import genetics.lib.gui.JTableExcelCopyTool;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.gui.tables.TableTooltip;
import genetics.lib.gui.variants.VariantFilterChangeListener;
import genetics.lib.gui.variants.VariantGuiUtils;
import genetics.lib.gui.variants.VisualVariantFilter;
import genetics.lib.gui.variants.VisualVariantFilter.FilterEnvironment;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.data.VariantGensearch.MarkedType;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantFilter;
import genetics.lib.tools.variants.VariantFilter.FilterType;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Shows a list of all variants in this gene region.
 * Allows to filter these variants in various ways.
 */
public class VariantsListGUI extends AbstractNonModalDialog implements GeneChangeListener,
				ListSelectionListener, VariantFilterChangeListener, SelectionChangeListener {
	/**
	 * Lets the anonymous actions and the row filter pass this dialog, where a plain this would
	 * mean the inner object.
	 */
	private final VariantsListGUI me = this;
	private final ViewerController controller;
	private JScrollPane listScroller;
	/**
	 * Stays false while filters are rebuilt in content and setupData, so filterChanged returns at
	 * once.
	 */
	private boolean inited = false;
	/**
	 * Created on the first geneUpdated call and reused afterwards; like variantsTable, copyTool
	 * and sorter, it is null until then.
	 */
	private VariantsTableModel tableModel;
	private JTableExcelCopyTool copyTool;
	private JTable variantsTable;
	/**
	 * Cached panel: content builds the widgets only on its first call and afterwards just
	 * refreshes the gene data.
	 */
	private JPanel content = null;

	private JPanel filterPanel;

	private JProgressBar progress = null;

	/**
	 * Index i here matches config filter i, and the last entry is normally the empty input slot.
	 */
	private final ArrayList<VisualVariantFilter> filters = new ArrayList<>();
	/**
	 * Slot 0 holds the known-status updater and slot 1 the consequence updater; slot 1 stays null
	 * until Check types is used.
	 */
	private VariantsUpdater[] updater;
	private TableRowSorter<TableModel> sorter;
	private final Chromosome chromosome;

	//filter variants based on the values in the filterpanel
	private final RowFilter<TableModel, Integer> filter = new RowFilter<TableModel, Integer>() {
		@Override
		public boolean include(
				Entry<? extends TableModel, ? extends Integer> entry) {
			VariantsTableModel model = (VariantsTableModel) entry.getModel();//a variant
			VariantGensearch var = model.getVariant(entry.getIdentifier());

			// A row is kept only if it passes every non-empty filter, so with just the trailing
			// empty slot every row shows. For a filter that depends on other selectors, the
			// variant's position must also be present there before the filter's own test runs.
			for (int i = 0; i < filters.size(); i++) {//loop through filters
				VisualVariantFilter filter = filters.get(i);
				if (filter.isNotEmptyFilter()) {
					if (filter.isAffectedByOthers()) {
						//filters depending on other selectors: the variant has to be present there as well
						if (!MultiApplicationSelectioner.getInstance().isVarPresent(me, var.getPosition())) {
							return false;
						}
					}
					if (!filter.isValidVariant(var, chromosome)) {
						return false;
					}
				}
			}

			return true;

		}
	};

	/**
	 * Jumps to the position of the currently selected variant
	 */
	private final AbstractAction jumpAction = new AbstractAction("Goto") {

		@Override
		public void actionPerformed(ActionEvent event) {
			// This is a view index, -1 with no selection. It is converted to a model index because
			// sorting and filtering reorder the rows.
			int indexRaw = variantsTable.getSelectedRow();
			if (indexRaw >= 0) {
				int index = variantsTable.convertRowIndexToModel(indexRaw);
				VariantGensearch variant = tableModel.getVariant(index);
				if (variant != null) {
					System.out.println("Variant position "
							+ variant.getPosition());
					controller.gotoBase(variant.getPosition());
					// Repaints only this row after the jump.
					tableModel.fireTableRowsUpdated(index, index);
				}
			}
		}
	};
	
	/**
	 * Creates an action marking all selected variants with the given type
	 */
	private AbstractAction createMarkAction(MarkedType type){
		// Used by the keyboard bindings made in content; each selected view row is converted to a
		// model row first. Unlike markVariant for the popup, it also re-marks variants that
		// already carry a mark.
		return new AbstractAction("Mark"){

			@Override
			public void actionPerformed(ActionEvent e) {
				int[] selected = variantsTable.getSelectedRows(); 
				if (selected.length > 0){
					for (int index : selected){
						int modelIndex = variantsTable.convertRowIndexToModel(index);
						VariantGensearch variant = tableModel.getVariant(modelIndex);
						controller.getVariantCache().markVariant(variant, type);
					}
				}
			}
		};
	}
	
	/**
	 * Loads a popup menu on the visible rows
	 */
	private final AbstractAction popup = new AbstractAction() {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			// The click point stored in the action's event value decides which row the menu is
			// for.
			MouseEvent e = (MouseEvent) getValue("event");
			int index = variantsTable.rowAtPoint(e.getPoint());
			if (index >= 0) {
				boolean alreadySelected = false;
				for (int row : variantsTable.getSelectedRows()) {
					if (row == index) {
						alreadySelected = true;
						break;
					}
				}
				// Right-clicking outside the current selection replaces it with that row; clicking
				// inside keeps a multi-row selection, so the menu acts on all of it.
				if (!alreadySelected) {
					variantsTable.getSelectionModel().setSelectionInterval(
							index, index);
				}
				JPopupMenu menu = new JPopupMenu();

				// Becomes true if any selected variant is marked, which switches the menu from
				// mark to unmark.
				boolean isMarked = false;
				List<VariantGensearch> variants = new ArrayList<>();
				
				for (int row : variantsTable.getSelectedRows()) {
					VariantGensearch variant = tableModel
							.getVariant(variantsTable.convertRowIndexToModel(row));
					if (variant != null){
						if (variant.isMarked()){
							isMarked = true;
						}
						variants.add(variant);
					}	
				}
				
				//Marked Variants
				if (controller.canCreateReports()){
					
					if (isMarked){
						String unmarkName ;
						// With one variant the label names its mark type, as in Unmark <type name>
						// variant; with more it is generic.
						if (variants.size() == 1){
							unmarkName = "Unmark "+variants.get(0).getMarkedType().name+" variant";
						} else {
							unmarkName = "Unmark variants";
						}
						//unmark selected variants
						AbstractAction unmarkVariant = new AbstractAction(unmarkName) {

							@Override
							public void actionPerformed(ActionEvent event) {
								// The list is captured when the menu opens, and only its marked
								// entries are unmarked.
								for (VariantGensearch variant : variants){
									if (variant.isMarked()){
										controller.getVariantCache().unmarkVariant(variant);
									}
								}
							}
						};
						menu.add(unmarkVariant);

					} else {
						JMenu markVariant = new JMenu("Mark variant");
						//mark colored actions
						for (MarkedType type : MarkedType.values()) {
							if (type != MarkedType.NotMarked){
								markVariant.add(markVariant(variants,type));
							}
							if (type == MarkedType.Neutral){
								markVariant.addSeparator();
							}
						}
						menu.add(markVariant);
					}
				}
				// Plugin entries need exactly one variant; the transcript is passed only for a
				// valid gene and is null otherwise.
				if (variantsTable.getSelectedRowCount() == 1) {
					//Plugin Menu
					VariantGensearch variant = tableModel
							.getVariant(variantsTable.convertRowIndexToModel(variantsTable
									.getSelectedRow()));
					Transcript transcript = null;
					Gene gene = controller.getSelectedGene();
					if (gene.isValid()){
						transcript = gene.getTranscript(gene.getSelectedTranscript());
					}
					VariantGuiUtils.addVariantPluginMenu(menu, variant, transcript, controller.getExternalVariantInfoPlugins());
				}

				menu.add(copy);
				menu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	};
	
	/**
	 * Creates a mark action for the popup menu
	 */
	private AbstractAction markVariant(List<VariantGensearch> variants, MarkedType type){
		// HTML label made of a square in the type's color, the type name, and its key binding
		// underlined in italics, the same key bound in content.
		String name = "<html>"+HtmlTools.createHtmlColoredText("&#x25A0;",type.color)+" "+type.name+" <u><i>"+type.keyBinding+"</i></u></html>";
		AbstractAction mark = new AbstractAction(name){

			@Override
			public void actionPerformed(ActionEvent event) {
				for (VariantGensearch variant : variants){
					// Variants that are already marked keep their current type.
					if (!variant.isMarked()){
						controller.getVariantCache().markVariant(variant, type);
					}
				}
			}
		};
		return mark;
	}
	
	/**
	 * Copies the currently selected rows
	 */
	private final AbstractAction copy = new AbstractAction("Copy", Icons.getCopyIcon()) {

		@Override
		public void actionPerformed(ActionEvent event) {
			// Forwards to the copy tool built on variantsTable in geneUpdated.
			copyTool.actionPerformed(new ActionEvent(this, 0, "Copy"));
		}
	};

	/**
	 * Restarts the background updater checking the variant types.
	 */
	private final AbstractAction checkConsequences = new AbstractAction("Check types") {

		@Override
		public void actionPerformed(ActionEvent event) {
			
			// The old consequence updater is stopped and joined before its slot is reused, so it
			// has finished first. An interrupt while waiting is only logged, and the restart still
			// happens.
			if (updater[1] != null){
				updater[1].stopThread();
				try {
					updater[1].join();
				} catch (InterruptedException e) {
					Utils.logException(e);
				}
			}
			// Unlike the updater started in the constructor, this one is given the table at
			// creation and the dialog through setGui.
			updater[1] = new VariantsUpdater(controller, variantsTable,false,VariantsUpdater.CONSEQUENCE);
			updater[1].setGui(me);
			updater[1].start();
		}
	};
	
	/**
	 * Checks if the variants are known against the ensembl variant site.
	 */
	private final AbstractAction checkKnownStatus = new AbstractAction("Check variants online", Icons.getWeb()) {

		@Override
		public void actionPerformed(ActionEvent event) {
			
			// Same stop, join and restart sequence as checkConsequences, for slot 0.
			if (updater[0] != null){
				updater[0].stopThread();
				try {
					updater[0].join();
				} catch (InterruptedException e) {
					Utils.logException(e);
				}
			}
			updater[0] = new VariantsUpdater(controller, variantsTable,false,VariantsUpdater.KNOWNSTATUS);
			updater[0].setGui(me);
			updater[0].start();
		}
	};	
	
	/**
	 * Creates this gui for these data and this parent frame.
	 */
	public VariantsListGUI(ViewerController controller, JFrame root) {
		super(root, "Variant selector", Icons.getVariantsIcon());
		this.controller = controller;
		// The gene listener is removed again in die.
		controller.addGeneChangeListener(this);
		controller.addSelectionChangeListener(this);
		chromosome = controller.getMetaData().getChromosome();
		// Starts the known-status updater before any table exists; content hands it the table
		// later.
		startVariantsUpdater();
		// Sets the shared ToolTipManager, so the zero reshow delay applies to every tooltip in the
		// application.
		ToolTipManager.sharedInstance().setReshowDelay(0);
	}
	
	private void startVariantsUpdater(){
		updater = new VariantsUpdater[2];
		// The table argument is null because the table is built only later, in geneUpdated.
		updater[0] = new VariantsUpdater(controller,null,true,VariantsUpdater.KNOWNSTATUS);
		updater[0].start();
	}
	
	/**
	 * Returns the title for this GUI with current display values
	 */
	private String getMyTitle(){
		String title = "Variant selector - ";
		
		// Before the table exists, the count is all variants known to the controller. Afterwards
		// it is the visible row count, plus the number of rows the filters hide; with 120 model
		// rows and 95 visible, the title reads 95(25 filtered) followed by Variants and the
		// subject.
		if (variantsTable == null){
			title += NumberFormat.getInstance().format(controller.getVariants().getCount());
		} else {
			title += NumberFormat.getInstance().format(variantsTable.getRowCount());
			if (tableModel.getRowCount() != variantsTable.getRowCount()){
				title += "("+NumberFormat.getInstance().format(tableModel.getRowCount()-variantsTable.getRowCount())+" filtered) ";
			}
		}
		
		title += " Variants  (" + controller.getMetaData().getSubjectName() + " / "
				+ controller.getMetaData().getSubjectId() + ")";
		
		return title;
	}
	
	/**
	 * Rebuilds the visual filters from the config and needs filterPanel, so it runs only after
	 * content has built it.
	 */
	private void loadFilters(){
		
		//remove old filters
		for (VisualVariantFilter filter : filters){
			filterPanel.remove(filter);
			// Detaches each old filter's listener so removed widgets stop reporting changes.
			filter.removeUpdateListener();
		}
		filterPanel.revalidate();
		filters.clear();
		
		//load current filters
		for (int i = 0; i < controller.getConfig().getFilters(); i++){
			VariantFilter filter = controller.getConfig().getFilter(i);
			// Config filters are bound to the current chromosome and known variants before they
			// are wrapped.
			filter.setChromosome(controller.getMetaData().getChromosome());
			filter.setKnownVariants(controller.getKnownVariants());
			if (filter.getType() != FilterType.Invalid){
				VisualVariantFilter newFilter = new VisualVariantFilter(this, filter, FilterEnvironment.Viewer);
				filterPanel.add(newFilter);
				filters.add(newFilter);
			} else {
				// Dropped from the config too, so list positions stay config positions.
				controller.getConfig().removeFilter(i);
				// Steps back so the entry that moved into position i is not skipped.
				i--;
			}
		}

		//always add an empty filter at the end
		filters.add(new VisualVariantFilter(this,null,controller.getKnownVariants(),controller.getMetaData().getChromosome(), FilterEnvironment.Viewer));
		filterPanel.add(filters.get(filters.size() - 1));
		
		for (VisualVariantFilter filter : filters){
			filter.setGene(controller.getSelectedGene());
		}
	}
	
	/**
	 * Sets new Filters for the JTables Filter function
	 */
	private void updateFilters(){
		// Setting the row filter makes the sorter filter and sort all rows again, which is how
		// filter edits take effect.
		sorter.setRowFilter(filter);
		setTitle(getMyTitle());
	}
	
	public void setUpdaterProgress(double progress){
		// progress is a fraction in which 0.5 shows 50 percent, and the bar hides once it reaches
		// 1. The bar is created in content, so this needs content to have run.
		this.progress.setVisible(progress < 1);
		this.progress.setValue((int)(100*progress));
	}

	@Override
	public void filterChanged(VisualVariantFilter filter) {
		if (!inited) {
			return;
		}

		
		if (filter.isNotEmptyFilter()) { 
			
			
			// A new empty slot is added only when no empty filter is left. The edited filter is
			// always written to the config entry at the same list position.
			boolean newNeeded = true;
			// Looks for any filter still empty after this edit; if one exists, no new slot is
			// needed.
			for (VisualVariantFilter temp : filters){
				if (!temp.isNotEmptyFilter()){
					newNeeded = false;
				}
			}
			
			//all filters are containing data: we need a new one!
			if (newNeeded) {
				VisualVariantFilter newFilter = new VisualVariantFilter(this,null,controller.getKnownVariants(),controller.getMetaData().getChromosome(), FilterEnvironment.Viewer);
				filterPanel.add(newFilter);
				filters.add(newFilter);
				filterPanel.revalidate();
			}
			{
				//New filter value need to change the configuration
				int index = filters.indexOf(filter);
				VariantFilter filterConfig = controller.getConfig().getFilter(index);
				if (filterConfig == null){
					filterConfig = new VariantFilter(controller.getKnownVariants(), controller.getMetaData().getChromosome());
					controller.getConfig().addFilter(filterConfig);
				} else {
					filterConfig.setChromosome(controller.getMetaData().getChromosome());
					filterConfig.setKnownVariants(controller.getKnownVariants());
				}
				
				filterConfig.setValue(filter.getValue());
				filterConfig.setComparison(filter.getComparison());
				filterConfig.setType(filter.getType());
				
				// The config is saved on every change of a filled filter.
				controller.getConfig().saveConfig();
			}
		} else if (filters.size() > 1) {//filter without values
			 // An emptied filter is removed from both the config and the panel unless it is the
			 // last one, which stays as the input slot. A lone filter is never removed.
			 if (filters.indexOf(filter) != filters.size() - 1 ) {
				 // The config index is taken before the filter leaves the list, which keeps both
				 // lists aligned.
				 controller.getConfig().removeFilter(filters.indexOf(filter));
				filterPanel.remove(filter);
				filters.remove(filter);
				filterPanel.revalidate();
			}
		}
		for (VisualVariantFilter filter2 : filters){
			filter2.setGene(controller.getSelectedGene());
		}
		if (filters.size() > 0) {
			updateFilters();
			// Tells the other selectors that this view's visible set has changed.
			MultiApplicationSelectioner.getInstance().filterUpdated(this); 
		}
		else {
			// With no filters the row filter is removed and every row shows.
			sorter.setRowFilter(null);
		}
		setTitle(getMyTitle());
	}

	/**
	 * When other selectors have changed, a filter might be influenced.
	 */
	public void othersUpdated(){
		//check if filter is affected
		boolean affected = false;
		// Re-filters only when some filter depends on the other selectors; otherwise their change
		// cannot alter this table.
		for (int i = 0; i < filters.size(); i++){
			VisualVariantFilter filter = filters.get(i);
			if (filter.isAffectedByOthers()){
				affected = true;
			}
		}
		if (affected){
			updateFilters();
		}
	}
	

	/**
	 * Is this variant visible in this gene region (including visibility).
	 * @param pos the variants position to check
	 * @return true if the variant is visible, false otherwise
	 */
	public boolean isVariantVisible(int pos){
		
		if (variantsTable != null) {
			// Binary search relies on the region list being sorted by position and on
			// VariantGensearch(pos) comparing by position. The found index is then used as a model
			// row, so the region list and the table model must hold the same rows in the same
			// order.
			List<VariantGensearch> vars = controller.getVariants().getRegion(controller.getSelectedGene().getStart(), controller.getSelectedGene().getStop());
			int index = Collections.binarySearch(vars, new VariantGensearch(pos));
			
			//Check the found variant against the filters
			if (index >= 0){
				VariantGensearch var = vars.get(index);
				for (int i = 0; i < filters.size(); i++){
					VisualVariantFilter filter = filters.get(i);
					
					// Any non-empty filter that rejects the variant makes it invisible. The check
					// for dependence on other selectors is not applied here.
					if (filter.isNotEmptyFilter() && !filter.isValidVariant(var,chromosome)){
						return false;
					}			
				}
				// Gives -1 when the sorter hides the row. A miss in binarySearch already left a
				// negative index, so both cases return false.
				index = variantsTable.convertRowIndexToView(index);
			}
			return  (index >= 0); 
		}
		return false;
	}
	
	/**
	 * Selects one position: <b>Always</b> check if we need this position in isVariantVisible!
	 * @param pos the position that is new
	 */
	public void selectPosition(int pos) {
		if (variantsTable != null) {
			if (controller.getSelectedGene() != null){
				if (controller.getVariants() != null){
					
					// Same lookup as in isVariantVisible; the bound check guards against a model
					// with fewer rows than the region list.
					int index = Collections.binarySearch(controller.getVariants().getRegion(controller.getSelectedGene().getStart(), controller.getSelectedGene().getStop()), new VariantGensearch(pos));
					if (index >= 0 && index < tableModel.getRowCount()) {
						
						int indexRow = variantsTable.convertRowIndexToView(index);
						if (indexRow >= 0){
							//check if marked row is the one we selected
							if (variantsTable.getSelectedRow() > 0){
								int newVariantPosition = tableModel.getVariant(index).getPosition();
								int oldIndex = variantsTable.convertRowIndexToModel(variantsTable.getSelectedRow());
								int oldVariantPosition = tableModel.getVariant(oldIndex).getPosition();
								if (newVariantPosition == oldVariantPosition){
									return; //we already have this variant selected
								}
							}
							//not selected, select and scroll!
							Utils.info("select "+variantsTable.getSelectionModel().getMinSelectionIndex());
							// The selection changes and scrolls into view only when the first
							// selected row differs from the target.
							if (variantsTable.getSelectionModel().getMinSelectionIndex() != indexRow){
								variantsTable.getSelectionModel().setSelectionInterval(indexRow, indexRow);
								variantsTable.scrollRectToVisible(variantsTable.getCellRect(indexRow, 0, true));
							} 
						} else {
							// The position exists but is filtered out of view.
							variantsTable.getSelectionModel().clearSelection();
						}
					} else {
						// The position is not among the region's variants.
						variantsTable.getSelectionModel().clearSelection();
					}
				}
			}
		}

	}
	
	/**
	 * Clean up the threads used
	 */
	public void close() {
		// Only signals the threads to stop; unlike the check actions, this does not wait for them
		// to finish.
		if (updater[0] != null){
			updater[0].stopThread();
		}
		if (updater[1] != null){
			updater[1].stopThread();
		}
		MultiApplicationSelectioner.getInstance().removeListener(this);
	}

	/**
	 * Gene has changed, update table data
	 */
	@Override
	public void geneUpdated() {
		// Filters get the new gene before refiltering, so their checks use it.
		for (VisualVariantFilter filter : filters){
			filter.setGene(controller.getSelectedGene());
		}
		
		if (!inited) { //first start of this gui
			tableModel = new VariantsTableModel(controller,controller.getSelectedGene().getStart(),controller.getSelectedGene().getStop());
			variantsTable = new JTable(tableModel);
			copyTool = new JTableExcelCopyTool(variantsTable);
			sorter = new TableRowSorter<>(tableModel);
			// Orders the type column by the numeric type of each consequence, ascending.
			sorter.setComparator(VariantsTableModel.TYPE_INDEX, new Comparator<Consequence>(){
				@Override
				public int compare(Consequence o1, Consequence o2) {
					return o1.getType().type-o2.getType().type;
				}
			});
			
			sorter.setComparator(VariantsTableModel.NAME_INDEX, new Comparator<String>(){
				@Override
				public int compare(String o1, String o2) {
					// Names without '>' count as indels and sort after substitutions. Two indel
					// names with the same first character but different lengths sort by length, so
					// d5 comes before d10 although string order would reverse them. All other
					// pairs, including empty names, use plain string order.
					boolean firstIndel = !o1.contains(">");
					boolean secondIndel = !o2.contains(">");
					if (firstIndel && secondIndel){
						if (o1.length() > 0 && o2.length() > 0 && o1.charAt(0) == o2.charAt(0) && o1.length()!=o2.length()){
							return o1.length()-o2.length(); 
						}
						return o1.compareTo(o2);
					} else if (firstIndel){
						return 1;
					} else if (secondIndel) {
						return -1;
					} else {
						return o1.compareTo(o2);
					}	
				}
			});
			
			variantsTable.setRowSorter(sorter); 
			
			//tooltips
			TableTooltip tooltips = new TableTooltip();
			TableColumnModel cm = variantsTable.getColumnModel();
			for (int i = 0; i < tableModel.getTitles().length; i++) {
				cm.getColumn(i).setHeaderValue(tableModel.getTitles()[i]);
				// The model's sizes are scaled by 1000, so a size of 2 becomes a preferred width
				// of 2000.
				cm.getColumn(i).setPreferredWidth(
						tableModel.getPreferedSizes()[i] * 1000);
				tooltips.setToolTip(cm.getColumn(i),
						tableModel.getToolTips()[i]);
			}
			
			variantsTable.getTableHeader().addMouseMotionListener(tooltips); //add tooltip


		} else { 
			// Later calls keep the model and only move it to the new gene's interval.
			tableModel.setVariantInterval(controller.getSelectedGene().getStart(), controller.getSelectedGene().getStop());
		}
		if (controller.getSelectedGene().isValid()){
			// Consequences are checked only for a valid gene.
			tableModel.checkConsequences();
		}
		updateFilters();
		setTitle(getMyTitle());
		MultiApplicationSelectioner.getInstance().filterUpdated(this);
	}
	
	/**
	 * Variant from table has been selected.
	 */
	@Override
	public void valueChanged(ListSelectionEvent event) {
		// Only single-row selections are shared; multi-row selections, such as those used for
		// marking, stay local.
		if (variantsTable.getSelectedRowCount() == 1) {
			VariantGensearch variant = tableModel.getVariant(variantsTable
					.convertRowIndexToModel(variantsTable.getSelectedRow()));
			MultiApplicationSelectioner.getInstance().selectVariant(this, variant.getPosition());

		}
	}

	@Override
	protected JPanel content() {
		// On reopening, the cached panel is returned after the gene data is refreshed, and the
		// setup below runs only once.
		if (content != null){
			geneUpdated();
			return content;
		}
		// Must run first, because it creates the variantsTable, tableModel and sorter used below.
		geneUpdated();
		// The updater started in the constructor had no table and receives one now.
		if (updater[0] != null){
			updater[0].setTable(variantsTable);
		}
		if (updater[1] != null){
			updater[1].setTable(variantsTable);
		}

		variantsTable.setRowSorter(sorter);
		variantsTable.setShowGrid(true);
		variantsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		variantsTable.addMouseListener(new TableMouseListener(jumpAction,
				popup));
		// Selection changes go to valueChanged, which shares single selections.
		variantsTable.getSelectionModel()
				.addListSelectionListener(this);
		variantsTable.setDefaultRenderer(Double.class,
				new CellRenderer(controller));
		variantsTable.setDefaultRenderer(Integer.class,
				new CellRenderer(controller));
		variantsTable.setDefaultRenderer(String.class,
				new CellRenderer(controller));

		listScroller = new JScrollPane(variantsTable);

		content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		

		JButton checkKnownStatusButton = new JButton(
				checkKnownStatus);
		checkKnownStatusButton.setToolTipText("Checks the variants on ensembl");
		
		content.add(SwingTools.createRightAlignedLine(new JButton(checkConsequences),checkKnownStatusButton));
		
		// Stays hidden until setUpdaterProgress reports a value below 1.
		progress = new JProgressBar(0, 100);
		content.add(progress);
		progress.setVisible(false);
		
		content.add(listScroller);
		
		//Filter
		filterPanel = new JPanel();
		filterPanel.setLayout(new BoxLayout(filterPanel,BoxLayout.Y_AXIS));
		filterPanel.setBorder(new TitledBorder("Filters"));
		content.add(filterPanel);

		content.add(Box.createVerticalGlue());
		
		//Add other input mapping
		
		//jump after selection
		KeyStroke select = KeyStroke.getKeyStroke((char) KeyEvent.VK_ENTER,0);
		// Enter in the table runs the same jump action as Goto.
		variantsTable.getInputMap().put(select, "select");
		variantsTable.getActionMap().put("select",jumpAction);
		
		//mark actions
		for (int i = 0;i < MarkedType.values().length; i++){
			MarkedType type = MarkedType.values()[i];
			// Each mark type is bound to the first character of its key binding. It is also bound
			// to VK_NUMPAD0+binding, the numeric keypad key for that digit.
			KeyStroke mark = KeyStroke.getKeyStroke((""+type.keyBinding).charAt(0),0);
			KeyStroke markNB = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0+type.keyBinding,0);
			variantsTable.getInputMap().put(mark, "mark_"+type.name);
			variantsTable.getInputMap().put(markNB, "mark_"+type.name);
			// The character and keypad strokes share one action per type through the same action
			// key.
			variantsTable.getActionMap().put("mark_"+type.name, createMarkAction(type));
		}
		// Filters load only after filterPanel exists, and inited switches on afterwards.
		loadFilters();
		inited = true;
		
		return content;
	}
	
	/**
	 * Called on each gui open
	 */
	@Override
	protected void setupData() {
		// Cleared so that filterChanged ignores events while the filters reload; this relies on
		// content having built filterPanel.
		inited = false;
		// Rejoins the selector group, which close leaves again.
		MultiApplicationSelectioner.getInstance().addListener(this);
		controller.checkExternalVariantInfoPlugins();
		loadFilters();
		updateFilters();
		inited = true;
	}

	@Override
	protected void die() {
		close();
		controller.removeGeneChangeListener(this);
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(950,600);
	}

	@Override
	public void selectionUpdated(AlignedRead snippet,int selection) {
		// Negative values are ignored; any other value is treated as a position to select in this
		// table.
		if (selection > -1){
			//watch selections of others
			selectPosition(selection);
		}
	}
}
