/*
 * Decides whether a command can be run, without starting it, by testing for a regular file that is
 * executable. A command that contains a path separator is tested as given. A bare name is tried in
 * every non-empty PATH folder, combined with each ending.
 */
package genetics.lib.data.nat;

import genetics.lib.tools.Utils;

import java.io.File;

/**
 * Checks for native applications, see ApplicationLauncher to run them.
 */
public class NativeApplication {

	/**
	 * True if the command is an executable file, or an executable file of that name is found in a
	 * folder of the PATH (on Windows also with the PATHEXT endings, e.g. .exe)
	 */
	public static boolean isCommandAvailable(String command) {
		if (command == null || command.isEmpty()) {
			return false;
		}
		if (command.contains("/") || command.contains(File.separator)) {
			return isExecutable(new File(command));
		}
		String path = System.getenv("PATH");
		if (path == null) {
			return false;
		}
		String[] endings = {""};
		String pathExt = System.getenv("PATHEXT");
		if (Utils.isWindows() && pathExt != null) {
			// The leading empty entry makes the bare name the first try: a PATHEXT of ".COM;.EXE"
			// gives "", ".COM" and ".EXE".
			endings = ("" + File.pathSeparator + pathExt).split(File.pathSeparator);
		}
		for (String folder : path.split(File.pathSeparator)) {
			for (String ending : endings) {
				if (!folder.isEmpty() && isExecutable(new File(folder, command + ending))) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isExecutable(File file) {
		return file.isFile() && file.canExecute();
	}
}
