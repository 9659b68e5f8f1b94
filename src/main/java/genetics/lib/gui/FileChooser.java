/*
 * Button whose action opens a JFileChooser and writes the chosen path, or several paths joined by
 * the platform path separator, into a linked text field. It then calls an optional listener. The
 * start folder lives in one static field shared by every instance, updated after each selection
 * and by the three-argument constructor.
 */
package genetics.lib.gui;

import genetics.apps.framework.interfaces.DataUpdatedListener;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class FileChooser extends JButton {

	private FileChooser me = this;
	private JTextField text;
	private DataUpdatedListener listener;
	private static File folder = new File(".");

	private EndingFileFilter filters = new EndingFileFilter();
	private boolean folderChooser = false;
	private boolean multipleSelection = false;

	/**
	 * Starts from the parent of the path already typed into the text field when that path exists,
	 * and otherwise from the last saved folder. Filters and mode are read at click time, so
	 * setFilter, setFoldersOnly and setMultipleSelection apply to the next click.
	 */
	private AbstractAction choose = new AbstractAction("", Icons.getOpenFile()) {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// get last folder
			File start = folder;
			if (new File(text.getText()).exists()) {
				start = new File(text.getText()).getParentFile();
			}
			JFileChooser fc = new JFileChooser(start);
			fc.setFileFilter(filters);
			if (folderChooser) {
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			}
			fc.setMultiSelectionEnabled(multipleSelection);
			int returnVal = fc.showOpenDialog(me);
			//OK action
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				if (multipleSelection) {
					// get all selected files and add them to text
					String fileList = "";
					File[] files = fc.getSelectedFiles();
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						fileList += file.getAbsolutePath();
						if (i != files.length - 1) {
							fileList += File.pathSeparatorChar;
						}
					}
					text.setText(fileList);
					if (files.length > 0) {
						// Only the first file's parent is kept as the next start folder.
						folder = new File(files[0].getParent());// save last folder
					}
				} else {
					File file = fc.getSelectedFile();// single retrieval file
					text.setText(file.getAbsolutePath());
					folder = new File(file.getParent());// save last folder
				}
				if (listener != null) {
					// Passes the action object itself, not the button, to the listener.
					listener.dataUpdated(this);
				}
			}
		}

	};

	public FileChooser(JTextField text, String[] filter) {
		// Reuses the current shared folder as the start folder.
		this(text, filter, folder);
	}

	public FileChooser(JTextField text, String[] filter, File file) {
		super("file");
		this.text = text;
		folder = file;
		setFilter(filter);
		this.setAction(choose);
	}

	public void setChangeListener(DataUpdatedListener listener) {
		this.listener = listener;
	}

	public void setFilter(String[] filter) {
		this.filters = getFilters(filter);
	}

	public static EndingFileFilter getFilters(String[] filter) {
		EndingFileFilter filters = new EndingFileFilter();
		// A null array gives an empty filter, which accepts every file.
		if (filter == null) {
			return filters;
		}
		for (int i = 0; i < filter.length; i++) {
			filters.addFilter(filter[i]);
		}
		return filters;
	}

	public void setFoldersOnly(boolean onlyfolders) {
		folderChooser = onlyfolders;
	}

    public void setMultipleSelection(boolean multiple) {
        multipleSelection = multiple;
    }
}
