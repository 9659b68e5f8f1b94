/*
 * Downloads remote HTTP or FTP files and keeps them in a local folder, where getLocalFile reuses
 * copies younger than 40 days and refreshes older ones. getCacheName maps a URL to a file name in
 * that folder. getFile and getConnection do the transfer using the proxy and timeouts from Config,
 * and copy moves the bytes. The static hashCache is a presence table filled by setCacheFolder and
 * updated after each download; until setCacheFolder runs it stays null, and every lookup goes
 * straight to the disk.
 */
package genetics.lib.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;


public class Cache {

	/**
	 * Folder where the downloaded files are stored
	 */
	private static String cacheLocation = Cache.getDefaultCacheFolder();
	/**
	 * Maximum age in seconds (40 days) before a cached file is downloaded again
	 */
	private static final long CACHE_MAX_AGE = (40L * 24L * 60L * 60L);

	public static volatile boolean useCache = true; //false = never use cached files, always download

	private static boolean[] hashCache = null; //true if a file with that hash may be in the cache

	public static String getDefaultCacheFolder() {
		return Utils.getBaseFolder() + "cache";
	}

	public static String getCacheFolder() {
		return cacheLocation;
	}

	public static void setCacheFolder(String folder) {
		if (folder == null || folder.isEmpty()) {
			cacheLocation = getDefaultCacheFolder();
		} else {
			File temp = new File(folder);
			if (!temp.exists())
				temp.mkdirs();
			if (temp.isDirectory() && temp.canWrite() && temp.canRead()) {
				Cache.cacheLocation = folder;
			} else {
				cacheLocation = getDefaultCacheFolder();
				Utils.warning("Invalid cache location specified, fall back to default");
			}
		}
		// Rebuilds the presence table from the folder's current contents, so files added outside
		// this class later are seen only if their slot is already set.
		hashCache = new boolean[(int) Math.pow(2, 16)];
		File cacheFolder = new File(Cache.cacheLocation);
		File[] list = cacheFolder.listFiles();
		if (list != null) { // even empty folder has a value
			for (File file : list) {
				hashCache[Cache.getCachedFileHash(file)] = true;
			}
		}
	}

	private static short getCachedFileHash(File file) {
		// Keeps the low 15 bits of the path's hash, giving an index from 0 to 32767 into the
		// table.
		short hash = (short) (file.getAbsolutePath().hashCode() & ((1 << 15) - 1));

		if (hash < 0)
			hash *= -1;
		return hash;


	}

	/**
	 * @return the total amount of bytes in the cache (for downloaded biomart files)
	 */
	public static int getCacheSize() {
		File cache = new File(cacheLocation);
		if (FileTools.exists(cache)) {
			int size = 0;
			File[] list = cache.listFiles();
			for (File file : list) {
				size += file.length();
			}
			return size;
		}
		return 0;
	}

	/**
	 * Deletes all files in the cache folder and the folder itself
	 */
	public static void deleteCache() {
		File cache = new File(cacheLocation);
		if (FileTools.exists(cache)) {
			File[] list = cache.listFiles();
			for (File file : list) {
				file.delete();
			}
			cache.delete();
		}
	}

	/**
	 * @param remoteFile remote file location, as the URL
	 * @return the local file name in the cache folder for the remote file
	 */
	public static String getCacheName(String remoteFile, String cachePrefix) {
		String name = cachePrefix;
		// Hashing each half of the URL separately makes two long URLs that share a prefix less
		// likely to map to the same name; the file becomes cacheLocation/<prefix><hash1>-<hash2>.
		int hash1 = remoteFile.substring(0, remoteFile.length() / 2).hashCode();
		int hash2 = remoteFile.substring(remoteFile.length() / 2).hashCode();
		name += hash1 + "-" + hash2;
		return cacheLocation + File.separatorChar + name;
	}


	/**
	 * @param file remote file to be deleted from cache folder
	 */
	public static void deleteCache(String file, String cachePrefix) {
		String name = Cache.getCacheName(file, cachePrefix);
		FileTools.deleteFile(new File(name));
	}

	/**
	 * Returns a link to a locally stored copy of the remote File
	 * downloads the remote file if needed
	 * checks current and old versions of caches
	 */
	public static File getLocalFile(String file, boolean cache, boolean onlyCache, String cachePrefix) throws IOException {
		return Cache.getLocalFile(file, cache, onlyCache, false, cachePrefix);
	}


	/**
	 * Returns a link to a locally stored copy of the remote File
	 * downloads the remote file if needed
	 * checks current and old versions of caches
	 */
	public static File getLocalFile(String file, boolean cache, boolean onlyCache, boolean isArchive, String cachePrefix) throws IOException {
		return Cache.getLocalFile(file, file, cache, onlyCache, isArchive, cachePrefix);
	}

	/**
	 * Returns a link to a locally stored copy of the remote File
	 * downloads the remote file if needed
	 * checks current and old versions of caches
	 *
	 * @param file      source from which to download the file
	 * @param fileId    locally used to cache the file
	 */
	public static File getLocalFile(String file, String fileId, boolean cache, boolean onlyCache, boolean isArchive, String cachePrefix) throws IOException {
		if (file == null)
			throw new IOException("File to download was null");

		// Only HTTP and FTP sources are downloaded; other paths are treated as local files.
		if (file.startsWith("http://") || file.startsWith("ftp://")) {
			// Without caching, the file is fetched into a fresh temp file on every call.
			if (!cache)
				return Cache.getFile(file, null, null);

			String fileName = getCacheName(fileId, cachePrefix);
			File cachedFile = new File(fileName);

			//check if its already downloaded and in the cache
			boolean fileExists = useCache && (hashCache == null || hashCache[Cache.getCachedFileHash(cachedFile)])
					&& cachedFile.exists();
			// Age is compared in whole seconds; archive files never expire.
			if (fileExists && (isArchive || (System.currentTimeMillis() / 1000 - cachedFile.lastModified() / 1000) < CACHE_MAX_AGE)) {
				return cachedFile;
			} else if (onlyCache) {
				// In cache-only mode a miss returns null instead of downloading.
				return null;
			} else {
				File download = null;
				if (fileExists) { // for already existing cache files, ensure it was fully downloaded once:
					// so first download to temp
					File temp = getFile(file, File.createTempFile("cache", "ngs"), null);
					// A null result means the download was empty, so the old copy is kept.
					if (temp != null) {// if that was OK, override actual file
						cachedFile.delete();
						FileTools.renameFile(temp.getAbsolutePath(), cachedFile.getAbsolutePath());
					}
					download = cachedFile;
				} else { //create cache folder if needed
					File cacheDirectory = new File(cacheLocation);
					if (!cacheDirectory.exists()) {
						cacheDirectory.mkdir();
						Utils.warning("create cache folder");
					}
					download = getFile(file, cachedFile, null);
				}
				if (download != null && hashCache != null) {
					// Marks the new file in the presence table so later lookups don't skip it.
					hashCache[Cache.getCachedFileHash(download)] = true;
				}
				return download;
			}
		} else if (file.endsWith("zip") || file.endsWith("gz")) {
			// Local archives are unpacked through FileTools.decompress.
			return FileTools.decompress(new File(file), null);
		} else {
			return new File(file);
		}
	}

	/**
	 * Copy a stream from an already opened input stream to an output stream and
	 * close the streams afterwards
	 *
	 * @param in  <br>
	 *            Input stream
	 * @param out <br>
	 *            Output stream
	 * @throws java.io.IOException on error
	 */
	public static void copy(final InputStream in, final OutputStream out, final DownloadProgressListener listener, final int length) throws IOException {
		int read = 0;
		byte[] buffer = new byte[1024];
		int total = 0;
		// Reads in 1 KB chunks; progress is bytes so far over the given length, as a percent.
		while ((read = in.read(buffer, 0, 1024)) != -1) {
			out.write(buffer, 0, read);
			if (listener != null) {
				total += read;
				double val = (double) total / length;
				listener.updateDownloadProgress((int) (val * 100));
			}
		}
		// Closing the buffered output flushes its last bytes to the file.
		out.close();
		in.close();
	}

	public static Proxy getDefaultProxy() {
		try {
			System.setProperty("java.net.useSystemProxies", "true");
			// Lets the JVM's proxy selector report the system proxy for a sample HTTP address; a
			// DIRECT entry has a null address and is skipped.
			List<Proxy> proxies = ProxySelector.getDefault().select(new URI("http://www.google.com/"));
			for (Iterator<Proxy> iter = proxies.iterator(); iter.hasNext(); ) {
				Proxy proxy = iter.next();
				if (proxy.address() != null) {
					return proxy;
				}
			}
		} catch (Exception e) {
			Utils.logException(e);
		}
		return null;
	}

	/**
	 * @param remote resource in web
	 * @param dest   file to where write the data (if null the function will create a new one in TEMP folder)
	 * @return the file where the downloaded file is.
	 * @throws java.io.IOException
	 */
	public static File getFile(final String remote, final File dest, final DownloadProgressListener listener) throws IOException {
		// Unzipping is always on for this overload.
		return Cache.getFile(remote, dest, true, listener);
	}

	public static void pingUrl(String remote) throws IOException{
		// Opening and closing the input stream is enough to surface connection or HTTP errors as
		// an IOException.
		URLConnection con = getConnection(remote);
		con.connect();
		InputStream in = con.getInputStream();
		in.close();
	}

	public static Proxy getProxy(String remote){
		Proxy proxy = null; // null: the JVM's own proxy settings (http.proxyHost, ftp.proxyHost)
		// A configured proxy is used only when proxies are enabled and a host is set; proxy types
		// other than 0 or 1 also leave it null.
		if (Config.useProxy && (remote == null || remote.startsWith("http") || remote.startsWith("ftp")) && !Config.proxyHost.isEmpty()) {
			SocketAddress addr = new InetSocketAddress(Config.proxyHost, Config.proxyPort);
			if (Config.proxyType == 0)
				proxy = new Proxy(Proxy.Type.HTTP, addr);
			else if (Config.proxyType == 1)
				proxy = new Proxy(Proxy.Type.SOCKS, addr);
		}
		return proxy;
	}

	static URLConnection getConnection(String remote) throws IOException {
		URL url = new URL(remote);
		Proxy proxy = getProxy(remote);
		URLConnection con = proxy == null ? url.openConnection() : url.openConnection(proxy);
		// Timeouts come from Config: 5 seconds to connect and 30 seconds per read.
		con.setConnectTimeout(Config.CONNECTION_TIMEOUT);
		con.setReadTimeout(Config.READ_TIMEOUT);
		con.setUseCaches(false);

		// An '@' before the first '.' is taken as embedded credentials.
		if (remote.contains("@") && remote.indexOf("@") < remote.indexOf(".")) { // user credentials are included
			String login = remote.substring(0, remote.indexOf("@"));
			while (login.contains("/") && (login.indexOf("/") + 1) < login.length()) {
				int index = login.indexOf("/") + 1;
				if (index < login.length())
					login = login.substring(index);
			}
			// The credentials become a Basic authorization header only if they contain ':' and are
			// at least three characters long.
			if (login.contains(":") && login.length() >= 3) {
				String encoding = java.util.Base64.getEncoder().encodeToString(login.getBytes());
				con.setRequestProperty("Authorization", "Basic " + encoding);
			}
		}

		if (remote.startsWith("http"))
			con.setRequestProperty("User-Agent", "JavaAPI");

		return con;
	}

	/**
	 * @param remote resource in web
	 * @param dest   file to where write the data (if null the function will create a new one in TEMP folder)
	 * @param unzip  decompress zip or gz archives after the download
	 * @return the file where the downloaded file is.
	 * @throws IOException
	 */
	public static File getFile(final String remote, File dest, final boolean unzip, final DownloadProgressListener listener) throws IOException {
		URL url = null;
		String error = "";
		try {
			// Zipped downloads always go to a temp file first, and are then decompressed into
			// dest.
			final boolean zipped = unzip && (remote.endsWith("zip") || remote.endsWith("gz"));

			url = new URL(remote);

			File local = dest;
			if (dest == null || zipped) {
				String query = url.getPath();
				// The temp file is named after the last path segment; for example, "a.vcf.gz"
				// gives the prefix "a.vcf" and the suffix ".gz".
				query = query.substring(query.lastIndexOf("/") + 1);

				String prefix = "viewer";
				String suffix = "temp";

				if (query.indexOf(".") != -1) {
					prefix = query.substring(0, query.lastIndexOf("."));
					suffix = query.substring(query.lastIndexOf("."));
				}

				// Ensures the temp file keeps an archive suffix even when the last path segment
				// has no such extension.
				if (zipped && !suffix.endsWith("zip") && !suffix.endsWith("gz")) {
					if (remote.endsWith("zip"))
						suffix = suffix + ".zip";
					else if (remote.endsWith("gz"))
						suffix = suffix + ".gz";
				}

				local = File.createTempFile(prefix, suffix);
				if (dest == null && !zipped)
					dest = local;
			}

			final URLConnection con = getConnection(remote);
			con.connect();

			final InputStream in = con.getInputStream();
			final OutputStream out = new FileOutputStream(local);
			// Content length is -1 when the server does not send it, which makes the reported
			// progress negative.
			Cache.copy(new BufferedInputStream(in), new BufferedOutputStream(out), listener, con.getContentLength());

			if (zipped)
				return FileTools.decompress(local, dest);
			else if (dest != null && dest.length() == 0L) {
				dest.delete();
				dest = null;
			}
			return dest;
		} catch (UnknownHostException e) {
			error = "Host not found " + url.getHost();
			Utils.warning(error);
		} catch (MalformedURLException e) {
			Utils.logException(e);
		} catch (SocketTimeoutException e) {
			error = "Socket timeout " + url.getHost() + url.getPath();
			Utils.warning(error);
			// Failures on the update URL from Config are only warned about; other timeouts are
			// also logged.
			if (!remote.startsWith(Config.getPhenosystemsURL())) { // if its not critical, write somehow to log
				e.printStackTrace();
				Utils.logException(new Exception(e.getMessage() + " " + url.getHost() + url.getPath()));
			}
		} catch (final SocketException e) {
			error = "Socket exception " + e.getMessage();
			Utils.info("Socket exception " + e.getMessage());
		} catch (final IOException e) {
			// IO errors on the update URL or on "rest." hosts are only warned about; all others
			// are logged.
			if (!remote.startsWith(Config.getPhenosystemsURL()) && !remote.contains("rest.")) { // if its not critical, write somehow to log
				Utils.logException(e);
			} else {
				if (url != null)
					Utils.warning("IO exception on" + url.getHost());
				else
					Utils.warning("IO exception on vendor URL");
			}
		}
		// Every failure path removes the partial destination file and ends in one IOException that
		// carries the collected message.
		if (dest != null)
			dest.delete();
		throw new IOException("Error while getting file " + error);
	}

}
