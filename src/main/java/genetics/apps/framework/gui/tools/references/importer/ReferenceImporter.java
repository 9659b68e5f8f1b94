/*
 * A Swing dialog that lets the user choose a species, reference version, chromosome and genes,
 * then downloads references through the controller on a background thread. Changes from the
 * selectors, the search field and the gene list all lead to updateButtons, which picks gene,
 * chromosome or whole-genome import mode. Each import action stores a new ProgressMonitor in pm
 * before starting a worker thread. The worker reports progress through updateDownloadProgress, and
 * when it finishes it closes pm and hides the dialog on the event thread. content() creates list
 * and both import buttons and registers the listeners, so it must run before any handler can fire.
 */
package genetics.apps.framework.gui.tools.references.importer;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.lib.data.genes.Gene;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.widgets.ChromosomeSelector;
import genetics.lib.gui.widgets.GeneSelectionList;
import genetics.lib.gui.widgets.ReferenceVersionSelector;
import genetics.lib.gui.widgets.SpeciesSelector;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.services.Biomart;
import genetics.lib.tools.DownloadProgressListener;
import genetics.lib.tools.Utils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReferenceImporter extends AbstractDialog implements ItemListener, DocumentListener, ListSelectionListener,
		DownloadProgressListener, MouseListener
{
	/**
	 * Runs the actual downloads through addReference and supplies the project directory and
	 * configuration.
	 */
	private final FrameWorkController controller;

	private final ChromosomeSelector chromosome = new ChromosomeSelector();

	private final JTextField search = new JTextField();

	/**
	 * Null until content() builds it on the reachable-Biomart path; every listener dereferences
	 * it.
	 */
	private GeneSelectionList list;
	private final SpeciesSelector speciesSelector = new SpeciesSelector();
	private final ReferenceVersionSelector versionSelector = new ReferenceVersionSelector();

	/**
	 * Replaced by each import action and read by the worker threads, which close it when they
	 * finish; updateDownloadProgress checks it for null.
	 */
	private ProgressMonitor pm;

	private JPanel content;
	private JButton importButton;
	private JButton chromosomesButton;

	/**
	 * Gives the inner runnables a reference to the dialog, passed to addReference as the progress
	 * listener; inside an anonymous or inner class, this would name the inner object.
	 */
	private final ReferenceImporter me = this;

	/**
	 * Worker for the Import button, double-click and list-file paths; it imports the given genes,
	 * or the selected chromosome when the list is empty.
	 */
	private class ReferenceImporterThread implements Runnable
	{
		private final List<Gene> selectedGenes;

		public ReferenceImporterThread(final List<Gene> selectedGenes)
		{
			this.selectedGenes = selectedGenes;
		}

		@Override
		public void run()
		{
			// The version is read once, so every gene in one run uses the same reference version.
			int version = versionSelector.getSelectedVersion();

			try
			{
				for (Gene gene : selectedGenes)
				{
					// Each gene is fetched on its own chromosome id, not on the chromosome chosen
					// in the selector.
					controller.addReference(speciesSelector.getSelectedSpecies(), version, gene.getChromosome().getId(), gene, me);
				}

				// An empty gene list means chromosome import: one addReference call with the
				// selected chromosome and a null gene.
				if (selectedGenes.size() == 0)
				{
					controller.addReference(speciesSelector.getSelectedSpecies(), version, chromosome.getSelectedChromosome(), null, me);
				}
			}
			catch (IOException e)
			{
				Utils.logException(e);
			}

			Utils.info("close dialog");
			// This runs on a worker thread, so the button, monitor and dialog are changed through
			// invokeLater on the event thread.
			Runnable doWorkRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					importButton.setEnabled(true);
					pm.close();
					hideDialog();
				}
			};

			SwingUtilities.invokeLater(doWorkRunnable);

			Utils.info("Importer thread finished");
		}
	}

	/**
	 * Set by the Cancel action and checked by the all-chromosomes loop before each chromosome;
	 * reset when that loop starts.
	 */
	private boolean canceled = false;

	private class ReferenceImporterAllThread implements Runnable
	{
		@Override
		public void run()
		{
			canceled = false;

			List<String> failed = new ArrayList<>();
			// Selector item i maps to chromosome index i - 1, so a selector with 4 items downloads
			// chromosomes 0, 1 and 2.
			for (int i = 1; i < chromosome.getItemCount() && !canceled; i++)
			{
				// Shadows the chromosome selector field within this loop body.
				int chromosome = i - 1;
				pm.setNote("Download chromosome " + speciesSelector.getSelectedSpecies().getChromosomeName(chromosome));
				boolean success = false;
				try
				{
					success = controller.addReference(speciesSelector.getSelectedSpecies(), versionSelector.getSelectedVersion(),
							chromosome, null, me);
				}
				catch (IOException e)
				{
					Utils.logException(e);
				}
				// A chromosome counts as failed when addReference returns false or throws.
				if (!success)
				{
					failed.add(speciesSelector.getSelectedSpecies().getChromosomeName(chromosome));
				}
			}

			// Joins the failed names with commas; for example, failures X and Y give "X, Y".
			if (failed.size() > 0)
			{
				String message = "Could not download references: \n";
				for (int i = 0; i < failed.size(); i++)
				{
					message += failed.get(i);
					if (i != failed.size() - 1)
					{
						message += ", ";
					}
				}

				JOptionPane.showMessageDialog(null, message, "Download error", JOptionPane.ERROR_MESSAGE);
			}

			Runnable doWorkRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					chromosomesButton.setEnabled(true);
					pm.close();
					hideDialog();
				}
			};

			SwingUtilities.invokeLater(doWorkRunnable);
		}

	}

	/**
	 * Imports genes named one per line in a .txt file, searched in the gene list as currently
	 * filtered by species, version and chromosome.
	 */
	private final AbstractAction importList = new AbstractAction("", Icons.getOpenFile())
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			JFileChooser fc = new JFileChooser(controller.getProject().getBaseDirectory());
			ArrayList<String> endings = new ArrayList<>();
			endings.add(".txt");
			EndingFileFilter filter = new EndingFileFilter(endings);
			fc.setFileFilter(filter);

			// Show open dialog; this method does not return until the dialog is closed
			int returnVal = fc.showOpenDialog(dialog);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = fc.getSelectedFile();

				List<Gene> genes = new ArrayList<>();

				try
				{
					BufferedReader reader = new BufferedReader(new FileReader(file));
					String line = null;
					List<String> discarded = new ArrayList<>();
					while ((line = reader.readLine()) != null)
					{
						// Lines are trimmed first, so indented comments and whitespace-only lines
						// are skipped as well.
						line = line.trim();

						String searchString = line;

						// Comment or empty line, continue
						if (line.startsWith("#") || line.isEmpty())
						{
							continue;
						}

						// Possible antisense gene, cut off the potential postfix
						if (line.contains("-"))
						{
							searchString = line.substring(0, line.lastIndexOf('-'));
						}

						if (searchString == null)
						{
							continue;
						}

						// Queries are upper-cased before the search.
						Gene gene = list.searchGene(searchString.toUpperCase());

						// Not found with the postfix cut off, search again with the full line
						if (gene == null && line.contains("-"))
						{
							searchString = line;
							gene = list.searchGene(line.toUpperCase());
						}

						if (gene == null)
						{
							discarded.add(line);
							continue;
						}

						genes.add(gene);
					}

					// Every missing name is logged. Only 30 or fewer are listed in the dialog;
					// above that, only the count is shown.
					if (discarded.size() > 0)
					{
						Utils.warning("Could not find the following genes");
						String message = "<html>Could not find the following " + discarded.size() + " genes:<br>";
						
						// If the list is too long, we shouldn't print it
						if(discarded.size() > 30)
						{
							message = "<html>Could not find " + discarded.size() + ", check the log for more details";
						}
						
						for (String gene : discarded)
						{
							Utils.warning(gene);
							if(discarded.size() > 30)
							{
								continue;
							}
							message += gene + "<br>";
						}

						message += "<html>";
						JOptionPane.showMessageDialog(content, message, "Reference import failed", JOptionPane.ERROR_MESSAGE);
					}

					reader.close();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// If nothing was found or the file could not be read, the method returns without a
				// progress monitor, and the dialog stays open.
				if (genes.isEmpty())
				{
					return;
				}

				// With the popup delays set to zero, the monitor appears on the first setProgress
				// call.
				pm = new ProgressMonitor(content, "Downloading references", "", 10, 100);
				pm.setMillisToPopup(0);
				pm.setMillisToDecideToPopup(0);
				pm.setProgress(1);

				new Thread(new ReferenceImporterThread(genes)).start();
			}
		}
	};

	/**
	 * Shared by the Import button and a double-click on the list; the button stays disabled until
	 * the worker re-enables it.
	 */
	private final AbstractAction importGene = new AbstractAction("Import")
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			importButton.setEnabled(false);
			pm = new ProgressMonitor(content, "Downloading reference", "", 10, 100);
			pm.setMillisToPopup(0);
			pm.setMillisToDecideToPopup(0);
			pm.setProgress(1);

			// The gene list may be empty, which makes the worker import the selected chromosome.
			Thread thread = new Thread(new ReferenceImporterThread(list.getSelectedGenes()));
			thread.start();
		}
	};

	/**
	 * Downloads every chromosome of the selected species in turn on a worker thread.
	 */
	private final AbstractAction importChromosomes = new AbstractAction("Import all chromosomes")
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			chromosomesButton.setEnabled(false);
			pm = new ProgressMonitor(content, "Downloading reference", "", 10, 100);
			pm.setMillisToPopup(0);
			pm.setMillisToDecideToPopup(0);
			pm.setProgress(1);

			Thread thread = new Thread(new ReferenceImporterAllThread());
			thread.start();
		}
	};

	/**
	 * Hides the dialog and sets canceled; a running all-chromosomes loop stops before its next
	 * chromosome, while a gene worker keeps running.
	 */
	private final AbstractAction cancel = new AbstractAction("Cancel")
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			hideDialog();
			canceled = true;
		}
	};

	public ReferenceImporter(Dialog parent, FrameWorkController controller)
	{
		super(parent, "Gene importer", AbstractDialog.DialogType.Framework);

		this.controller = controller;
	}

	private void enableWholeGenomeImport()
	{
		importGene.setEnabled(false);
		importChromosomes.setEnabled(true);
		chromosomesButton.setVisible(true);
		importButton.setVisible(false);
	}

	private void enableChromosomeImport()
	{
		importGene.setEnabled(true);
		importButton.setVisible(true);
		importButton.setText("Import chromosome");
		importChromosomes.setEnabled(true);
		chromosomesButton.setVisible(false);
	}

	private void enableGeneImport()
	{
		importGene.setEnabled(true);
		importButton.setVisible(true);
		importButton.setText("Import gene");
		importChromosomes.setEnabled(false);
		chromosomesButton.setVisible(false);
	}

	/**
	 * Any selected gene gives gene mode; otherwise an empty chromosome item gives whole-genome
	 * mode, and any other chromosome gives chromosome mode.
	 */
	private void updateButtons()
	{
		if (list.getSelectedGenes().size() != 0)
		{
			enableGeneImport();
		}
		else if (((String) chromosome.getSelectedItem()).isEmpty())
		{
			enableWholeGenomeImport();
		}
		else
		{
			enableChromosomeImport();
		}
	}

	@Override
	public void itemStateChanged(ItemEvent event)
	{
		if (event.getSource() == versionSelector)
		{
			list.setReferenceVersion(versionSelector.getSelectedVersion());
		}
		else if (event.getSource() == chromosome)
		{
			list.setChromosome((String) chromosome.getSelectedItem());
		}
		else if (event.getSource() == speciesSelector)
		{
			// While the version and chromosome selectors are refilled for the new species, their
			// listeners are removed so the partial states do not each reload the list. The list is
			// then updated once with the final values.
			Species species = speciesSelector.getSelectedSpecies();

			versionSelector.removeItemListener(this);
			chromosome.removeItemListener(this);
			versionSelector.setSpecies(species);
			chromosome.setSpecies(species);
			versionSelector.addItemListener(this);
			chromosome.addItemListener(this);

			list.setSpecies(species, versionSelector.getSelectedVersion(), (String) chromosome.getSelectedItem());
		}

		updateButtons();
	}

	private void updateFilter(String filter)
	{
		list.setFilter(filter);
		updateButtons();
	}

	@Override
	public void changedUpdate(DocumentEvent event)
	{
		updateFilter(search.getText());
	}

	@Override
	public void insertUpdate(DocumentEvent event)
	{
		updateFilter(search.getText());
	}

	@Override
	public void removeUpdate(DocumentEvent event)
	{
		updateFilter(search.getText());
	}

	/**
	 * Does nothing; the dialog holds no resources to release.
	 */
	@Override
	protected void die()
	{
	}

	@Override
	protected JPanel content()
	{
		content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		// If Biomart is unreachable, only a message and Cancel are shown; the list and import
		// buttons are not created, and no listeners are registered.
		if (!Biomart.isUp())
		{
			content.add(new JLabel("Biomart cannot be reached, please check your internet connection."));

			JPanel buttonsLine = new JPanel();
			buttonsLine.setLayout(new BoxLayout(buttonsLine, BoxLayout.X_AXIS));
			buttonsLine.add(Box.createHorizontalGlue());
			buttonsLine.add(new JButton(cancel));

			content.add(Box.createVerticalGlue());
			content.add(buttonsLine);
			return content;
		}

		// The species selector is shown and listened to only with advanced options; otherwise its
		// default species is used.
		if (controller.getConfig().useAdvancedOptions())
		{
			speciesSelector.addItemListener(this);
			content.add(SwingTools.createLeftAlignedLine(new JLabel("Species"), speciesSelector));
		}

		versionSelector.setSpecies(speciesSelector.getSelectedSpecies());
		versionSelector.addItemListener(this);
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Version"), versionSelector));

		chromosome.setSpecies(speciesSelector.getSelectedSpecies());
		chromosome.addItemListener(this);
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Chromosome"), chromosome));

		search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		search.getDocument().addDocumentListener(this);
		content.add(SwingTools.createLeftAlignedLine(search));

		list = new GeneSelectionList();
		// Single selection, so gene import and double-click act on one gene at a time.
		list.setGeneSelectionMode(GeneSelectionList.SelectionMode.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		list.addMouseListener(this);

		JScrollPane listScroller = new JScrollPane(list);
		content.add(listScroller);

		importButton = new JButton(importGene);
		content.add(Box.createVerticalGlue());

		chromosomesButton = new JButton(importChromosomes);

		JButton listImporter = new JButton(importList);
		listImporter.setToolTipText("Imports a file where every line represents the name of a gene to import");

		content.add(SwingTools.createRightAlignedLine(listImporter, chromosomesButton, importButton, new JButton(cancel)));
		// The dialog opens with only the all-chromosomes button visible, until the first update
		// chooses a mode.
		importGene.setEnabled(false);
		importButton.setVisible(false);

		return content;
	}

	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		updateButtons();

	}

	@Override
	public void updateDownloadProgress(int percent)
	{
		// 100 is not passed on, because a ProgressMonitor closes itself when progress reaches its
		// maximum; the worker closes it instead.
		if (pm != null && percent < 100)
		{
			pm.setProgress(percent);
		}
	}

	@Override
	public void mouseClicked(MouseEvent event)
	{
		// A left double-click with a selection runs the Import action directly; its event argument
		// is unused, so null is passed.
		if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2)
		{
			if (list.getSelectedIndices().length > 0)
			{
				importGene.actionPerformed(null);
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent arg0)
	{
	}

	@Override
	public void mouseExited(MouseEvent arg0)
	{
	}

	@Override
	public void mousePressed(MouseEvent arg0)
	{
	}

	@Override
	public void mouseReleased(MouseEvent arg0)
	{
	}
}
