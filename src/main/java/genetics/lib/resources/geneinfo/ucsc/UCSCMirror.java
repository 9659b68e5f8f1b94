/*
 * Holds the display name and host of a UCSC mirror; getUrl builds the root address by putting the
 * plain http scheme before the host.
 */
package genetics.lib.resources.geneinfo.ucsc;

public class UCSCMirror {

	private final String name;
	private final String host;

	public UCSCMirror(String name, String host) {
		this.name = name;
		this.host = host;
	}

	public String getName() {
		return name;
	}

	/**
	 * The bare host name, e.g. hgdownload.soe.ucsc.edu.
	 */
	public String getShortUrl() {
		return host;
	}

	/**
	 * The mirror root without a trailing slash; callers append paths starting with "/".
	 */
	public String getUrl() {
		return "http://" + host;
	}

}
