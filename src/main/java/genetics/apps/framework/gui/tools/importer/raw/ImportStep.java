/*
 * Contract that each import wizard page implements for the dialog.
 */
package genetics.apps.framework.gui.tools.importer.raw;

public interface ImportStep{
	boolean isOk();


	boolean hasNext();


	void activate();


	void activate(String error);


	void finish();


	void abort();
}
