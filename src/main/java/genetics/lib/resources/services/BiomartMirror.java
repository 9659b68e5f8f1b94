/*
 * Describes one BioMart mirror (host, service path, version, archive flag) and tracks when it last
 * failed, which Biomart uses to skip it for a minute.
 */
package genetics.lib.resources.services;

public class BiomartMirror {
	/**
	 * 1000 * 60 = 60,000 ms, one minute.
	 */
	private static final long CONNECTION_ERROR_TIMEOUT = 1000 * 60;
	
	private final String name;
	private final String url;
	private final String service;
	/**
	 * -1 means no recorded error; the current time minus -1 always exceeds the timeout.
	 */
	private long lastConnectionError = -1;
	private final int version;
	private final boolean archive;
	
	public BiomartMirror(String name, String url, String service, boolean isArchive, int version) {
		this.name = name;
		this.url = url;
		this.service = service;
		this.version = version;
		archive = isArchive;
	}
	
	public boolean isAvailable() {
		// Strictly greater: an error at 1,000,000 ms keeps the mirror unavailable at 1,060,000 and
		// frees it at 1,060,001.
		return System.currentTimeMillis() - lastConnectionError > CONNECTION_ERROR_TIMEOUT; 
	}
	
	public void setSuccessfullConnection() {
		lastConnectionError = -1;
	}
	
	public void setConnectionError() {
		lastConnectionError = System.currentTimeMillis();
	}
	
	public String getUrl() {
		return "http://" + url + service;
	}
	
	public String getName() {
		return name;
	}

	public String getBaseUrl() {
		return url;
	}
	
	public int getVersion() {
		return version;
	}

	public boolean isArchive() {
		return archive;
	}
}
