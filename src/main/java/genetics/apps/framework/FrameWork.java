package genetics.apps.framework;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.gui.FrameWorkWindow;
import genetics.lib.data.drm.DRMChecker;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.CLITools;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.cojen.dirmi.ClosedException;

/**
 * This is the launcher of the application. This determines environment,
 * finalizes important configuration and start the GUI
 *
 * <p>
 *
 * The basic architecture of the GensearchNGS is MVC based.<br>
 * The GUI is limited to the gui package.<br>
 * Data handling and storage is done in the data package.<br>
 *
 * The Controller package is the gatekeeper of both packages. It contains<br>
 * functions that are called by the gui or used to change data state<br>
 *
 * <p>
 *
 * So the gui isolation is not 100% perfect, some objects are shared with the
 * GUI, like the list of patients.
 *
 *
 */
public class FrameWork {

    private final boolean pop;
    private final boolean allowUpgrade;

    public FrameWork(boolean pop, boolean allowUpgrade) {
        this.pop = pop;
        this.allowUpgrade = allowUpgrade;
    }

    /**
     * Do additional work to make sure everything is set up correctly in the
     * framework if this is needed
     */
    private void startupWork() {
        FileTools.isExecutable(new File("framework.sh"));
        System.out.println();
    }

    private void logEnvironmentInfo(boolean pop, boolean allowUpgrade) {
        String os = System.getProperty("os.name").toLowerCase();
        // Integer division by 1024 * 1024 reports whole MB, truncated; for example 1,610,612,736
        // bytes prints 1536MB.
        Utils.info("Max memory " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB");
        Utils.info("Total memory " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB");
        Utils.info("Is upgradable " + allowUpgrade);
        Utils.info("OS: " + os);
        Utils.info("Is 64bit: " + Utils.is64Bit());
        Utils.info("Version: 5.71");
        Utils.info("Java version " + Utils.getJavaVersion());
        Utils.info("Machine: " + Utils.getMachineName());
        Utils.info("Home directory: " + System.getProperty("user.home"));
    }

    /**
     * Method run by the main method and only the main method
     */
    public void launch() {
        String php = "gnsBug.php";
        php = "gnsBug_pub.php";
        Utils.setBugFile(php);

        // Logging starts before the first Utils.info call below, so the environment summary is
        // recorded.
        Utils.startLogging();
        logEnvironmentInfo(pop, allowUpgrade);
        SwingTools.setLF();
        startupWork();
        System.out.println("**** " + DRMChecker.isBeforeEnd());
        // When the date check fails, a dialog is shown and launch returns before any controller or
        // window exists.
        if (!DRMChecker.isBeforeEnd()) {
            JOptionPane.showMessageDialog(null, "This version of the application expired, please update your licence.",
                    "Date expiration error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!DRMChecker.checkDongle(null)) {
            return;
        }

        FrameWorkController controller = new FrameWorkController(pop, allowUpgrade);
        try {
            Utils.info("Load GUI");
            FrameWorkWindow gui = new FrameWorkWindow(controller, allowUpgrade);
            controller.setGui(gui);
        } catch (HeadlessException e) {
            Utils.warning("Can not run GensearchNGS in headless mode");
            Utils.warning(e.getMessage());
        }
        Utils.info("GensearchNGS loaded");
    }

    private static void printHelp() {
        System.out.println("Usage:");
        System.out.println("java -jar framework.jar [-noUpgrade] [-help]");
        System.out.println("-noUpgrade: Optional, removes the ability to upgrade");
        System.out.println("-help: Optional, shows this text and closes the framework");
    }

    public static void main(String[] args) {
        final String NO_UPGRADE = "-noUpgrade";
        final String HELP = "-help";

        // A present -noUpgrade flag turns upgrade off. With the flag absent the option falls back
        // to "false", so upgrade stays allowed.
        boolean allowUpgrade = CLITools.getOption(args, NO_UPGRADE, "false", ConfigOption.Type.BOOLEAN).equals("true") ? false : true;
        if (CLITools.getOption(args, HELP, "false", ConfigOption.Type.BOOLEAN).equals("true")) {
            printHelp();
        }
        run(allowUpgrade);
    }

    private static void run(final boolean allowUpgrade) {
        // Handler setup and launch both run on the Swing event dispatch thread, so the window is
        // built on the thread Swing expects.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The handler is installed before launch(), so it also covers threads the
                // controller and window start later. Only the exact ClosedException class is just
                // printed. Its subclasses, like every other error, go to Utils.logException.
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        System.err.println("Exception thread " + t.getName());
                        if (!e.getClass().equals(ClosedException.class)) {
                            Utils.logException(e);
                        } else {
                            e.printStackTrace();
                        }
                    }
                });

                FrameWork framework = new FrameWork(false, allowUpgrade);
                framework.launch();
            }
        });

    }

}
