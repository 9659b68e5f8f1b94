/*
 * Opens compressed input files by file-name suffix and answers questions about them. A tar.gz name
 * is read as gzip holding a tar archive whose first entry supplies the data and size. Other .gz
 * names are plain gzip, and .zip names yield their first entry. Failures are printed or logged and
 * become false, the compressed length or null instead of being thrown.
 */
package genetics.lib.tools.compressed;

import genetics.lib.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

public class CompressedFileInputStreamFactory {
	
	/**
	 * Any name ending in .gz qualifies, so the tar.gz test adds no extra cases.
	 */
	public static boolean isCompressedFile(final File file) {
		final String fileName = file.getName();
		return fileName.endsWith("tar.gz") || fileName.endsWith(".gz") || fileName.endsWith(".zip");
	}

	/**
	 * Check if compressed file has multiple files inside
	 */
	public static boolean hasMultipleFiles(final File file) {
		// Only tar.gz archives have their entries counted; zip and plain gzip files report false.
		if (file.getName().endsWith("tar.gz")) {

			try {
				// Walks every tar header; any read failure is logged, and the method falls through
				// to false.
				final TarInputStream tis = new TarInputStream(
						new GZIPInputStream(new FileInputStream(file)));
				int files = 0;
				while (tis.getNextEntry() != null) {
					files++;
				}
				tis.close();
				return files > 1;
			} catch (final Exception e) {
				Utils.logException(e);
			}
			
		}

		// non compressed or single file
		return false;
	}

	/**
	 * Size of the file, unpacked for tar.gz files
	 */
	public static long fileSize(final File file) {
		final String fileName = file.getName();
		if (fileName.endsWith("tar.gz")) {
			return tarGzSize(file);
		} else {
			return file.length();
		}
	}

	/**
	 * Return the unpacked filesize
	 */
	private static long tarGzSize(final File file) {
		// Reports only the first entry's declared size; an empty archive or an I/O failure yields
		// the compressed file length instead.
		try {

			final TarInputStream tis = new TarInputStream(
					new GZIPInputStream(new FileInputStream(file)));
			final TarEntry entry = tis.getNextEntry();
			long length = file.length();
			if (entry != null) {
				length = entry.getSize();
			}
			tis.close();
			return length;
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		// could not retrieve
		return file.length();
	}

	/**
	 * Looks at the filename and decides how to open
	 */
	public static InputStream getStream(final File file) {
		final String fileName = file.getName();
		// tar.gz must be tested before .gz, since every tar.gz name also ends in .gz and would
		// otherwise be opened as plain gzip.
		if (fileName.endsWith("tar.gz")) {
			return createTarGZInputStream(file);
		} else if (fileName.endsWith(".gz")) {
			return createGZInputStream(file);

		} else if (fileName.endsWith(".zip")) {
			return createZipInputStream(file);

		} else {
			// no compressed file
			return null;
		}
	}

	private static InputStream createZipInputStream(final File file) {
		try {
			final ZipFile zip = new ZipFile(file);
			final Enumeration<? extends ZipEntry> entries = zip.entries();
			
			// Only the first entry in archive order is returned; an empty archive makes
			// nextElement throw, which is caught and gives null.
			final ZipEntry entry = entries.nextElement();
			return zip.getInputStream(entry);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static InputStream createTarGZInputStream(final File file) {
		try {

			final TarInputStream tis = new TarInputStream(
					new GZIPInputStream(new FileInputStream(file)));
			// Advancing to the first entry makes reads on tis return that entry's contents rather
			// than tar headers.
			tis.getNextEntry();
			return tis;
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static InputStream createGZInputStream(final File file) {
		try {
			return new GZIPInputStream(new FileInputStream(file));
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}


}
