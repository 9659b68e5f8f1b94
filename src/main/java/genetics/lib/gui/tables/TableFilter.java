package genetics.lib.gui.tables;

/**
 * Decides which entries of a table are shown
 * 
 * @see TableModel#createTable(TableModel, TableFilter)
 */
public interface TableFilter<T> {

	/**
	 * @param entry entry of a row (TableModel.getEntry)
	 * @return true if the row is shown
	 */
	boolean isValidEntry(T entry);
}
