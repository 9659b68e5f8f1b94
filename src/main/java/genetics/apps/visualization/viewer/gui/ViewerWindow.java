/*
 * Builds and runs the main viewer frame. It lays out a vertical stack of graphs, read viewers,
 * reference and read sequence rows, a horizontal scroll bar and a status bar, with an info panel
 * beside them, and adds menus whose actions call into the shared ViewerController. The window
 * registers itself as a gene, region and selection listener on that controller. Controller changes
 * come back through regionUpdated, geneUpdated and selectionUpdated, which resync the scroll bar,
 * the title and which actions are enabled. Scroll bar movement goes the other way and loads a new
 * region; the updatingScroll flag keeps the window's own bar updates from being sent back to the
 * controller.
 */
package genetics.apps.visualization.viewer.gui;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.GeneChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.RegionChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.apps.visualization.viewer.data.interfaces.ViewerConfiguration;
import genetics.apps.visualization.viewer.gui.configuration.ColorConfig;
import genetics.apps.visualization.viewer.gui.configuration.ConfigurationDialog;
import genetics.apps.visualization.viewer.gui.configuration.FilterConfig;
import genetics.apps.visualization.viewer.gui.graphs.BasesGraph;
import genetics.apps.visualization.viewer.gui.graphs.BedGraph;
import genetics.apps.visualization.viewer.gui.graphs.BinaryGraph;
import genetics.apps.visualization.viewer.gui.graphs.CoverageGraph;
import genetics.apps.visualization.viewer.gui.graphs.GCContentGraph;
import genetics.apps.visualization.viewer.gui.graphs.GeneViewer;
import genetics.apps.visualization.viewer.gui.graphs.Graph;
import genetics.apps.visualization.viewer.gui.graphs.OverviewGraph;
import genetics.apps.visualization.viewer.gui.graphs.ProteinGraph;
import genetics.apps.visualization.viewer.gui.graphs.QualityGraph;
import genetics.apps.visualization.viewer.gui.graphs.StrandsGraph;
import genetics.apps.visualization.viewer.gui.graphs.WiggleGraph;
import genetics.apps.visualization.viewer.gui.infopanel.InfoPanel;
import genetics.apps.visualization.viewer.gui.tools.coverage.TranscriptCoverageDisplay;
import genetics.apps.visualization.viewer.gui.tools.genes.GeneSelector;
import genetics.apps.visualization.viewer.gui.tools.jumper.JumpDialog;
import genetics.apps.visualization.viewer.gui.tools.reporting.VariantReporting;
import genetics.apps.visualization.viewer.gui.tools.search.DNASearchInterface;
import genetics.apps.visualization.viewer.gui.tools.transcripts.TranscriptSelector;
import genetics.apps.visualization.viewer.gui.tools.variants.VariantsListGUI;
import genetics.apps.visualization.viewer.gui.widgets.AlignedReadsViewer;
import genetics.apps.visualization.viewer.gui.widgets.AlignedReadsViewer.BaseColor;
import genetics.apps.visualization.viewer.gui.widgets.AlignedReadsViewer.ReadBackgroundType;
import genetics.apps.visualization.viewer.gui.widgets.ReadSequenceViewer;
import genetics.apps.visualization.viewer.gui.widgets.ReferenceSequenceViewer;
import genetics.apps.visualization.viewer.gui.widgets.StatusBar;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.filters.Filter;
import genetics.lib.data.alignments.filters.FilterCollection;
import genetics.lib.data.alignments.filters.VariantSequenceFilter;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.configuration.GeneralConfig;
import genetics.lib.gui.dialog.AboutWindow;
import genetics.lib.gui.dialog.LicenceWindow;
import genetics.lib.tools.Utils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.activation.UnsupportedDataTypeException;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

/**
 * One frame per controller. It acts as the listener for its own scroll bar, resize events and
 * window events, and for the controller's gene, region and selection notifications.
 */
public final class ViewerWindow extends JFrame implements AdjustmentListener, RegionChangeListener, GeneChangeListener, ComponentListener, SelectionChangeListener, WindowListener {

	/**
	 * Lets the anonymous AbstractAction subclasses pass this frame as a dialog parent, because
	 * inside them `this` is the action.
	 */
	private final ViewerWindow me = this;
	/**
	 * Initial frame size in pixels. The split divider starts at WIDTH - 180, which leaves the info
	 * panel 180 pixels at the start.
	 */
	private final static int WIDTH = 800;
	private final static int HEIGHT = 600;
	private final ViewerController controller;
	/**
	 * The combined viewer shows reads of both directions. The forward and reverse viewers below it
	 * are used in separated mode, and only one of the two modes is visible at a time.
	 */
	private AlignedReadsViewer snippetsViewer;
	private AlignedReadsViewer snippetsViewerReverse;
	private AlignedReadsViewer snippetsViewerForward;
	/**
	 * Graphs added at runtime by updateAnnotations. The index in each list equals the index of the
	 * matching controller collection, and each list's size marks how many entries have already
	 * been built.
	 */
	private final ArrayList<BedGraph> annotationGraphs = new ArrayList<>();
	private final ArrayList<WiggleGraph> wiggleGraphs = new ArrayList<>();
	private final ArrayList<BinaryGraph> binaryGraphs = new ArrayList<>();
	private ReferenceSequenceViewer referenceSequenceViewer;
	private ReadSequenceViewer readSequenceViewer;
	private StatusBar statusBar;
	/**
	 * The nine built-in graphs created in setupGui, in their top-to-bottom order.
	 */
	private Graph[] graphs;
	private InfoPanel info;
	private JMenuBar menuBar;
	private JPanel content;
	private JScrollBar scroll;
	private VariantsListGUI variantsList;
	private GeneSelector geneJumper;
	private TranscriptSelector transSelector;
	private AboutWindow aboutWindow;
	private LicenceWindow licenceWindow;
	private ConfigurationDialog configDialog;
	private JumpDialog jumpDialog;
	/**
	 * When true, exit closes the controller's application and disposes only this frame. When
	 * false, exit ends the JVM.
	 */
	private final boolean child;
	/**
	 * Created in createViewMenu before updateAnnotations first runs, because updateAnnotations
	 * appends items to it.
	 */
	private JMenu annotationMenu;
	private JCheckBoxMenuItem reverse;
	/**
	 * Set only inside updateScroll, so adjustmentValueChanged can tell bar moves made by the
	 * window from moves made by the user.
	 */
	private boolean updatingScroll = false;

	/**
	 * createActions must run before setupGui, because setupGui builds menus that wrap the action
	 * fields. The listeners are registered once the widgets exist, so the callbacks never see null
	 * components.
	 */
	public ViewerWindow(ViewerController guiController, boolean child) {
		super();
		this.controller = guiController;
		this.child = child;
		createActions();
		setupGui();
		guiController.addGeneChangeListener(this);
		guiController.addRegionChangeListener(this);
		guiController.addSelectionChangeListener(this);
		// Closing is routed through windowClosing to the exit action, so the close button gets the
		// same confirmation as the menu item.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addComponentListener(this);
		this.setIconImage(Icons.getViewerIcon32().getImage());
		// Runs after the listeners are registered, so any notification the controller sends for
		// the zoom change reaches this window.
		controller.setZoomLevel(2);
		// A negative start position means no start was given, and the view stays where the
		// controller put it.
		if (controller.getMetaData().getStartPosition() >= 0) {
			controller.gotoBase(controller.getMetaData().getStartPosition());
		}
		addWindowListener(this);
	}

	/**
	 * Assigns every action field declared at the end of the class. setupGui and the listener
	 * callbacks dereference these fields, so this must run first.
	 */
	private void createActions() {
		addAnnotation = new AbstractAction("Import annotation", Icons.getOpenFile()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				JFileChooser fc;
				fc = new JFileChooser(new File("."));

				// Each selected file is loaded on its own. An IOException for one file is logged
				// and shown, then the loop goes on with the next file.
				fc.setMultiSelectionEnabled(true);
				final EndingFileFilter filter = new EndingFileFilter();
				filter.addFilter(".wig");
				filter.addFilter(".bed");
				filter.addFilter(".gff");
				filter.addFilter(".cov");
				filter.addFilter(".unq");
				fc.setFileFilter(filter);
				fc.setDialogTitle("Select annotation file (.wig .bed .gff .cov .unq)");

				final int returnVal = fc.showOpenDialog(me);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					for (final File file : fc.getSelectedFiles()) {
						try {
							controller.addAnnotation(file.getAbsolutePath());
						} catch (final IOException e) {
							Utils.logException(e);
							JOptionPane.showMessageDialog(null, e.getMessage(), "Loading error",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				}
				// Runs even when the dialog is cancelled. It only builds graphs for collections
				// beyond those already shown, so a cancel adds nothing.
				updateAnnotations();
			}
		};

		importProjectSettings = new AbstractAction("Import analysis settings", Icons.getImportIcon()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				String base = "";
				// The chooser opens in the folder that holds the project file when a project file
				// is set.
				if (!controller.getMetaData().getProjectFile().isEmpty()) {
					base = new File(controller.getMetaData().getProjectFile()).getParent();
				}
				final JFileChooser fc = new JFileChooser(new File(base));
				fc.setFileFilter(new EndingFileFilter(".xml"));
				final int returnVal = fc.showOpenDialog(me);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					final File file = fc.getSelectedFile();
					try {
						controller.importAnalysisSettings(file.getAbsolutePath());
						JOptionPane.showMessageDialog(me, "Imported analysis settings", "Settings import",
								JOptionPane.INFORMATION_MESSAGE);
					} catch (final Exception e) {
						Utils.logException(e);
						JOptionPane.showMessageDialog(me, "Error during import, verify your log file",
								"Settings import error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		};

		loadVariants = new AbstractAction("Load variants") {
			@Override
			public void actionPerformed(ActionEvent event) {
				final JFileChooser fc = new JFileChooser(new File("."));
				final EndingFileFilter filter = new EndingFileFilter();
				filter.addFilter(".vcf");
				filter.addFilter(".vcf.gz");
				fc.setFileFilter(filter);
				fc.setDialogTitle("Select variants file)");
				final int returnVal = fc.showOpenDialog(me);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					final File file = fc.getSelectedFile();
					try {
						controller.setVariants(file.getAbsolutePath());
					} catch (final UnsupportedDataTypeException e) {
						Utils.logException(e);
						JOptionPane.showMessageDialog(null, e.getMessage(), "Loading error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
				updateAnnotations();
			}
		};

		// Switches to the single combined viewer and stores the choice in the config, which
		// setupGraphVisibility reads the next time a window is built.
		compactSnippets = new AbstractAction("Compact mode") {
			@Override
			public void actionPerformed(ActionEvent event) {
				snippetsViewer.setVisible(true);
				snippetsViewerForward.setVisible(false);
				snippetsViewerReverse.setVisible(false);
				controller.getConfig().setForwardBackawrdSeparation(false);
			}
		};

		// Applies quality coloring to all three read viewers and turns off the reference viewer's
		// methylation mode, so all four views stay consistent.
		qualityColoring = new AbstractAction("Quality coloring") {
			@Override
			public void actionPerformed(ActionEvent event) {
				snippetsViewer.setColorType(BaseColor.QualityColor);
				snippetsViewerForward.setColorType(BaseColor.QualityColor);
				snippetsViewerReverse.setColorType(BaseColor.QualityColor);
				referenceSequenceViewer.setMethylationMode(false);

			}
		};

		// Counterpart of qualityColoring; it must touch the same four viewers so the two modes
		// stay mutually exclusive.
		methylationColoring = new AbstractAction("Methylation coloring") {
			@Override
			public void actionPerformed(ActionEvent event) {
				snippetsViewer.setColorType(BaseColor.Methylation);
				snippetsViewerForward.setColorType(BaseColor.Methylation);
				snippetsViewerReverse.setColorType(BaseColor.Methylation);
				referenceSequenceViewer.setMethylationMode(true);

			}
		};

		// Shows the forward and reverse viewers in place of the combined one and stores the choice
		// in the config.
		separateSnippets = new AbstractAction("Forward/Backward separation") {
			@Override
			public void actionPerformed(ActionEvent event) {
				snippetsViewer.setVisible(false);
				snippetsViewerForward.setVisible(true);
				snippetsViewerReverse.setVisible(true);
				controller.getConfig().setForwardBackawrdSeparation(true);
			}
		};

		copyRegion = new AbstractAction("Copy region", Icons.getCopyIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				// In reverse view the text is reverse-complemented, so the clipboard holds the
				// strand as it is displayed.
				String ref = controller.getSequence().getRegionReadSequence(controller.getQualityType());
				if (controller.isReverse()) {
					ref = Utils.reverseComplement(ref);
				}
				final StringSelection string = new StringSelection(ref);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(string, null);
			}
		};

		copyRead = new AbstractAction("Copy read", Icons.getCopyIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Does nothing without a selected read. The menu item is also disabled until
				// selectionUpdated reports a selection.
				if (controller.getSelectedRead() != null) {
					final AlignedRead read = controller.getSelectedRead();
					String readBases = read.getRawRead();
					if (controller.isReverse()) {
						readBases = Utils.reverseComplement(readBases);
					}
					final StringBuilder quality = new StringBuilder();
					for (int i = 0; i < readBases.length(); i++) {
						quality.append("2");
					}

					final StringSelection string = new StringSelection("@" + read.getName() + "\n" + readBases + "\n+\n" + quality.toString() + "\n");
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(string, null);
				}
			}
		};

		copyReference = new AbstractAction("Copy reference", Icons.getCopyIcon()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				String ref = controller.getReferenceSequence();
				if (controller.isReverse()) {
					ref = Utils.reverseComplement(ref);
				}
				final StringSelection string = new StringSelection(ref);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(string, null);
			}
		};

		searchDNA = new AbstractAction("Search DNA", Icons.getSearchIcon()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				final DNASearchInterface dialog = new DNASearchInterface(me, controller);
				dialog.showDialog();
			}
		};

		searchVariant = new AbstractAction("Variant list", Icons.getVariantsIcon()) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				Utils.info("load vars");
				// setupGui already creates the list eagerly, so this branch only matters if that
				// field is ever null; the list is then reused across openings.
				if (variantsList == null) {
					variantsList = new VariantsListGUI(controller, me);
				}
				variantsList.showDialog();
			}
		};

		jumper = new AbstractAction("Jump to location", Icons.getJumpIcon()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides any earlier jump dialog before making a new one, so at most one stays on
				// screen from this action.
				if (jumpDialog != null) {
					jumpDialog.hideDialog();
				}
				jumpDialog = new JumpDialog(me, controller);
				jumpDialog.showDialog();
			}
		};

		about = new AbstractAction("About", Icons.getHelpIcon()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				aboutWindow = new AboutWindow(me);
				aboutWindow.showDialog();
			}
		};

		licence = new AbstractAction("Licence", Icons.getViewerIcon16()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				licenceWindow = new LicenceWindow(me);
				licenceWindow.showDialog();
			}
		};

		reportVariant = new AbstractAction("Report variants", Icons.getReportIcon()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				final VariantReporting report = new VariantReporting(me, controller);
				report.showDialog();
			}
		};

		selectGene = new AbstractAction("Select gene") {
			@Override
			public void actionPerformed(ActionEvent event) {
				geneJumper = new GeneSelector(controller, me);
				geneJumper.showDialog();
			}
		};

		selectTranscripts = new AbstractAction("Select visible transcripts", Icons.getVisibilityIcon()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				transSelector = new TranscriptSelector(me, controller);
				transSelector.showDialog();
			}
		};

		transcriptCoverage = new AbstractAction("Transcript coverage", Icons.getDetailIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Uses the selected transcript of the selected gene. geneUpdated enables this
				// action only when that gene is valid.
				final TranscriptCoverageDisplay cov = new TranscriptCoverageDisplay(me, controller, controller.getSelectedGene()
						.getSelectedTranscript());
				cov.showDialog();
			}
		};

		configurationDialog = new AbstractAction("Configuration", Icons.getConfigureIcon()) {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Built once with three panels: general, filter and color. Later openings show the
				// same instance and its state.
				if (configDialog == null) {
					configDialog = new ConfigurationDialog(me, controller);
					configDialog.addComponent(new GeneralConfig());
					configDialog.addComponent(new FilterConfig(controller));
					configDialog.addComponent(new ColorConfig(controller.getConfig()));
				}
				configDialog.showDialog();
			}
		};

		showAll = new AbstractAction("Show all bases") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Hiding or showing correct bases is applied to all three read viewers, so
				// switching view mode keeps the same setting.
				snippetsViewer.setRemoveCorrects(false);
				snippetsViewerForward.setRemoveCorrects(false);
				snippetsViewerReverse.setRemoveCorrects(false);
			}
		};

		showWrongBasesOnly = new AbstractAction("Hide correct bases") {
			@Override
			public void actionPerformed(ActionEvent e) {
				snippetsViewer.setRemoveCorrects(true);
				snippetsViewerForward.setRemoveCorrects(true);
				snippetsViewerReverse.setRemoveCorrects(true);
			}
		};

		reverseView = new AbstractAction("Reverse view", Icons.getLeftIcon()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Casts the source to a check box, so this action must only be attached to a
				// JCheckBoxMenuItem, as the reverse item in createViewMenu is.
				final JCheckBoxMenuItem source = (JCheckBoxMenuItem) event.getSource();
				controller.setReverse(source.isSelected());
			}
		};

		exit = new AbstractAction("Exit", Icons.getCloseIcon()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				final int answer = JOptionPane.showConfirmDialog(me, "Do you really want to close the viewer?", "Close confirmation", JOptionPane.YES_OPTION);
				if (answer == JOptionPane.YES_OPTION) {
					// The variants list is closed before the application or JVM ends.
					if (variantsList != null) {
						variantsList.setVisible(false);
						variantsList.close();
					}
					if (child) {
						controller.closeApplication();
						me.dispose();
					} else {
						System.exit(0);
					}
				}
			}
		};

	}

	/**
	 * Toggling the check box sets the graph's visibility and saves it under the graph's unique id,
	 * which setupGraphVisibility reads back. Graphs with no data get a disabled item.
	 */
	private AbstractAction createGraphToggleAction(final Graph graph) {
		final AbstractAction action = new AbstractAction(graph.getGraphName()) {
			@Override
			public void actionPerformed(ActionEvent event) {
				final JCheckBoxMenuItem source = (JCheckBoxMenuItem) event.getSource();
				graph.setVisible(source.isSelected());
				controller.getConfig().setGraphIsVisible(graph.getUniqueGraphId(), source.isSelected());
			}
		};
		action.setEnabled(graph.isAvailable());
		return action;
	}

	private JMenu createGraphMenu() {
		final JMenu graphMenu = new JMenu("Graphs");
		graphMenu.setIcon(Icons.getGraphIcon());
		graphMenu.setMnemonic(KeyEvent.VK_Q);
		for (final Graph graph : graphs) {
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem(createGraphToggleAction(graph));
			// Reads visibility that setupGraphVisibility has already applied, which is why
			// setupGui builds the menu after that call.
			item.setSelected(graph.isVisible());
			graphMenu.add(item);
		}
		return graphMenu;
	}

	private JMenu createSequenceViewerMenu() {
		final JMenu snippetVisuals = new JMenu("Sequence Viewer");
		snippetVisuals.setMnemonic(KeyEvent.VK_S);

		final JRadioButtonMenuItem viewerCompact = new JRadioButtonMenuItem(compactSnippets);
		// The two radio items mirror the viewer mode that setupGraphVisibility chose from the
		// config.
		viewerCompact.setSelected(snippetsViewer.isVisible());
		final JRadioButtonMenuItem viewerSplit = new JRadioButtonMenuItem(separateSnippets);
		viewerSplit.setSelected(!snippetsViewer.isVisible());
		final ButtonGroup groupSnippetViewerStyle = new ButtonGroup();
		groupSnippetViewerStyle.add(viewerCompact);
		groupSnippetViewerStyle.add(viewerSplit);
		JMenuItem modeTitle = new JMenuItem("<html><i>View mode</i></html>");
		modeTitle.setEnabled(false);
		snippetVisuals.add(modeTitle);
		snippetVisuals.add(viewerCompact);
		snippetVisuals.add(viewerSplit);

		snippetVisuals.addSeparator();
		final JRadioButtonMenuItem showAllOption = new JRadioButtonMenuItem(showAll);
		final JRadioButtonMenuItem showMutationOption = new JRadioButtonMenuItem(showWrongBasesOnly);
		// Preselected without calling its action, so the viewers keep whatever setting they
		// already have.
		showMutationOption.setSelected(true);
		final ButtonGroup groupSnippetViewer = new ButtonGroup();
		groupSnippetViewer.add(showAllOption);
		groupSnippetViewer.add(showMutationOption);
		modeTitle = new JMenuItem("<html><i>Displayed bases</i></html>");
		modeTitle.setEnabled(false);
		snippetVisuals.add(modeTitle);
		snippetVisuals.add(showAllOption);
		snippetVisuals.add(showMutationOption);

		// Counts the background types usable for this data type. The section is added only when
		// there is more than one, since a single option gives nothing to choose.
		int colorTypes = 0;
		for (final ReadBackgroundType type : ReadBackgroundType.values()) {
			if (type.isAvailable(controller.getMetaData().getDatatype())) {
				colorTypes++;
			}
		}
		if (colorTypes > 1) {
			snippetVisuals.addSeparator();
			modeTitle = new JMenuItem("<html><i>Read background</i></html>");
			modeTitle.setEnabled(false);
			snippetVisuals.add(modeTitle);

			final ButtonGroup groupReadColors = new ButtonGroup();
			for (final ReadBackgroundType type : ReadBackgroundType.values()) {
				if (type.isAvailable(controller.getMetaData().getDatatype())) {
					final JRadioButtonMenuItem colorItem = new JRadioButtonMenuItem(new AbstractAction(type.getName()) {
						@Override
						public void actionPerformed(ActionEvent arg0) {
							snippetsViewer.setReadColoring(type);
						}
					});
					// The radio that starts selected is the one matching the combined viewer's
					// current read coloring.
					colorItem.setSelected(snippetsViewer.getReadColor().equals(type));
					snippetVisuals.add(colorItem);
					groupReadColors.add(colorItem);
				}
			}
			// A separator is needed here only because the methylation-only base color section
			// follows.
			if (controller.getMetaData().getDatatype() == SequencingType.DNA_Meth) {
				snippetVisuals.addSeparator();
			}
		}
		// Base color options are offered only for methylation data.
		if (controller.getMetaData().getDatatype() == SequencingType.DNA_Meth) {
			final JRadioButtonMenuItem qualityColorOption = new JRadioButtonMenuItem(qualityColoring);
			final JRadioButtonMenuItem methylationColorOption = new JRadioButtonMenuItem(methylationColoring);
			if (controller.getMetaData().getDatatype() == SequencingType.DNA_Meth) {
				methylationColorOption.setSelected(true);
				// setSelected does not fire the action, so the action is called directly to make
				// the viewers match the selected radio; it ignores its event, so null is passed.
				methylationColoring.actionPerformed(null);
			} else {
				qualityColorOption.setSelected(true);
				qualityColoring.actionPerformed(null);
			}
			final ButtonGroup groupColorOptions = new ButtonGroup();
			groupColorOptions.add(qualityColorOption);
			groupColorOptions.add(methylationColorOption);
			modeTitle = new JMenuItem("<html><i>Base colors</i></html>");
			modeTitle.setEnabled(false);
			snippetVisuals.add(modeTitle);
			snippetVisuals.add(qualityColorOption);
			snippetVisuals.add(methylationColorOption);
		}
		return snippetVisuals;
	}

	private JMenu createFilterMenu() {
		final JMenu filterMenu = new JMenu("Sequence filter");
		filterMenu.setIcon(Icons.getFilterIcon());
		filterMenu.setMnemonic(KeyEvent.VK_F);
		final FilterCollection filters = controller.getFilters();
		for (int i = 0; i < filters.getFiltersCount(); i++) {
			final Filter filter = filters.getFilter(i);
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem();
			// Final copy of the loop index, captured by the action as the filter's position in the
			// collection.
			final int id = i;
			item.setAction(new AbstractAction(filter.getName()) {
				@Override
				public void actionPerformed(ActionEvent event) {
					// variant filters are kept, the rest is replaced by the active filters
					final List<Filter> backupFilters = new ArrayList<>();
					// Saves the variant filters currently on the sequence, because the filter
					// collection does not hold them.
					for (final Filter filter : controller.getSequence().getFilters()) {
						if (filter instanceof VariantSequenceFilter) {
							backupFilters.add(filter);
						}
					}
					// The new list is the saved variant filters followed by every active filter in
					// the collection. The sequence is then reloaded so the new list takes effect.
					controller.getFilters().setActive(id, item.isSelected());
					backupFilters.addAll(Arrays.asList(controller.getFilters().getActiveFilters()));
					controller.getSequence().setFilters(backupFilters.toArray(new Filter[0]));
					controller.reloadSequence();
				}
			});
			filterMenu.add(item);
		}
		return filterMenu;
	}

	private JMenu createViewMenu() {
		final JMenu viewMenu = new JMenu("View");
		viewMenu.setMnemonic(KeyEvent.VK_V);
		// Must exist before updateAnnotations appends items to it.
		annotationMenu = new JMenu("Annotations");
		updateAnnotations();
		reverse = new JCheckBoxMenuItem(reverseView);
		reverse.setSelected(controller.isReverse());

		viewMenu.add(createGraphMenu());
		viewMenu.add(annotationMenu);
		viewMenu.add(createSequenceViewerMenu());
		viewMenu.add(createFilterMenu());
		viewMenu.add(reverse);
		return viewMenu;
	}

	private JMenu createNavigationMenu() {
		final JMenu navigationMenu = new JMenu("Navigation");
		navigationMenu.setMnemonic(KeyEvent.VK_N);

		final JMenuItem variantSelector = new JMenuItem(searchVariant);
		// Ctrl+M opens the variant list and Ctrl+G opens the gene selector.
		variantSelector.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK));
		final JMenuItem geneMenu = new JMenuItem(selectGene);
		geneMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK));
		navigationMenu.add(variantSelector);
		navigationMenu.addSeparator();
		navigationMenu.add(geneMenu);
		navigationMenu.add(selectTranscripts);
		navigationMenu.add(transcriptCoverage);
		navigationMenu.addSeparator();
		navigationMenu.add(jumper);
		navigationMenu.add(searchDNA);
		return navigationMenu;
	}

	private JMenu createFileMenu() {
		final JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);

		final JMenuItem copyRegionItem = new JMenuItem(copyRegion);
		copyRegionItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		copyRegionItem.setMnemonic(KeyEvent.VK_C);

		final JMenuItem configDialog = new JMenuItem(configurationDialog);
		configDialog.setMnemonic(KeyEvent.VK_O);

		// Disabled until selectionUpdated reports a selected read.
		this.copyRead.setEnabled(false);
		fileMenu.add(copyRegionItem);
		fileMenu.add(copyReference);
		fileMenu.add(copyRead);
		fileMenu.addSeparator();
		fileMenu.add(addAnnotation);
		fileMenu.add(loadVariants);
		fileMenu.addSeparator();
		fileMenu.add(importProjectSettings);
		fileMenu.add(configDialog);
		fileMenu.addSeparator();
		fileMenu.add(exit);
		return fileMenu;
	}

	private JMenu createHelpMenu() {
		final JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.add(new JMenuItem(about));
		helpMenu.add(new JMenuItem(licence));
		return helpMenu;
	}

	private JMenu createReportingMenu() {
		final JMenu reporting = new JMenu("Report");
		reporting.add(new JMenuItem(reportVariant));
		return reporting;
	}

	private void createMenu() {
		menuBar = new JMenuBar();
		menuBar.add(createFileMenu());
		menuBar.add(createNavigationMenu());
		menuBar.add(createViewMenu());
		// The Report menu appears only when the controller allows reports.
		if (controller.canCreateReports()) {
			menuBar.add(createReportingMenu());
		}
		menuBar.add(createHelpMenu());
		setJMenuBar(menuBar);
	}

	/**
	 * Adds graphs and menu items only for controller collections beyond the counts recorded at
	 * entry, so it can be called again after each load without duplicates. Each new graph starts
	 * hidden and is inserted at position 1 of content, just below the overview graph. Later
	 * insertions push earlier ones down: with one bed graph shown and the controller now holding
	 * three, indices 1 and 2 are created and index 2 ends up on top.
	 */
	public void updateAnnotations() {
		final int oldAnnotationSize = annotationGraphs.size();
		final int oldWiggleSize = wiggleGraphs.size();
		final int oldBinarySize = binaryGraphs.size();

		// The bed, wiggle and binary loops run in that order, so binary graphs end up above wiggle
		// graphs, which end up above bed graphs.
		for (int i = oldAnnotationSize; i < controller.getAnnotation().getCollections(); i++) {
			annotationGraphs.add(new BedGraph(controller, i));
			annotationGraphs.get(i).setVisible(false);
			content.add(annotationGraphs.get(i), 1);

		}

		for (int i = oldWiggleSize; i < controller.getWiggle().getWiggles(); i++) {
			wiggleGraphs.add(new WiggleGraph(controller, i));
			wiggleGraphs.get(i).setVisible(false);
			content.add(wiggleGraphs.get(i), 1);
		}

		for (int i = oldBinarySize; i < controller.getBinaryGraphs().size(); i++) {
			binaryGraphs.add(new BinaryGraph(controller, me, controller.getBinaryGraphs().get(i), controller.getBinaryGraphs().get(i).getName()));
			binaryGraphs.get(i).setVisible(false);
			content.add(binaryGraphs.get(i), 1);
		}

		for (int i = oldAnnotationSize; i < annotationGraphs.size(); i++) {
			final AbstractAction bedAction = new AbstractAction(controller.getAnnotation().getCollectionName(i)) {
				@Override
				public void actionPerformed(ActionEvent event) {
					// The index is read back from the action's "ID" value. Set just below with
					// putValue, it is the position in both annotationGraphs and the controller's
					// annotation collections.
					final int id = Integer.valueOf(this.getValue("ID").toString());
					annotationGraphs.get(id).setVisible(!annotationGraphs.get(id).isVisible());
				}
			};
			bedAction.putValue("ID", i);
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem(bedAction);
			item.setSelected(annotationGraphs.get(i).isVisible());
			annotationMenu.add(item);
		}

		// Uses the captured loop index instead of an ID value; both equal the position in
		// wiggleGraphs.
		for (int i = oldWiggleSize; i < wiggleGraphs.size(); i++) {
			final int id = i;
			final AbstractAction wiggleAction = new AbstractAction(controller.getWiggle().getWiggleName(i)) {
				@Override
				public void actionPerformed(ActionEvent event) {
					wiggleGraphs.get(id).setVisible(!wiggleGraphs.get(id).isVisible());
				}
			};
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem(wiggleAction);
			item.setSelected(wiggleGraphs.get(i).isVisible());
			annotationMenu.add(item);
		}

		for (int i = oldBinarySize; i < binaryGraphs.size(); i++) {
			final AbstractAction binaryAction = new AbstractAction(controller.getBinaryGraphs().get(i).getName()) {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Also sets the controller's binary graph entry to enabled or disabled to
					// match the graph's new visibility.
					final int id = Integer.valueOf(this.getValue("ID").toString());
					binaryGraphs.get(id).setVisible(!binaryGraphs.get(id).isVisible());
					controller.getBinaryGraphs().get(id).setEnabled(binaryGraphs.get(id).isVisible());
				}
			};
			binaryAction.putValue("ID", i);
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem(binaryAction);
			item.setSelected(binaryGraphs.get(i).isVisible());
			annotationMenu.add(item);
		}

		// Disabled while no annotation, wiggle or binary graph is loaded.
		annotationMenu.setEnabled(annotationGraphs.size() + wiggleGraphs.size() + binaryGraphs.size() > 0);
	}

	/**
	 * Builds the frame title from species, chromosome, gene, region size, strand and patient.
	 * Lengths over 5000 are shown in whole Kbp by integer division: 12999 gives " (12Kbp)", while
	 * 5000 gives " (5000bp)".
	 */
	private void setTitle() {
		final Gene gene = controller.getSelectedGene();
		String range = "";
		if (controller.getRegionLength() > 5000) {
			range = " (" + controller.getRegionLength() / 1000 + "Kbp)";
		} else {
			range = " (" + controller.getRegionLength() + "bp)";
		}
		String title = "GensearchNGS Viewer: " + controller.getMetaData().getSpeciesName() + " : " + controller.getMetaData().getChromosomeName() + " / "
				+ gene.getName() + " " + range;
		// The strand sign follows the range: "-" in reverse view and "+" otherwise.
		title += controller.isReverse() ? "-" : "+";

		final String patientName = TranscriptCoverageDisplay.getPatientName(controller.getMetaData());
		// The patient name is appended only when it is not blank.
		if (!patientName.trim().isEmpty()) {
			title += "  (" + patientName + ")";
		}
		super.setTitle(title);
	}

	/**
	 * Applies the saved viewer mode and the visibility of each graph, using the graph's own
	 * default when the config has no entry for its id.
	 */
	private void setupGraphVisibility() {
		final ViewerConfiguration config = controller.getConfig();

		snippetsViewer.setVisible(!config.isForwardBackwardSeparated());
		snippetsViewerForward.setVisible(config.isForwardBackwardSeparated());
		snippetsViewerReverse.setVisible(config.isForwardBackwardSeparated());

		for (final Graph graph : graphs) {
			graph.setVisible(controller.getConfig().isGraphVisible(graph.getUniqueGraphId(), graph.isVisibleByDefault()));
		}

		referenceSequenceViewer.setVisible(true);
		readSequenceViewer.setVisible(true);
	}

	/**
	 * Order matters: the widgets are built first, then geneUpdated sets the scroll range before
	 * content exists, which is why geneUpdated checks content for null. Visibility is applied
	 * before createMenu, because the menu items copy the current visibility.
	 */
	private void setupGui() {
		setTitle();
		snippetsViewer = new AlignedReadsViewer(controller, AlignedReadsViewer.DIRECTION_BOTH, false);
		snippetsViewerForward = new AlignedReadsViewer(controller, AlignedReadsViewer.DIRECTION_FORWARD, false);
		snippetsViewerReverse = new AlignedReadsViewer(controller, AlignedReadsViewer.DIRECTION_BACKWARD, true);
		referenceSequenceViewer = new ReferenceSequenceViewer(controller);
		readSequenceViewer = new ReadSequenceViewer(controller);
		statusBar = new StatusBar(controller);
		graphs = new Graph[9];
		graphs[0] = new OverviewGraph(controller);
		graphs[1] = new BasesGraph(controller, this);

		graphs[2] = new QualityGraph(controller);
		graphs[3] = new GCContentGraph(controller, this);
		graphs[4] = new BinaryGraph(controller, this, controller.getUniquenessMap(), "Uniqueness map");
		graphs[5] = new BedGraph(controller);
		graphs[6] = new ProteinGraph(controller);
		graphs[7] = new StrandsGraph(controller);
		graphs[8] = new CoverageGraph(controller, this);

		info = new InfoPanel(controller);
		scroll = new JScrollBar(JScrollBar.HORIZONTAL);
		scroll.addAdjustmentListener(this);
		geneUpdated();

		content = new JPanel();

		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		// Top-to-bottom order: the graphs, the gene viewer, the reverse reads, the reference, the
		// read sequence, the combined reads, the forward reads, the scroll bar and the status bar.
		// Reverse reads sit above the reference and forward reads below it.
		for (final Graph graph : graphs) {
			content.add(graph);
		}
		content.add(new GeneViewer(controller, this));
		content.add(snippetsViewerReverse);
		content.add(referenceSequenceViewer);
		content.add(readSequenceViewer);
		content.add(snippetsViewer);
		content.add(snippetsViewerForward);
		content.add(scroll);
		content.add(statusBar);

		content.setFocusable(true);
		content.setRequestFocusEnabled(true);

		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		split.add(content);
		split.add(info);
		// Resize weight 1 gives all extra width to the content side and keeps the info panel's
		// width.
		split.setResizeWeight(1);
		split.setDividerLocation(WIDTH - 180);
		add(split);
		setupGraphVisibility();

		createMenu();

		setSize(WIDTH, HEIGHT);
		setFocusable(true);
		setVisible(true);
		// Created eagerly, so the searchVariant action normally reuses this instance.
		variantsList = new VariantsListGUI(controller, me);
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// A value equal to the current region start needs no reload. Bar moves made by
		// updateScroll are ignored.
		if (controller.getRegionStart() != e.getValue()) {
			if (!updatingScroll) {
				if (controller.isReverse()) {
					// in reverse view the scroll position is mirrored within the gene
					final Gene gene = controller.getSelectedGene();
					// Mirrors the bar value within the gene. For a gene at 1000..2000 and a region
					// length of 100, the value 1000 loads the region at 1000 + 2000 - 1000 - 100 -
					// 1 = 1899; regionUpdated applies the same formula back.
					final int pos = gene.getStart() + gene.getStop() - e.getValue() - controller.getRegionLength() - 1;
					controller.loadRegion(pos);
				} else {
					controller.loadRegion(e.getValue());
				}

				// Clears any selected read, because the region has changed.
				controller.setSelected(null, -1);

			}
		} else {
			return;
		}
	}

	/**
	 * Sets the bar without loading a region. The flag makes adjustmentValueChanged skip the event
	 * that setValue fires.
	 */
	private void updateScroll(int pos) {
		updatingScroll = true;
		scroll.setValue(pos);
		updatingScroll = false;
	}

	@Override
	public void regionUpdated() {
		// The copy actions are usable only when the controller draws details.
		copyRegion.setEnabled(controller.drawDetails());
		copyReference.setEnabled(controller.drawDetails());
		reverse.setSelected(controller.isReverse());
		setTitle();
		// Resets the extent and range only when the visible amount differs from the region length,
		// so a plain scroll keeps the existing model.
		if (scroll.getVisibleAmount() != controller.getRegionLength()) {
			scroll.setValues(controller.getRegionStart(), controller.getRegionLength(), controller.getSelectedGene().getStart(), controller.getSelectedGene()
					.getStop());

		}
		if (!controller.isReverse()) {
			updateScroll(controller.getRegionStart());
		} else {
			if (controller.isReverse()) {
				// Inverse of the mapping in adjustmentValueChanged. A region starting at 1899 with
				// length 100 in a gene at 1000..2000 puts the bar at 1000.
				updateScroll(controller.getSelectedGene().getStart() + controller.getSelectedGene().getStop() - controller.getRegionStart() - controller.getRegionLength()
						- 1);
			} else {
				if (controller.drawDetails() && statusBar.getLength() > controller.getRegionLength()) {
					controller.setRegionLength(statusBar.getLength());
				}
			}
		}

	}

	/**
	 * Keeps the scroll range equal to the gene bounds, refreshes the title and enables the actions
	 * that need transcripts or a valid gene. content is null during the first call from setupGui,
	 * so revalidation is skipped then.
	 */
	@Override
	public void geneUpdated() {
		if (scroll.getMaximum() != controller.getSelectedGene().getStop()
				|| scroll.getMinimum() != controller.getSelectedGene().getStart()) {
			scroll.setMinimum(controller.getSelectedGene().getStart());
			scroll.setMaximum(controller.getSelectedGene().getStop());
		}
		setTitle();
		// Transcript selection is offered only when the gene has transcripts.
		selectTranscripts.setEnabled(controller.getSelectedGene().getTranscripts() != 0);
		transcriptCoverage.setEnabled(controller.getSelectedGene().isValid());
		searchDNA.setEnabled(controller.getSelectedGene().isValid());

		if (content != null) {
			content.revalidate();
		}
	}

	/**
	 * Shows a modal error message centered on this frame.
	 */
	public void showErrorDialog(String message) {
		JOptionPane.showMessageDialog(this, message, "Internal errro", JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void componentResized(ComponentEvent event) {
		// After every resize, the region length is taken from the status bar's getLength.
		controller.setRegionLength(statusBar.getLength());
	}

	@Override
	public void componentHidden(ComponentEvent arg0) {
	}

	@Override
	public void componentMoved(ComponentEvent arg0) {
	}

	@Override
	public void componentShown(ComponentEvent arg0) {
	}

	@Override
	public void selectionUpdated(AlignedRead snippet, int selection) {
		// The copy read action is enabled exactly while a read is selected.
		copyRead.setEnabled(snippet != null);

	}

	@Override
	public void windowClosed(WindowEvent arg0) {
	}

	@Override
	public void windowClosing(WindowEvent arg0) {
		// Passes a null event, which the exit action never reads, so closing the window asks the
		// same confirmation as the File menu.
		exit.actionPerformed(null);
	}

	@Override
	public void windowActivated(WindowEvent arg0) {
	}

	@Override
	public void windowDeactivated(WindowEvent arg0) {
	}

	@Override
	public void windowDeiconified(WindowEvent arg0) {
	}

	@Override
	public void windowIconified(WindowEvent arg0) {
	}

	@Override
	public void windowOpened(WindowEvent arg0) {
	}

	/**
	 * All the action fields below are assigned in createActions, which the constructor runs before
	 * setupGui, so the menu builders and callbacks can rely on them being set.
	 */
	private AbstractAction addAnnotation;

	private AbstractAction compactSnippets;

	private AbstractAction qualityColoring;

	private AbstractAction methylationColoring;

	private AbstractAction separateSnippets;

	private AbstractAction copyRegion;

	private AbstractAction copyRead;

	private AbstractAction copyReference;

	private AbstractAction searchDNA;

	private AbstractAction searchVariant;

	private AbstractAction jumper;

	private AbstractAction about;

	private AbstractAction licence;

	private AbstractAction reportVariant;

	private AbstractAction selectGene;

	private AbstractAction selectTranscripts;

	private AbstractAction transcriptCoverage;

	private AbstractAction configurationDialog;

	private AbstractAction showAll;

	private AbstractAction showWrongBasesOnly;

	/**
	 * Attached only to the reverse check box, because its action casts the event source to
	 * JCheckBoxMenuItem.
	 */
	private AbstractAction reverseView;

	/**
	 * Also called by windowClosing with a null event.
	 */
	private AbstractAction exit;

	private AbstractAction importProjectSettings;

	private AbstractAction loadVariants;

}
