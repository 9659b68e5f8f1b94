/*
 * Sets up and tears down a whole desktop framework in a temporary folder, and holds the Swing
 * helpers that the job tests drive it with. The constructor first saves user.home, the cache
 * location, the proxy settings and three private Utils fields, then writes a config and repoints
 * those values before building the controller. close() disposes the windows and closes the
 * controller. A finally block then restores every saved value, even when closing fails. The
 * helpers poll with waitFor, touch components on the event thread through onEdt and run, and press
 * buttons that open modal dialogs with invokeLater so the test thread is never blocked.
 */
package genetics.tests.jobs.framework;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.interfaces.FrameWorkJobListener;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.FrameWorkWindow;
import genetics.lib.data.reference.fasta.FastaIndexGenerator;
import genetics.lib.data.reference.fasta.FastaIndexReader;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.data.variants.AlignmentStored;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Config;
import genetics.lib.tools.Utils;
import genetics.tests.jobs.TestData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The desktop framework started as FrameWork starts it (controller, then window), in a temporary
 * folder with TestData in its data folder: user.home points to it (the default project goes to a
 * folder in it) and so does the framework's base folder, which holds framwork_config.xml,
 * the cache and the log, as after Utils.startLogging on a machine whose working folder can't be
 * written. The config routes the web through a closed loopback port, so nothing leaves the
 * machine. close() puts every setting back. Swing helpers, shared by the job tests, find menus,
 * windows and components and answer option panes and file choosers as a user would. It keeps
 * the jobs the controller starts.
 */
public class Framework implements AutoCloseable {
	/**
	 * Private static fields of Utils, saved in the constructor and restored in close. The entry at
	 * each index in saved belongs to the name at that index here.
	 */
	private static final String[] UTILS_FIELDS = { "baseFolder", "logFile", "oldLogFile" };
	private final Object[] saved = new Object[UTILS_FIELDS.length];
	/**
	 * Values from before the test, which close puts back.
	 */
	private final String home, cache, proxyHost;
	private final boolean useProxy;
	private final int proxyPort, proxyType;

	public final File dir, base;
	public final TestData data;
	public final FrameWorkController controller;
	/**
	 * Every job the controller reports as added since the constructor. The list only grows, so
	 * indices stay valid while awaitJobs walks it.
	 */
	public final List<FrameWorkJob> jobs;
	/**
	 * Null until window() runs; close disposes windows only when it is set.
	 */
	public FrameWorkWindow window;

	public Framework(File dir) throws Exception {
		this(dir, false);
	}

	/** With advanced, the config turns on the advanced options. */
	public Framework(File dir, boolean advanced) throws Exception {
		this.dir = dir;
		base = new File(dir, "base");
		File data = new File(dir, "data");
		data.mkdirs();
		this.data = new TestData(data);
		home = System.getProperty("user.home");
		// cacheLocation is private, so it is read through reflection, to let close restore it.
		cache = (String) field(Cache.class, "cacheLocation").get(null);
		useProxy = Config.useProxy;
		proxyHost = Config.proxyHost;
		proxyPort = Config.proxyPort;
		proxyType = Config.proxyType;
		for (int i = 0; i < UTILS_FIELDS.length; i++)
			saved[i] = field(Utils.class, UTILS_FIELDS[i]).get(null);
		// The config is written before the controller is created, with paths left empty.
		writeConfig(base, "<threads>1</threads><advanced>" + advanced + "</advanced>", "");
		// user.home and the Utils folders change only after all old values are saved, and before
		// the controller is built.
		System.setProperty("user.home", new File(dir, "home").getAbsolutePath());
		String folder = base.getAbsolutePath() + File.separator;
		// The folder string ends with a separator because the log names are appended to it
		// directly.
		field(Utils.class, "baseFolder").set(null, folder);
		field(Utils.class, "logFile").set(null, folder + "log.txt");
		field(Utils.class, "oldLogFile").set(null, folder + "log.txt.old");
		controller = new FrameWorkController(false, false);
		// The listener is registered right after the controller is built, so jobs started by any
		// later call are caught.
		jobs = jobs(controller);
	}

	public static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		// getDeclaredField finds only fields declared in that class itself, not inherited ones.
		// setAccessible allows private static fields to be read and set with null as the target.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A loopback port nothing listens on: web requests sent through it as proxy are refused here. */
	public static int closedPort() throws IOException {
		// Binding port 0 lets the system pick a free port. The socket closes when the method
		// returns, so nothing listens there.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Writes the framework's config into the folder as the configuration dialog saves it, with the
	 * general and paths entries given and the Internet proxy on a closed loopback port.
	 */
	public static void writeConfig(File dir, String general, String paths) throws IOException {
		dir.mkdirs();
		// The general and paths strings are inserted verbatim, so they must be well-formed XML
		// fragments. Each call asks for a new closed port.
		String config = "<config><general>" + general + "</general><paths>" + paths + "</paths><internet><useProxy>true</useProxy>"
				+ "<proxyHost>127.0.0.1</proxyHost><proxyPort>" + closedPort() + "</proxyPort><proxyType>0</proxyType></internet></config>";
		// Written as UTF-8, replacing any earlier config in the folder.
		Files.write(new File(dir, "framwork_config.xml").toPath(), config.getBytes(StandardCharsets.UTF_8));
	}

	/** Adds the FASTA as the reference manager's "Add" does (empty chromosome: one reference per sequence). */
	public static void addReferences(FrameWorkController controller, String species, String version, String fasta) throws IOException {
		// Each indexed sequence becomes its own reference, with 0 as the fourth argument.
		FastaIndexReader index = new FastaIndexReader(new File(FastaIndexGenerator.generateIndexIfNeeded(fasta)));
		for (int i = 0; i < index.getSize(); i++)
			controller.addReference(Species.getSpecies(species), version, index.getName(i), 0, fasta);
	}

	/** The jobs the controller starts from now on. */
	public static List<FrameWorkJob> jobs(FrameWorkController controller) {
		// Synchronized, so the listener and the test thread can both use the list.
		List<FrameWorkJob> jobs = Collections.synchronizedList(new ArrayList<>());
		controller.addJobListener(new FrameWorkJobListener() {
			@Override
			public void jobAdded(FrameWorkJob job) {
				jobs.add(job);
			}

			@Override
			public void jobRemoved(FrameWorkJob job) {
			}
		});
		return jobs;
	}

	/** A human hg19 alignment of the chromosome, as the variant report's "Save locally" stores it with its variants. */
	public static AlignmentStored storedAlignment(String id, String chromosome) {
		AlignmentStored alignment = new AlignmentStored();
		alignment.setAlignmentId(id);
		alignment.setChromosome(chromosome);
		alignment.setSpecies("Human");
		alignment.setVersion("hg19");
		return alignment;
	}

	/** Opens the main window, as FrameWork.launch does after the controller. */
	public FrameWorkWindow window() throws Exception {
		// The window is built on the event thread and then handed to the controller from the
		// calling thread.
		window = onEdt(() -> new FrameWorkWindow(controller, false));
		controller.setGui(window);
		return window;
	}

	/** Waits for every job started so far, and for the ones they chain. */
	public void awaitJobs() {
		// The size is read again on each pass, so jobs added while earlier ones are being joined,
		// such as chained jobs, are joined too. The loop ends only when it reaches the end with no
		// new job.
		for (int i = 0; i < jobs.size(); i++)
			jobs.get(i).join();
	}

	/** Imports the BAM for the patient on both references, as the alignment importer's Import does; returns its alignment. */
	public RawDataAlignment importBam(Patient patient, SequencingType type, File bam) {
		// Reference indices 0 and 1 select both references. join blocks until the import job ends.
		// The import adds the newest raw data last, and its first alignment is returned.
		controller.importAlignment(patient, type, "reads", new int[] { 0, 1 }, bam.getAbsolutePath(), "", 0, null, null).join();
		List<PatientRawData> reads = patient.getReads();
		return reads.get(reads.size() - 1).getRawDataAlignments().get(0);
	}

	/** The window's patient explorer. */
	public JTree tree() {
		// The first JTree found in the window counts as the explorer.
		return find(window, JTree.class, t -> true);
	}

	/** Selects the explorer's nodes, as clicking them does, and shows the card of the selection. */
	public void select(DefaultMutableTreeNode... nodes) throws Exception {
		JTree tree = tree();
		run(() -> {
			TreePath[] paths = new TreePath[nodes.length];
			for (int i = 0; i < paths.length; i++)
				paths[i] = new TreePath(nodes[i].getPath());
			tree.setSelectionPaths(paths);
			// Scrolling makes the first row visible, so popup can take its bounds for the click.
			tree.scrollPathToVisible(paths[0]);
		});
		// This empty step runs only after the events queued by the selection, so the card is shown
		// before select returns.
		run(() -> {
		});
	}

	/** Selects the nodes, right-clicks the first and returns the popup menu that shows. */
	public JPopupMenu popup(DefaultMutableTreeNode... nodes) throws Exception {
		select(nodes);
		JTree tree = tree();
		run(() -> {
			// The event lands 5 pixels inside the first selected row, with popup trigger true and
			// button 3.
			Rectangle row = tree.getPathBounds(tree.getSelectionPaths()[0]);
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
		});
		// The popup appears asynchronously, so showing polls until one is visible.
		return showing(JPopupMenu.class);
	}

	/** Scans the alignments with the scanner's default options: card button "Scan", then "Run Variant scan". */
	public void scan(ReferenceAlignment... alignments) throws Exception {
		// ReferenceAlignment is an explorer node, so the alignments are selected directly.
		select(alignments);
		press(window, "Scan");
		press(dialog("Variant scan options"), "Run Variant scan");
		// A variant count of 0 or more counts as scanned, a negative one as not yet. awaitJobs
		// then joins whatever the scan started.
		waitFor("the scan", () -> Arrays.stream(alignments).allMatch(a -> a.getVariantsCount() >= 0));
		awaitJobs();
	}

	/** Calculates the alignment's expression with its card's button "Calculate expression". */
	public void expression(ReferenceAlignment alignment) throws Exception {
		select(alignment);
		press(window, "Calculate expression");
		// An empty expression analysis means the calculation has not finished.
		waitFor("the expression analysis", () -> !alignment.getExpressionAnalysis().isEmpty());
		awaitJobs();
	}

	@Override
	public void close() throws Exception {
		try {
			if (window != null)
				run(() -> {
					for (Window open : Window.getWindows())
						open.dispose();
				});
			controller.closeProject();
			controller.closeFramework();
		} finally {
			// Restoring in finally keeps a failed close from leaking the test settings into later
			// tests.
			System.setProperty("user.home", home);
			for (int i = 0; i < UTILS_FIELDS.length; i++)
				field(Utils.class, UTILS_FIELDS[i]).set(null, saved[i]);
			field(Cache.class, "cacheLocation").set(null, cache);
			Config.useProxy = useProxy;
			Config.proxyHost = proxyHost;
			Config.proxyPort = proxyPort;
			Config.proxyType = proxyType;
		}
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		// invokeAndWait returns nothing, so the result and any exception are passed out through
		// these references, and the exception is rethrown on the calling thread. The method must
		// not be called on the event thread, where invokeAndWait throws an Error.
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** A step for the event thread. */
	public interface Step {
		/**
		 * Unlike Runnable, the step may throw checked exceptions, which onEdt passes back to the
		 * caller.
		 */
		void run() throws Exception;
	}

	public static void run(Step step) throws Exception {
		onEdt(() -> {
			step.run();
			// null is returned only to satisfy Callable.
			return null;
		});
	}

	/** Clicks later on the event thread, for buttons that open a modal dialog. */
	public static void clickLater(AbstractButton button) {
		// invokeLater returns at once, so a modal dialog opened by the click blocks the event
		// thread's nested loop, not the test thread.
		SwingUtilities.invokeLater(button::doClick);
	}

	public static void click(AbstractButton button) throws Exception {
		// The click runs and is waited for, so a button that opens a modal dialog would block here
		// until the dialog closes.
		run(button::doClick);
	}

	/** Waits for the showing, enabled button with the text (or tooltip) and returns it. */
	public static AbstractButton shownButton(Container root, String text) throws InterruptedException {
		List<AbstractButton> found = new ArrayList<>();
		// found is cleared on each poll, so only the buttons that match now are kept, and the
		// first one is returned.
		waitFor(text, () -> {
			found.clear();
			for (AbstractButton b : all(root, AbstractButton.class))
				if (b.isShowing() && b.isEnabled() && (text.equals(b.getText()) || text.equals(b.getToolTipText())))
					found.add(b);
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** Waits for the showing, enabled button with the text (or tooltip) and clicks it. */
	public static void press(Container root, String text) throws Exception {
		clickLater(shownButton(root, text));
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is 30 seconds from the call, and the condition is checked every 50 ms. fail
		// throws an AssertionError, which ends the wait.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** The item at the path of menu texts in the window's menu bar. */
	public static JMenuItem menu(Window window, String... path) {
		// The window must be a root pane container with a menu bar; otherwise this throws.
		return menu(((RootPaneContainer) window).getRootPane().getJMenuBar().getComponents(), false, path);
	}

	/** The item at the path of menu texts in the popup menu. */
	public static JMenuItem menu(JPopupMenu popup, String... path) {
		return menu(popup.getComponents(), false, path);
	}

	/** The item at the path of menu texts among the items, each enabled if asked. */
	private static JMenuItem menu(Component[] items, boolean enabled, String... path) {
		JMenuItem item = null;
		// Each text is matched among the current items. When the match is a JMenu, the search
		// moves into its menu components. If two items share a text, the last one wins.
		for (String text : path) {
			item = null;
			for (Component child : items)
				if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText()))
					item = (JMenuItem) child;
			assertNotNull("No menu item " + text, item);
			if (enabled)
				assertTrue(text + " enabled", item.isEnabled());
			if (item instanceof JMenu)
				items = ((JMenu) item).getMenuComponents();
		}
		// An empty path returns null.
		return item;
	}

	/** Clicks the item at the path of texts in the popup menu, each enabled, as a user does: the menu closes first. */
	public static void pick(JPopupMenu popup, String... path) throws Exception {
		JMenuItem item = menu(popup.getComponents(), true, path);
		// The popup is hidden first, as a real click would close it.
		run(() -> popup.setVisible(false));
		// later, as the item may open a modal dialog; the empty step then runs in its event loop
		clickLater(item);
		run(() -> {
		});
	}

	/** Opens the popup menu of a table row as a right click does. */
	public static JPopupMenu popup(JTable table, int row) throws Exception {
		run(() -> {
			Rectangle cell = table.getCellRect(row, 0, true);
			// A right-button MOUSE_RELEASED with popup trigger set, 2 pixels inside the row's
			// first cell.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
		});
		return showing(JPopupMenu.class);
	}

	/** The showing table. */
	public static JTable table(Container root) {
		// Only the first showing table is returned.
		return find(root, JTable.class, t -> t.isShowing());
	}

	/** The text of the row's cell in the column with the header, or null without that column. */
	public static String cell(JTable table, int row, String column) {
		for (int c = 0; c < table.getColumnCount(); c++)
			if (column.equals(String.valueOf(table.getColumnModel().getColumn(c).getHeaderValue())))
				return String.valueOf(table.getValueAt(row, c));
		return null;
	}

	/** The title of a frame or dialog, else "". */
	public static String title(Window window) {
		// Only Frame and Dialog carry titles. Any other window, or a null title, gives "", which
		// every call to dialog("") would match.
		String title = window instanceof Frame ? ((Frame) window).getTitle() : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
		return title == null ? "" : title;
	}

	/** Waits for a showing window (dialog or frame) whose title starts with the text. */
	public static Window dialog(String title) throws InterruptedException {
		AtomicReference<Window> found = new AtomicReference<>();
		waitFor("window " + title, () -> {
			// If several showing windows match, the last one in Window.getWindows order is kept.
			for (Window open : Window.getWindows())
				if (open.isShowing() && title(open).startsWith(title))
					found.set(open);
			return found.get() != null;
		});
		return found.get();
	}

	/** Waits for a showing window of the type, or a showing component of the type in any window. */
	public static <T extends Component> T showing(Class<T> type) throws InterruptedException {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(type.getSimpleName(), () -> {
			for (Window open : Window.getWindows()) {
				// Both a top-level window of the type and a component of the type inside any
				// window can be awaited. The last showing match wins.
				if (type.isInstance(open) && open.isShowing())
					found.set(type.cast(open));
				for (T component : all(open, type))
					if (component.isShowing())
						found.set(component);
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Answers the next option pane that holds a text message with the value (an option, or an OK/YES code), returns its message. */
	public static String answer(Object value) throws Exception {
		return answer(value, null);
	}

	/** The same, typing the input first (input dialogs). */
	public static String answer(Object value, String input) throws Exception {
		AtomicReference<JOptionPane> found = new AtomicReference<>();
		// Only panes whose message is a String qualify, so panes showing a component are skipped.
		waitFor("an option pane", () -> {
			for (Window open : Window.getWindows())
				for (JOptionPane pane : all(open, JOptionPane.class))
					if (pane.isShowing() && pane.getMessage() instanceof String)
						found.set(pane);
			return found.get() != null;
		});
		JOptionPane pane = found.get();
		return onEdt(() -> {
			if (input != null)
				pane.setInputValue(input);
			// The input is set before the value, so it is in place when the value change makes the
			// pane's dialog close and return.
			pane.setValue(value);
			return String.valueOf(pane.getMessage());
		});
	}

	/** Picks the files in the next file chooser and approves them. */
	public static void choose(File... files) throws Exception {
		JFileChooser chooser = showing(JFileChooser.class);
		run(() -> {
			// The single file is set first, then the whole array for multi-selection choosers.
			// approveSelection closes the chooser as its approve button does.
			chooser.setSelectedFile(files[0]);
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
		});
	}

	public static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// The search is depth-first, adding a parent before its children. A JMenu's items are not
		// among its components, which is why menu walks getMenuComponents.
		for (Component child : root.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	public static <T> T find(Container root, Class<T> type, Predicate<T> test) {
		for (T component : all(root, type))
			if (test.test(component))
				return component;
		// fail throws, so the null return is never reached.
		fail("No " + type.getSimpleName() + " found");
		return null;
	}

	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The component just after the label with the text, as the dialogs lay out their fields. */
	public static Component after(Container root, String label) {
		// The label text is trimmed before it is compared. The result is the next component in the
		// label's parent, so the label must not be the last child.
		JLabel found = find(root, JLabel.class, l -> label.equals(l.getText().trim()));
		Container line = found.getParent();
		for (int i = 0; i < line.getComponentCount() - 1; i++)
			if (line.getComponent(i) == found)
				return line.getComponent(i + 1);
		fail("Nothing after " + label);
		return null;
	}

	public static String read(File file) throws IOException {
		// The whole file is decoded as UTF-8.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
