package genetics.lib.resources.ensembl.rest;

public class RestMirror {

	private final String url;

	public RestMirror(String url) {
		this.url = url;
	}

	/**
	 * Adds the scheme and a trailing slash, so callers append a path directly.
	 */
	public String getUrl() {
		return "http://" + url + "/";
	}

	public String getName() {
		return url;
	}

}
