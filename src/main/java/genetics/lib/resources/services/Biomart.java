/*
 * Runs BioMart queries for a species and version and returns the result file. makeBioMartQuery
 * tries the mirrors in order: local Cache, then, for archive mirrors, an online query cache, then
 * a direct download, returning the first file that passes isDownloadedFileValid. A failing mirror
 * is marked through BiomartMirror so later calls skip it for a minute, and a success clears the
 * mark. isUp runs a fixed status query the same way and keeps a positive answer in a static flag.
 */
package genetics.lib.resources.services;

import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Elegans;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.genome.species.Mouse;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

public class Biomart {

	/**
	 * Host of the online biomart query cache
	 */
	public static final String ONLINE_CACHE_HOST = "www.querycache.example";

	/**
	 * Location of the online biomart query cache PHP script
	 */
	private static final String ONLINE_CACHE = "http://" + ONLINE_CACHE_HOST + "/viewer/cache/cache.php?";

	private static final boolean useOnlineCache = true;
	
	/**
	 * Once true, isUp() answers without querying again; only isUp(true) or a failed check resets
	 * it.
	 */
	private static boolean isUp = false;
	
	/**
	 * Turns off the download cache and takes Human's default version and an empty key whatever
	 * species is passed.
	 */
	public static File makeUncachedBioMartQuery(final Species species, String query) throws IOException {
		return makeBioMartQuery(species, query, false, new Human().getDefaultVersion(), "");
	}
	
	public static File makeBioMartQuery(final Species species, String query, boolean cache, String sourceName) throws IOException {
		// A null species gets version 0; the shorter overloads always pass false for both online
		// cache and archives.
		return makeBioMartQuery(species, query, cache, species == null ? 0 : species.getDefaultVersion(), sourceName);
	}
	
	public static File makeBioMartQuery(final Species species, String query, boolean cache, int version, String sourceName) throws IOException {
		return makeBioMartQuery(species, query, cache, false, version, false, sourceName);
	}
	
	/**
	 * Makes sure that the downloaded file is valid. This is not always the case for biomart query results..
	 * @param file the downloaded file
	 * @return true if the file exists and is probably valid
	 */
	private static boolean isDownloadedFileValid(final File file) {
		// A null file counts as valid, so makeBioMartQuery can return null and callers such as
		// isUp must check for it.
		if (file == null)
			return true;

		if (!file.exists() || file.length() == 0) {
			return false;
		}
		
		BufferedReader in = null;
		String line = null;

		try {
			in = new BufferedReader(new FileReader(file));
			line = in.readLine();
			
			// Only the first line is checked: a BioMart error message or an HTML page served in
			// place of data makes the file invalid.
			if (line != null && (line.startsWith("Query ERROR") || line.toLowerCase().startsWith("<html>") || line.startsWith("<!DOCTYPE")  || line.startsWith("<br"))) {
				Utils.info(line);
				Utils.logException(new Exception(line));
				return false;
			}
		} catch (Exception e) {
			Utils.logException(e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Utils.logException(e);
				}
			}
		}

		return true;
	}	
	
	/**
	 * Drops the local cache entry for the query on every mirror, and for archive mirrors also
	 * requests the online cache's delete URL.
	 */
	public static void deleteCache(Species species, String query, boolean useOnlineCache, int version, boolean useArchives, String key) {
		List<BiomartMirror> mirrors = BiomartMirrorManager.getMirrors(species, version);
		
		for (BiomartMirror mirror : mirrors) {
			String url = mirror.getUrl() + query;
			Cache.deleteCache(url, key);
			
			if (mirror.isArchive()) {
				System.out.println(getCacheDeleteUrl(url));
				try {
					Cache.getLocalFile(getCacheDeleteUrl(url), false, false, "");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static String getCacheUrl(String url) {
		// The target URL's bytes, in the platform default charset, are Base64-encoded into the url
		// parameter.
		return ONLINE_CACHE + "url=" + DatatypeConverter.printBase64Binary(url.getBytes()) + "&encoding=gz";
	}
	
	private static String getCacheDeleteUrl(String url) {
		return ONLINE_CACHE + "delete=" + DatatypeConverter.printBase64Binary(url.getBytes());
	}
	
	/**
	 * Returns the first valid file over all mirrors; when every mirror fails or is skipped it
	 * throws MirrorDownException, or IOException if none is configured.
	 */
	public static File makeBioMartQuery(final Species species, String query, boolean useDownloadCache, boolean useOnlineCache, int version, boolean useArchives, String key) throws IOException {
		List<BiomartMirror> mirrors = BiomartMirrorManager.getMirrors(species, version);
		
		for (BiomartMirror mirror : mirrors) {
			String url = mirror.getUrl() + query;		
			
			// Get from local cache
			if (useDownloadCache) {
				try {
					File f = Cache.getLocalFile(url, true, true, mirror.isArchive(), key);
					
					// A cached copy that fails validation is deleted, so this mirror is fetched
					// afresh below.
					if (f != null && isDownloadedFileValid(f)) {
						return f;
					}
					
					if (f != null) {
						Utils.warning("Cached query " + url + " was not valid");
						Cache.deleteCache(url, key);
					}
				} catch (IOException e) {
					Utils.logException(e);
				}
			}
			
			// Skip mirrors that had a connection error recently
			if (!mirror.isAvailable())
				continue;
			
			File f = null;

			try {
				boolean downloadCache = false;
				// Check if the URL is in the online cache if enabled
				
				try {
					// The online cache is used only when asked for and only for archive mirrors; a
					// failed or invalid lookup sets downloadCache and falls back to a direct
					// download.
					if (useOnlineCache && mirror.isArchive()) {
						String onlineCacheUrl = getCacheUrl(url);
						f = Cache.getLocalFile(onlineCacheUrl, url, useDownloadCache, useArchives, mirror.isArchive(), key);
						
						if ( f == null || (!isDownloadedFileValid(f))) {
							downloadCache = true;
							f = null;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					downloadCache = true;
					f = null;
				}

				// Clears the local entry and, unless archives are in use, asks the online cache to
				// drop its copy so the bad result is not served again; errors here are only
				// printed.
				if (downloadCache) {
					try {
						Cache.deleteCache(url, key);
						
						if (!useArchives) {					
							// Delete cache
							String onlineCacheDelete = getCacheDeleteUrl(url);
							System.out.println(onlineCacheDelete);
							Cache.getLocalFile(onlineCacheDelete, false, false, "");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Could not find cache or cache did not return a valid file, download directly
				if (f == null) {
					f = Cache.getLocalFile(url, useDownloadCache, useArchives, mirror.isArchive(), key);

					// An invalid download is deleted and the mirror marked failed before the next
					// mirror is tried.
					if (!isDownloadedFileValid(f)) {
						Utils.warning("Query " + url + " was not valid");
						Cache.deleteCache(url, key);
						
						if (f != null)
							mirror.setConnectionError();
						
						continue;
					}
				}
			} catch (IOException ex) {
				// An IOException from the direct download marks this mirror failed and removes its
				// cache entry before moving on.
				Utils.warning("Could not get " + url);
				Utils.warning("Error : " + ex.getMessage());
				Utils.logException(ex);

				mirror.setConnectionError();
				Cache.deleteCache(url, key);
				continue;
			}

			mirror.setSuccessfullConnection();
			return f;
		}

		if (mirrors.size() == 0)
			throw new IOException("No biomart mirror configured for " + species.getName() + " " + species.getVersionName(version)); 
		
		throw new MirrorDownException("No biomart mirror responded");
	}
	
	public static boolean isUp() {
		return isUp(false);
	}
	
	/**
	 * Fixed human Ensembl gene-id query on chromosome 21 between 5,000,000 and 10,000,000, with a
	 * TSV header row so isUp can recognise a real answer.
	 */
	private static String getStatusQuery() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE Query><Query  virtualSchemaName = \"default\" formatter = \"TSV\" header = \"1\" uniqueRows = \"0\" count = \"\" datasetConfigVersion = \"0.6\" ><Dataset name = \"hsapiens_gene_ensembl\" interface = \"default\" ><Filter name = \"chromosome_name\" value = \"21\"/><Filter name = \"end\" value = \"10000000\"/><Filter name = \"start\" value = \"5000000\"/><Attribute name = \"ensembl_gene_id\" /></Dataset></Query>";
		
		try {
			return URLEncoder.encode(xml, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Utils.logException(e);
			return "";
		}
	}

	/**
	 * A remembered success returns true unless force is set; otherwise the status query runs with
	 * the download cache off.
	 */
	public static boolean isUp(boolean force) {
		if (isUp && !force)
			return true;
		
		String query = getStatusQuery();
		
		File result;
		try {
			result = makeBioMartQuery(null, query, false, "");
		} catch (Exception e) {
			isUp = false;
			Utils.warning("Biomart is not up: " + e.getMessage());
			return false;
		}
		
		if (result == null) {
			isUp = false;
			Utils.warning("Biomart is not up");
			return false;
		}
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(result));
			String line = "";
			while ((line = in.readLine()) != null) {
				// Success needs the header line of the requested attribute; error text or an HTML
				// page does not pass.
				if (line.startsWith("Ensembl Gene ID")) {
					isUp = true;
					Utils.warning("Biomart is up");
					in.close();
					return true;
				}
			}
			in.close();
		} catch (Exception e) {
			Utils.logException(e);
		}
		
		
		isUp = false;
		Utils.warning("Biomart is not up");
		return false;
	}

	/**
	 * Maps a species to the Ensembl dataset prefix used in names like hsapiens_gene_ensembl; any
	 * other species, including null, gives an empty string.
	 */
	public static String getSpeciesName(final Species species) {
		if (species instanceof Human)
			return "hsapiens";
		else if (species instanceof Elegans)
			return "celegans";
		else if (species instanceof Mouse)
			return "mmusculus";

		return "";
	}
}
