/*
 * Opens, sizes, copies and creates files for callers that may pass local paths or http, https and
 * ftp URLs. isRemote picks the branch by prefix: remote paths go through Cache's connections and
 * downloads, and local compressed files go through CompressedFileInputStreamFactory. The methods
 * are static and share no state. The two findUniqueFile variants try candidate names through
 * inFolder and existsInAny, and normalizeFileName needs RESERVED and CODES to stay aligned by
 * index.
 */
package genetics.lib.tools;

import genetics.lib.tools.compressed.CompressedFileInputStreamFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * File helpers. Apart from the ones declaring IOException, errors are logged and reported by the
 * return value.
 */
public class FileTools {

	/**
	 * Replacement codes for characters not allowed in file names
	 */
	private static final String RESERVED = "*?/\\><:|\"";
	/**
	 * Entry i replaces RESERVED.charAt(i), so both must keep the same order and length; for
	 * example ':' at index 6 becomes COL.
	 */
	private static final String[] CODES = {"STR", "QM", "FSL", "BSL", "BGR", "SML", "COL", "PIP", "QT"};

	/**
	 * Only these three lowercase prefixes count as remote; every other string, including other URL
	 * schemes, is handled as a local path.
	 */
	private static boolean isRemote(String path) {
		return path.startsWith("http://") || path.startsWith("https://") || path.startsWith("ftp://");
	}

	/**
	 * Return base + suffix, or base + n + suffix with the smallest n from 1 on, whichever file does
	 * not exist yet
	 */
	public static String findUniqueFile(String base, String suffix) throws IOException {
		String file = base + suffix;
		// The number is appended to base with no separator: if report.html and report1.html exist,
		// base report and suffix .html give report2.html.
		for (int i = 1; new File(file).exists(); i++) {
			file = base + i + suffix;
		}
		return file;
	}

	/**
	 * Return a path in the first folder for name + suffix, or name + n + suffix with the smallest n
	 * from 1 on, so that the file exists in none of the folders
	 */
	public static String findUniqueFile(List<String> folders, String name, String suffix) throws IOException {
		String file = name + suffix;
		// A candidate must be free in every listed folder, null entries skipped, but the result is
		// always placed in folders.get(0), which must be present and non-null.
		for (int i = 1; existsInAny(folders, file); i++) {
			file = name + i + suffix;
		}
		return inFolder(folders.get(0), file);
	}

	private static boolean existsInAny(List<String> folders, String file) {
		for (String folder : folders) {
			if (folder != null && new File(inFolder(folder, file)).exists()) {
				return true;
			}
		}
		return false;
	}

	private static String inFolder(String folder, String file) {
		// An empty folder yields the bare name, and a folder that already ends in '/' or the
		// platform separator gets no second one, so out/ and out both give out/a.txt on Unix-like
		// systems.
		if (folder.isEmpty() || folder.endsWith("/") || folder.endsWith(File.separator)) {
			return folder + file;
		}
		return folder + File.separatorChar + file;
	}

	/**
	 * Create the file, and its parent folders, if it does not exist yet
	 */
	public static File createFile(String path) throws IOException {
		File file = new File(path);
		// The absolute form is used so that a bare relative name still has a parent, the working
		// directory; the results of mkdirs and createNewFile are ignored, so an existing file is
		// returned unchanged.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		file.createNewFile();
		return file;
	}

	/**
	 * Copy src to dst, replacing dst, and create dst's parent folders
	 */
	public static boolean copyFile(String src, String dst) {
		try {
			// Parent folders are made first because Files.copy does not create missing folders.
			new File(dst).getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			Utils.logException(e);
			return false;
		}
	}

	/**
	 * Move from to to, replacing to, also across file systems
	 */
	public static boolean renameFile(String from, String to) {
		try {
			// As in copyFile, a failure is logged and reported as false rather than thrown.
			Files.move(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			Utils.logException(e);
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		// A null path gives false without touching the file system.
		return path != null && deleteFile(new File(path));
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean exists(File file) {
		return file != null && file.exists();
	}

	/**
	 * Return true if the file exists and can be executed; an existing file is made executable first
	 */
	public static boolean isExecutable(File file) {
		if (!file.isFile()) {
			return false;
		}
		// The permission is set only when it is missing; the result of setExecutable is ignored
		// and canExecute is asked again, so the return value shows what the file system allowed.
		if (!file.canExecute()) {
			file.setExecutable(true);
		}
		return file.canExecute();
	}

	/**
	 * Append the content of src to dest
	 */
	public static void appendFile(File dest, File src) {
		try {
			// The output stream opens in append mode, so dest keeps its content, and
			// FileOutputStream creates dest if it is missing.
			Cache.copy(new FileInputStream(src), new FileOutputStream(dest, true), null, 0);
		} catch (IOException e) {
			Utils.logException(e);
		}
	}

	/**
	 * Read a file, or else the class path resource of that name, as UTF-8 text. Returns "" when
	 * neither can be read.
	 */
	public static String readFileAsString(String path) {
		try {
			File file = new File(path);
			// A file on disk wins over a class path resource of the same name;
			// Class.getResourceAsStream resolves a name without a leading '/' relative to this
			// class's package.
			if (file.exists()) {
				return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			}
			InputStream in = FileTools.class.getResourceAsStream(path);
			if (in != null) {
				try {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				} finally {
					in.close();
				}
			}
			// Reached when neither source exists; after the warning the method returns the empty
			// string, the same result as a read error.
			Utils.warning("File not found " + path);
		} catch (IOException e) {
			Utils.logException(e);
		}
		return "";
	}

	/**
	 * Replace each character not allowed in file names by a letter code, e.g. "my*name" gives
	 * "mySTRname"
	 */
	public static String normalizeFileName(String name) {
		StringBuilder normalized = new StringBuilder();
		for (char c : name.toCharArray()) {
			// A character's position in RESERVED selects its code, so "a/b:c" becomes "aFSLbCOLc".
			int index = RESERVED.indexOf(c);
			if (index < 0) {
				normalized.append(c);
			} else {
				normalized.append(CODES[index]);
			}
		}
		return normalized.toString();
	}

	/**
	 * Open a local file or an http/ftp URL; .gz, .zip and tar.gz content is decompressed
	 */
	public static InputStream getFileInputStream(String path) throws IOException {
		if (isRemote(path)) {
			InputStream in = new BufferedInputStream(Cache.getConnection(path).getInputStream());
			// For remote paths only a .gz suffix triggers decompression; .zip or tar.gz URLs are
			// returned as raw bytes.
			return path.endsWith(".gz") ? new GZIPInputStream(in) : in;
		}
		File file = new File(path);
		// The factory returns null when it cannot open an archive, and that null becomes an
		// IOException, so callers never receive a null stream.
		if (CompressedFileInputStreamFactory.isCompressedFile(file)) {
			InputStream in = CompressedFileInputStreamFactory.getStream(file);
			if (in == null) {
				throw new IOException("Could not open " + path);
			}
			return in;
		}
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * Size in bytes of a local file or of an http/ftp URL
	 */
	public static long getFileSize(String path) throws IOException {
		if (!isRemote(path)) {
			// File.length gives 0 for a missing local file instead of failing.
			return new File(path).length();
		}
		URLConnection con = Cache.getConnection(path);
		// A HEAD request asks an HTTP server only for headers, so the body is not transferred.
		if (con instanceof HttpURLConnection) {
			((HttpURLConnection) con).setRequestMethod("HEAD");
		}
		try {
			// getContentLengthLong gives -1 when no length is reported. The finally block then
			// releases the connection: HTTP connections are disconnected, and other connections
			// have their input stream opened and closed.
			return con.getContentLengthLong();
		} finally {
			if (con instanceof HttpURLConnection) {
				((HttpURLConnection) con).disconnect();
			} else {
				con.getInputStream().close();
			}
		}
	}

	/**
	 * A local path as File, or an http/ftp URL downloaded to a temporary file (see Cache.getFile)
	 */
	public static File getLocalOrRemoteFile(String path) throws IOException {
		if (isRemote(path)) {
			return Cache.getFile(path, null, null);
		}
		return new File(path);
	}

	/**
	 * Unpack a .gz, .zip (first entry) or tar.gz (first entry) archive into dest. Without dest a
	 * temporary file named after the archive, without its archive suffix, is created.
	 */
	public static File decompress(File archive, File dest) throws IOException {
		InputStream in = CompressedFileInputStreamFactory.getStream(archive);
		if (in == null) {
			throw new IOException("Could not decompress " + archive);
		}
		if (dest == null) {
			// The archive suffix is stripped first, with .tar.gz tried before .gz, and the last
			// remaining dot splits the prefix from the suffix. For example, reads.fastq.gz gives a
			// temporary file named reads_, a random part, then .fastq, while data.tar.gz has no
			// dot left and gets the default .tmp suffix.
			String name = archive.getName().replaceFirst("(\\.tar\\.gz|\\.gz|\\.zip)$", "");
			int dot = name.lastIndexOf('.');
			// Requiring dot > 0 keeps a name that only starts with a dot, such as .hidden, whole
			// as the prefix.
			if (dot > 0) {
				dest = Files.createTempFile(name.substring(0, dot) + "_", name.substring(dot)).toFile();
			} else {
				dest = Files.createTempFile(name + "_", null).toFile();
			}
		}
		// A dest passed in by the caller is overwritten, not appended to.
		Cache.copy(in, new FileOutputStream(dest), null, 0);
		return dest;
	}
}
