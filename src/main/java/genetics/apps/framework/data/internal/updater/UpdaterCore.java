/*
 * Checks the vendor update server for a newer framework version and installs it as a job. Every
 * public getter calls check() first. check() runs the query at most once until setUpdateCode
 * resets the checked flag, and keeps the answer in remoteVersion and changelog. runJob downloads
 * the new jar beside the running one and then moves it over the old one. check and setUpdateCode
 * are synchronized, so a reset cannot interleave with a running query.
 */
package genetics.apps.framework.data.internal.updater;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Config;
import genetics.lib.tools.DownloadProgressListener;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Asks the vendor update server for a newer framework version and, run as a job, replaces the
 * framework jar with it.
 * <p>
 * The server is asked once per update code with UPDATE_URL?version=&lt;local version&gt;&amp;code=&lt;update
 * code&gt;. Its answer holds the remote version on the first line, or "invalid" for an unknown update
 * code, and the changelog on the following lines. The same query with &amp;file=jar returns the new
 * jar. When the server cannot be reached there is no update: isUpdated() is true and
 * isUpdatePossible() is false.
 * </p>
 */
public class UpdaterCore extends AbstractJob {

	/**
	 * Built once, when the class loads, from the configured server base address.
	 */
	public static final String UPDATE_URL = Config.getPhenosystemsURL() + "update.php";

	private static final String INVALID_CODE = "invalid";

	private String updateCode = "";
	/**
	 * Set back to false by setUpdateCode, so the next getter repeats the query with the new code.
	 */
	private boolean checked = false;
	/**
	 * null while the server did not answer
	 */
	private String remoteVersion = null;
	private String changelog = "";

	public UpdaterCore() {
		this.valid = true;
	}

	/**
	 * Sets the update code of the user; the server is asked again with it on the next query
	 */
	public synchronized void setUpdateCode(String updateCode) {
		this.updateCode = updateCode;
		checked = false;
	}

	private String getQuery() throws UnsupportedEncodingException {
		// Both values are URL-encoded, so an update code containing spaces or '&' cannot break the
		// query string.
		return UPDATE_URL + "?version=" + URLEncoder.encode(Config.VERSION, "UTF-8") + "&code="
				+ URLEncoder.encode(updateCode, "UTF-8");
	}

	private synchronized void check() {
		if (checked) {
			return;
		}
		// Set before the query, so a failed or unreachable server is not asked again until the
		// code changes.
		checked = true;
		// Earlier results are cleared first, so a failed query leaves remoteVersion null and the
		// getters report no update.
		remoteVersion = null;
		changelog = "";
		try {
			File answer = Cache.getFile(getQuery(), null, false, null);
			if (answer != null) {
				List<String> lines = Files.readAllLines(answer.toPath(), StandardCharsets.UTF_8);
				answer.delete();
				// Any other answer, e.g. an error page, counts as no answer
				if (!lines.isEmpty() && (lines.get(0).trim().equals(INVALID_CODE) || Utils.parseDouble(lines.get(0), -1) > 0)) {
					remoteVersion = lines.get(0).trim();
					// Every line after the first forms the changelog, which stays empty for a
					// one-line answer.
					changelog = String.join("\n", lines.subList(1, lines.size()));
				}
			}
		} catch (IOException e) {
			// Only a warning is logged; remoteVersion stays null, so isUpdated is true and
			// isUpdatePossible false.
			Utils.warning("Update server not reachable");
		}
	}

	/**
	 * Returns the jar the framework runs from, null if it does not run from a jar
	 */
	private static File getInstallation() {
		try {
			// Resolves the location this class was loaded from; a folder of class files fails the
			// isFile test, and any exception while resolving also gives null.
			File location = new File(UpdaterCore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return location.isFile() ? location : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns true if no newer version is known: the local version is the latest, the update code
	 * is invalid, or the server could not be reached.
	 */
	public boolean isUpdated() {
		check();
		// The invalid code is tested before parsing, because "invalid" is not a number; versions
		// compare as doubles, e.g. remote "5.8" against local "5.72" gives false, so an update
		// exists.
		return remoteVersion == null || isInvalidCode()
				|| Double.parseDouble(remoteVersion) <= Double.parseDouble(Config.VERSION);
	}

	/**
	 * Returns true if the server answered and the framework runs from a jar that can be replaced
	 */
	public boolean isUpdatePossible() {
		check();
		// Also true for an invalid update code, because remoteVersion then holds "invalid".
		return remoteVersion != null && getInstallation() != null;
	}

	/**
	 * Returns true if the user may replace the framework jar
	 */
	public boolean hasUpdateRights() {
		File jar = getInstallation();
		// The parent folder must be writable too, because the download is created beside the jar
		// and then moved over it.
		return jar != null && jar.canWrite() && jar.getParentFile().canWrite();
	}

	public boolean isInvalidCode() {
		check();
		return INVALID_CODE.equals(remoteVersion);
	}

	/**
	 * @return the version offered by the server, e.g. "5.72", null if the server did not answer
	 */
	public String getRemoteVersion() {
		check();
		return remoteVersion;
	}

	public String getChangelog() {
		check();
		return changelog;
	}

	/**
	 * Downloads the new jar beside the installed one and replaces it; the new version runs after
	 * a restart.
	 */
	@Override
	public void runJob() {
		File jar = getInstallation();
		if (jar == null) {
			failed("The framework does not run from a jar");
			return;
		}
		// The download goes into the jar's own folder, so the final move stays within one file
		// system.
		File download = new File(jar.getAbsolutePath() + ".update");
		try {
			appendLog("Download version 1." + getRemoteVersion());
			// Download progress is passed on as the job's progress in percent.
			File result = Cache.getFile(getQuery() + "&file=jar", download, false, new DownloadProgressListener() {
				@Override
				public void updateDownloadProgress(int percent) {
					setProgress(percent);
				}
			});
			if (result == null) {
				failed("The update server sent no file");
				return;
			}
			// The installed jar is replaced only after the whole download has arrived;
			// REPLACE_EXISTING lets the move overwrite it.
			Files.move(download.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
			appendLog("Installed version 1." + getRemoteVersion());
			finished();
		} catch (IOException e) {
			// The partial download is deleted, so no .update file is left beside the jar.
			download.delete();
			Utils.logException(e);
			failed("Update failed: " + e.getMessage());
		}
	}

	@Override
	public String getName() {
		return "Update";
	}

	@Override
	public String getContextName() {
		return "Updater";
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}
}
