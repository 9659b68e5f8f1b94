/*
 * Loads every data set a viewer session needs from one configuration file, then opens the viewer
 * window on the Swing event thread. run reads the config and calls a series of factories in a
 * fixed order. Before each step it moves a progress dialog forward, and it stops early if the user
 * cancels. Sequence, reference and primers are checked for readiness before a ViewerController is
 * built from all results. The controller and the child flag are kept in static fields that the
 * window-creating task reads later.
 */
package genetics.apps.visualization;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.data.factories.AnnotationFactory;
import genetics.apps.visualization.viewer.data.factories.ConfigReferenceFactory;
import genetics.apps.visualization.viewer.data.factories.ConfigurationFactory;
import genetics.apps.visualization.viewer.data.factories.CoverageFactory;
import genetics.apps.visualization.viewer.data.factories.GeneFactory;
import genetics.apps.visualization.viewer.data.factories.LocalVariantsFactory;
import genetics.apps.visualization.viewer.data.factories.MetaDataFactory;
import genetics.apps.visualization.viewer.data.factories.PrimersFactory;
import genetics.apps.visualization.viewer.data.factories.SequenceFactory;
import genetics.apps.visualization.viewer.data.factories.UniquenessFactory;
import genetics.apps.visualization.viewer.data.factories.VariantsFactory;
import genetics.apps.visualization.viewer.data.factories.VariantsInfoFactory;
import genetics.apps.visualization.viewer.data.factories.WiggleFactory;
import genetics.apps.visualization.viewer.data.interfaces.Primers;
import genetics.apps.visualization.viewer.data.interfaces.ViewerConfiguration;
import genetics.apps.visualization.viewer.gui.ViewerWindow;
import genetics.lib.data.alignments.Sequence;
import genetics.lib.data.alignments.meta.AlignmentMetaData;
import genetics.lib.data.annotations.AnnotationGroup;
import genetics.lib.data.annotations.wiggle.Wiggle;
import genetics.lib.data.drm.DRMChecker;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.Variants;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.graphs.binaryGraph.BinaryGraphSource;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.services.Biomart;
import genetics.lib.resources.variants.store.VariantInfoManager;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Utils;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

public class Main
{
	/**
	 * Static so the event-thread task queued at the end of run can read it; each successful run
	 * overwrites it.
	 */
	private static ViewerController guiController;
	private static boolean isChild = false;
	/**
	 * Kept on the instance so main can close the dialog if run throws after creating it.
	 */
	private ProgressMonitor progressMonitor;

	private static void licenceAgreement()
	{
	}

	/**
	 * Queues the dialog update on the Swing event thread and returns at once, so isCanceled is
	 * read before that update runs. Returns true only when the user has cancelled and progress is
	 * not 100: a cancel seen at step 50 returns true and run stops, while a call with 100 always
	 * returns false.
	 */
	private boolean changeProgress(final ProgressMonitor pm,
			final int progress, final String message) throws Exception
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				pm.setProgress(progress);
				pm.setNote(message);
				// Logs the note just set, so each step name also reaches the log.
				Utils.info(pm.getNote());
			}
		});
		return (pm != null && pm.isCanceled() && progress != 100); // total
																	// hack,
																	// setting
																	// progress
																	// to 100
																	// will make
																	// sure
																	// loading
																	// completes
						
	}

	public void run(String configFile, boolean child, Component parent)
			throws Exception
	{
		licenceAgreement();
		// When the dongle check fails, run returns before any progress dialog or message from this
		// method appears.
		if (!DRMChecker.checkDongle(null))
		{
			return;
		}

		// The dialog range is 10 to 100; later steps pass a percentage within it.
		ProgressMonitor pm = new ProgressMonitor(parent,
				"Loading necessary files", "", 10, 100);
		progressMonitor = pm;
		// Zero delays let the dialog pop up on the first progress update instead of waiting to
		// judge how long the task takes.
		pm.setMillisToPopup(0);
		pm.setMillisToDecideToPopup(0);
		changeProgress(pm, 1, "");

		ConfigReader configReader = new ConfigReader(configFile);
		if (!configReader.isValid())
		{
			JOptionPane.showMessageDialog(parent,
					"There was an error while loading the configuration file "
							+ configFile + "\n " + configReader.getError(),
					"File error", JOptionPane.ERROR_MESSAGE);
			pm.close();
			return;
		}

		// Each step first advances the dialog and returns if the user has cancelled, leaving the
		// remaining factories uncalled.
		if (changeProgress(pm, 10, "Load metadata"))
		{
			return;
		}
		// Metadata must load first, because later factories use its offset, its chromosome species
		// and version, and its datatype.
		AlignmentMetaData metadata = MetaDataFactory.createMetaData(configReader);
		if (changeProgress(pm, 20, "Load configuration"))
		{
			return;
		}
		ViewerConfiguration config = ConfigurationFactory.createConfiguration(configReader);
		if (changeProgress(pm, 25, "Load local variants"))
		{
			return;
		}
		KnownVariants localVariants = LocalVariantsFactory.createLocalVariants(configReader);
		if (changeProgress(pm, 28, "Load coverage data"))
		{
			return;
		}
		BinaryGraphSource coverage = CoverageFactory.createCoverage(configReader, metadata.getOffset());
		if (changeProgress(pm, 30, "Load uniqueness map"))
		{
			return;
		}
		BinaryGraphSource uniqueness = UniquenessFactory.createUniqueness(configReader, metadata.getOffset());
		if (changeProgress(pm, 35, "Load genes"))
		{
			return;
		}
		Genes genes = GeneFactory.createGene(configReader);
		if (changeProgress(pm, 40, "Load variants"))
		{
			return;
		}
		Variants mutations = VariantsFactory.createVariants(configReader, metadata.getChromosome().getSpecies(),
				metadata.getChromosome().getVersion(), metadata.getOffset());
		if (changeProgress(pm, 50, "Load reference"))
		{
			return;
		}
		Reference reference = ConfigReferenceFactory.createReference(configReader, metadata.getOffset());
		if (changeProgress(pm, 60, "Load wiggle files"))
		{
			return;
		}
		Wiggle wiggle = WiggleFactory.createWiggles(configReader);
		if (changeProgress(pm, 65, "Load bed files"))
		{
			return;
		}
		VariantInfoManager info = VariantsInfoFactory.createVariantInfo(configReader);
		if (changeProgress(pm, 70, "Load Variant Info"))
		{
			return;
		}
		AnnotationGroup bed = AnnotationFactory.createAnnotation(configReader, metadata.getOffset());
		if (changeProgress(pm, 80, "Load primers"))
		{
			return;
		}
		Primers amplicons = PrimersFactory.createPrimers(configReader);
		if (changeProgress(pm, 90, "Check biomart"))
		{
			return;
		}

		// A failed check only warns; loading continues with locally cached data.
		if (!Biomart.isUp(true))
		{
			JOptionPane.showMessageDialog(parent, "Could not connect to biomart, localy cached data will be used.\n"
					+ "Please check your internet connection", "Biomart error", JOptionPane.WARNING_MESSAGE);
		}
		if (changeProgress(pm, 92, "Load alignment"))
		{
			return;
		}
		Sequence sequence = null;
		// Sequence errors are logged rather than thrown, so the null check below can show a file
		// error dialog instead.
		try
		{
			sequence = SequenceFactory.createSequence(configReader,
					metadata.getOffset(), metadata.getDatatype());
		}
		catch (Exception e)
		{
			Utils.logException(e);
		}

		if (changeProgress(pm, 96, "Load data"))
		{
			return;
		}

		// Sequence, reference and primers must each report ready; the first failure shows its
		// message, closes the dialog and ends run without building a controller.
		if (sequence == null || !sequence.isReady())
		{
			JOptionPane.showMessageDialog(parent,
					"There was an error while loading the sequence file",
					"File error", JOptionPane.ERROR_MESSAGE);
			pm.close();
			return;
		}
		if (reference == null || !reference.isReady())
		{
			JOptionPane.showMessageDialog(parent,
					"There was an error while loading the reference file",
					"File error", JOptionPane.ERROR_MESSAGE);
			pm.close();
			return;
		}

		if (!amplicons.isReady())
		{
			JOptionPane.showMessageDialog(parent,
					"There was an error while loading the source files",
					"File error", JOptionPane.ERROR_MESSAGE);
			pm.close();
			return;
		}
		// Built only after all checks pass; both static fields are set before the window task that
		// reads them is queued.
		guiController = new ViewerController(reference, sequence, mutations,
				genes, amplicons, metadata, bed, wiggle, info, coverage,
				uniqueness, localVariants, config);
		isChild = child;
		if (changeProgress(pm, 100, ""))
		{
			return;
		}

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Installs a JVM-wide default handler, so uncaught exceptions on any thread are
				// logged; it is set before the window is created.
				Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
				{
					public void uncaughtException(Thread t, Throwable e)
					{
						Utils.logException(e);
					}
				});
				new ViewerWindow(guiController, isChild);
			}
		});
	}

	public static void main(String[] args)
	{
		SwingTools.setLF();
		
		// With no arguments, an error dialog shows the expected usage and nothing loads.
		if (args.length == 0)
		{
			JOptionPane.showMessageDialog(null, "usage: java --jar viewer.jar config.xml",
					"Startup error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		else
		{
			// The child flag is true only for exactly two arguments whose second is child; for
			// example {cfg.xml, child} gives true, while {cfg.xml, child, x} gives false.
			Main main = new Main();
			try
			{
				// A null parent centres dialogs on the screen. Exceptions from run are logged,
				// the progress dialog is closed and an error is shown.
				main.run(args[0], (args.length == 2 && args[1].equals("child")), null);
			}
			catch (Exception e)
			{
				Utils.logException(e);
				// Null when run failed before creating the progress dialog, for example during the
				// dongle check.
				if (main.progressMonitor != null)
				{
					main.progressMonitor.close();
				}
				JOptionPane.showMessageDialog(null,
						"There was an error while loading the viewer files\n " + e.getMessage(),
						"File error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
