/*
 * Receives NumberInputDialog's result: the chosen Integer, or null on Cancel.
 */
package genetics.lib.gui.dialog;

public interface NumberDialogCallback {
	public void setValue(Object result);
}
