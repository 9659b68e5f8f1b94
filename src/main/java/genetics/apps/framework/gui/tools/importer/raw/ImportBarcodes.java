/*
 * Collects the start and end tag pairs used to filter and trim the imported sequences, along with
 * the allowed error count and two flags, and hands them to the dialog in finish. Pairs can be
 * typed into the two fields and added, or loaded from a text file. Either way they go into
 * TagModel, which keeps starts and ends in two lists indexed alike. Every edit of the text fields
 * toggles the Add action and makes the dialog recheck isOk, so leftover text that was never added
 * keeps the user from moving on.
 */
package genetics.apps.framework.gui.tools.importer.raw;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.tables.TableMouseListener;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class ImportBarcodes extends JPanel implements ImportStep, DocumentListener
{
	private JTextField	startTag;
	private JTextField	endTag;
	private JTable		tagList;
	private TagModel	tagModel;

	private ImportDialog	importer;

	private JSpinner	errors;

	/**
	 * Lets the anonymous actions below pass the panel as the file chooser's parent, since this
	 * inside them means the action.
	 */
	private ImportBarcodes												me				= this;
	private JCheckBox													bothTagsNeeded;
	private JCheckBox													forceTagRemoval;
	private FrameWorkController											controller;

	private AbstractAction												add				= new AbstractAction("Add")
																						{
		@Override
		public void actionPerformed(final ActionEvent event)
		{
			// addTag uppercases but does not trim, unlike tags loaded from a file. Clearing both
			// fields fires document events that disable Add again.
			tagModel.addTag(startTag.getText(), endTag.getText());
			startTag.setText("");
			endTag.setText("");
			importer.stepStateChanged();
		}
																						};
	private AbstractAction												remove			= new AbstractAction("Remove")
																						{

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Remove is reached through the popup, which has already selected the clicked row.
			final int index = tagList.getSelectedRow();
			tagModel.removeTag(index);
			importer.stepStateChanged();
		}

																						};

	private AbstractAction												popup			= new AbstractAction()
																						{
																							@Override
																							public void actionPerformed(final ActionEvent event)
																							{
																								final MouseEvent e = (MouseEvent)getValue("event");

																								final int row = tagList.rowAtPoint(e.getPoint());
																								// A click outside any row gives -1 and shows no
																								// menu.
																								if (row >= 0)
																								{
																									tagList.getSelectionModel().setSelectionInterval(row, row);
																									final JPopupMenu menu = new JPopupMenu();
																									menu.add(new JMenuItem(remove));
																									menu.show(e.getComponent(), e.getX(), e.getY());
																								}
																							}
																						};

	private AbstractAction												importTags		= new AbstractAction("Load tags")
																						{
																							@Override
																							public void actionPerformed(final ActionEvent event)
																							{
																								// The chooser opens in the project's last used
																								// folder and shows only .txt files.
																								final JFileChooser chooser = new JFileChooser(controller.getProject().getLastFolder());
																								final EndingFileFilter filter = new EndingFileFilter();
																								filter.addFilter(".txt");
																								chooser.setFileFilter(filter);
																								final int returnVal = chooser.showOpenDialog(me);

																								if (returnVal == JFileChooser.APPROVE_OPTION)
																								{
																									final File file = chooser.getSelectedFile();
																									try
																									{
																										final BufferedReader in = new BufferedReader(new FileReader(file));
																										String line;
																										String tag1 = "";
																										String tag2 = "";
																										while ((line = in.readLine()) != null)
																										{
																											// Lines starting with # and empty lines are skipped.
																											// A line without ; is a start tag alone. A line with
																											// exactly two ;-separated parts gives both tags,
																											// e.g. " acgt;tt" gives ACGT and TT.
																											if (!line.startsWith("#") && !line.isEmpty())
																											{
																												tag1 = "";
																												tag2 = "";
																												if (line.contains(";"))
																												{
																													// split drops trailing empty strings, so ACGT;
																													// yields one part and is treated as malformed, while
																													// ;TT yields an empty start and TT as the end tag.
																													final String[] tags = line.split(";");
																													if (tags.length == 2)
																													{
																														tag1 = tags[0];
																														tag2 = tags[1];
																													}
																												}
																												else
																												{
																													tag1 = line;
																												}

																												tag1 = normalizeTag(tag1);
																												tag2 = normalizeTag(tag2);
																												// A malformed line with ";" leaves both tags empty and adds no pair.
																												if (!tag1.isEmpty() || !tag2.isEmpty())
																												{
																													tagModel.addTag(tag1, tag2);
																												}
																											}
																										}
																										in.close();
																									}
																									catch (final Exception e)
																									{
																										// Any read failure is only printed; pairs read
																										// before it stay in the table.
																										e.printStackTrace();
																									}
																								}
																							}
																						};

	/**
	 * Trims surrounding whitespace and uppercases, so acgt and " ACGT " give the same tag.
	 */
	public static String normalizeTag(String tag)
	{
		tag = tag.trim().toUpperCase();
		return tag;
	}

	/**
	 * Table model for the tag pairs: row i is start.get(i) with end.get(i), so both lists must
	 * change together.
	 */
	private static class TagModel extends AbstractTableModel
	{
		ArrayList<String>	start	= new ArrayList<>();
		ArrayList<String>	end		= new ArrayList<>();

		private static final int	START	= 0;
		private static final int	END		= 1;

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public int getRowCount()
		{
			return start.size();
		}

		@Override
		public Object getValueAt(final int row, final int column)
		{
			switch (column)
			{
				case START:
					return start.get(row);
				case END:
					return end.get(row);
			}
			// Only columns 0 and 1 exist; any other column yields null.
			return null;
		}

		public void addTag(final String start, final String end)
		{
			this.start.add(start.toUpperCase());
			this.end.add(end.toUpperCase());
			// The new pair is always the last row, so the event reports index size-1 for both
			// bounds.
			fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
		}

		public void removeTag(final int index)
		{
			// Removing the same index from both lists keeps the pairs aligned.
			start.remove(index);
			end.remove(index);
			fireTableRowsDeleted(index, index);
		}

		/**
		 * Arrays are in row order, so index i of the start and end arrays form one pair.
		 */
		public String[] getStartTags()
		{
			final String[] temp = new String[start.size()];
			return start.toArray(temp);
		}

		public String[] getEndTags()
		{
			final String[] temp = new String[end.size()];
			return end.toArray(temp);
		}
	}

	private void createTitle()
	{
		add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Preprocess"))));
		add(SwingTools.createLeftAlignedLine(SwingTools.italicJLabel(new JLabel("Every sequence will be filtered for the inserted tags."))));
		add(SwingTools.createLeftAlignedLine(SwingTools.italicJLabel(new JLabel("The tags will be removed from the sequences."))));
	}

	public ImportBarcodes(final ImportDialog importer, final FrameWorkController controller)
	{
		this.importer = importer;
		this.controller = controller;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		createTitle();
		add(SwingTools.createHorizontalSeparator());

		startTag = new JTextField();
		startTag.getDocument().addDocumentListener(this);
		// Capping the height stops BoxLayout from stretching the single-line fields vertically.
		startTag.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		add(SwingTools.createLeftAlignedLine(new JLabel("Start tag"), startTag));

		endTag = new JTextField();
		endTag.getDocument().addDocumentListener(this);
		endTag.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		add(SwingTools.createLeftAlignedLine(new JLabel("End tag  "), endTag));

		// Add starts disabled because both fields start empty; updateAddButton enables it once
		// either field has text.
		add.setEnabled(false);
		add(SwingTools.createLine(new JButton(importTags), Box.createHorizontalGlue(), new JButton(add)));

		tagModel = new TagModel();
		tagList = new JTable(tagModel);
		final TableColumnModel cm = tagList.getColumnModel();
		cm.getColumn(0).setHeaderValue("Start tag");
		cm.getColumn(1).setHeaderValue("End tag");

		tagList.addMouseListener(new TableMouseListener(null, popup));

		final JScrollPane scroll = new JScrollPane(tagList);
		add(scroll);

		bothTagsNeeded = new JCheckBox();
		bothTagsNeeded.setSelected(true);
		add(SwingTools.createLeftAlignedLine(new JLabel("Require both tags"), bothTagsNeeded));

		// Allowed errors default to 2, within 0 to 100 in steps of 1.
		errors = new JSpinner(new SpinnerNumberModel(2, 0, 100, 1));

		forceTagRemoval = new JCheckBox();
		forceTagRemoval.setSelected(true);
		add(SwingTools.createLeftAlignedLine(new JLabel("Force Tag trimming"), forceTagRemoval));

		add(SwingTools.createLeftAlignedLine(new JLabel("Allowed errors"), errors));
	}

	@Override
	public boolean isOk()
	{
		// The step is ok only while both fields are empty, so typed text must be added or cleared
		// before Next is enabled.
		return startTag.getText().isEmpty() && endTag.getText().isEmpty();
	}

	@Override
	public void activate()
	{
		// nothing to do
	}

	@Override
	public void finish()
	{
		// A SpinnerNumberModel built from int values holds Integer values, so the cast holds.
		importer.setTagErrors((Integer)errors.getValue());
		importer.setBothTagsNeeded(bothTagsNeeded.isSelected());
		importer.setTagsStart(tagModel.getStartTags());
		importer.setTagsEnd(tagModel.getEndTags());
		importer.setForceTagRemoval(forceTagRemoval.isSelected());

		importer.stepFinished();
	}

	@Override
	public void abort()
	{
		// nothing to do
	}

	private void updateAddButton()
	{
		// A pair needs only one of its two tags.
		add.setEnabled(!startTag.getText().isEmpty() || !endTag.getText().isEmpty());
	}

	/**
	 * Any edit of either tag field refreshes the dialog's buttons and the Add action; insertUpdate
	 * and removeUpdate do the same.
	 */
	@Override
	public void changedUpdate(final DocumentEvent event)
	{
		importer.stepStateChanged();
		updateAddButton();
	}

	@Override
	public void insertUpdate(final DocumentEvent event)
	{
		importer.stepStateChanged();
		updateAddButton();
	}

	@Override
	public void removeUpdate(final DocumentEvent event)
	{
		importer.stepStateChanged();
		updateAddButton();
	}

	@Override
	public boolean hasNext()
	{
		// The dialog moves on to the next step after finish.
		return true;
	}

	@Override
	public void activate(final String error)
	{
		activate();
	}

}
