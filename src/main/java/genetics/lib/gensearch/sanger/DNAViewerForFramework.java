/*
 * Opens a chromatogram viewer on a fixed trace file and reference sequence and ends the program
 * when that window closes; operating-system memory and version are printed first.
 */
package genetics.lib.gensearch.sanger;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import javax.swing.WindowConstants;

public class DNAViewerForFramework {

    public DNAViewerForFramework(){
    }

    public static void main(String[] args) {
        DNAViewer win;
        String PATH = "c:/EX15_BRCA1.ab1";

        // print memory stats, for debugging
        try {
            // The cast reaches getTotalPhysicalMemorySize; if it fails, the empty catch skips only
            // the stats.
            OperatingSystemMXBean os =
                    (OperatingSystemMXBean)
                    ManagementFactory.getOperatingSystemMXBean();
            System.out.println("OS memory (MB): " + (os.getTotalPhysicalMemorySize() / (1024 * 1024)));
            System.out.println("OS version: " + os.getVersion());
        } catch (Exception e) { }
        
        try {
            win = new DNAViewer(PATH, "ACATCAACAACCTTAATGAgGCTCCTCTTGAGATGGGTAGTTTCTATTCTGAAGACTCCCA");
            win.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        } catch (Exception e1) {
            e1.printStackTrace();
        }


    }

}
