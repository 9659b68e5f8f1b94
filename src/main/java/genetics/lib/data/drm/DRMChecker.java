/*
 * Startup gate: checkDongle asks isDonglePresent, which always returns true, as does isBeforeEnd,
 * so the dialog loop is skipped and checkDongle returns true.
 */
package genetics.lib.data.drm;

import java.awt.Component;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

public class DRMChecker {

	private static GregorianCalendar getLocalTime() {
		return new GregorianCalendar();
	}

	public static boolean isBeforeEnd() {
		return true;
	}

	public static boolean isDonglePresent() {
		return true;
	}

	public static boolean checkDongle(Component parent) {
		// While the check fails, a dialog offers Retry or Exit; choosing Exit (index 1) returns
		// false, while Retry or closing the dialog loops to check again.
		while (!isDonglePresent()) {
			Object[] options = {"Retry", "Exit" };
			int n = JOptionPane.showOptionDialog(parent, "You need to accept the licence to run the application", "Dongle error", JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE, null, options, options[1]);
			if (n == 1) {
				return false;
			}
		}
		return true;
	}
}
