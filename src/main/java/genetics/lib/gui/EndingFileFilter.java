/*
 * Filters a Swing file chooser by file-name endings. Folders always pass, and an empty ending list
 * lets every file pass.
 */
package genetics.lib.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * select files based on their extensions
 *
 */

public class EndingFileFilter extends FileFilter {
	private List<String> endings = new ArrayList<>();

	/**
	 * filter that only allow selection of folders
	 */
	public EndingFileFilter() {
	}

	/**
	 * Keeps the given list itself rather than a copy, so addFilter and reset act on the caller's
	 * list.
	 */
	public EndingFileFilter(List<String> endings) {
		this.endings = endings;
	}

	public EndingFileFilter(String... endings) {
		this(Arrays.asList(endings));
	}

	public void addFilter(String ending) {
		endings.add(ending);
	}

	public void reset() {
		endings.clear();
	}

	public boolean isFolderSelector() {
		return endings.size() == 0;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory() || endings.size() == 0) {
			return true; // display all directory & everything if no filter
		}
		for (String filter : endings) {
			// The name is lowercased before matching, so only lowercase endings match.
			if (f.getName().toLowerCase().endsWith(filter)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		// Builds text such as "*.txt ,*.csv " for [".txt", ".csv"], or an empty string when there
		// are no endings.
		String desc = "";
		for (int i = 0; i < endings.size(); i++) {
			desc += "*" + endings.get(i) + " ";
			if (i != endings.size() - 1) {
				desc += ",";
			}
		}
		return desc;
	}
}
