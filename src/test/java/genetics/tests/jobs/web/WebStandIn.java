/*
 * Keeps a local web services server running for the web tests and sends the programs' downloads to
 * it, saving and restoring the global settings this changes. The constructor starts the Python
 * server unless something already listens on PORT. It also clears JVM-wide offline state, records
 * the current proxy properties and points the download cache at the given folder. The caller then
 * picks frameworkProxy or jvmProxy, and must call restore afterwards. The server process lives in
 * a static field shared by all instances, and only a shutdown hook stops it.
 */
package genetics.tests.jobs.web;

import genetics.lib.resources.ontology.GeneOntologyFactory;
import genetics.lib.resources.pathways.PathwaySourceFactory;
import genetics.lib.resources.phenotypes.PhenotypeProviderFactory;
import genetics.lib.resources.services.BiomartMirror;
import genetics.lib.resources.services.BiomartMirrorManager;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Config;
import genetics.tests.jobs.framework.Framework;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The web services stand-in (stubs/webservices/server.py) for the web job tests: uses the one
 * already listening on 127.0.0.1 at the port of the system property genetics.standin.port (default
 * 8089), or starts it there for the rest of the test run. The tests reach it the way the programs
 * do: the framework through its Internet config (Config proxy), the viewer and the command-line
 * tools through the JVM's http/ftp proxy properties.
 */
public final class WebStandIn {
	static final int PORT = Integer.getInteger("genetics.standin.port", 8089);
	/**
	 * Host and port alternate, with hosts at even indexes; jvmProxy and restore both rely on this
	 * order.
	 */
	private static final String[] PROPERTIES = { "http.proxyHost", "http.proxyPort", "ftp.proxyHost", "ftp.proxyPort" };
	private static Process server;

	/**
	 * Field initialisers run before the constructor body, so these capture Config and the cache
	 * folder before this object changes them.
	 */
	private final String cacheFolder = Cache.getCacheFolder();
	private final boolean useProxy = Config.useProxy;
	private final String proxyHost = Config.proxyHost;
	private final int proxyPort = Config.proxyPort;
	/**
	 * The earlier values of PROPERTIES, null where a property was unset.
	 */
	private final String[] properties = new String[PROPERTIES.length];

	/**
	 * Makes sure the stand-in runs and sets the download cache to the given folder.
	 */
	public WebStandIn(File cache) throws Exception {
		start();
		forgetOfflineState();
		for (int i = 0; i < PROPERTIES.length; i++)
			properties[i] = System.getProperty(PROPERTIES[i]);
		Cache.setCacheFolder(cache.getAbsolutePath());
	}

	/** The framework's Internet configuration: proxy 127.0.0.1 at the stand-in's port. */
	public WebStandIn frameworkProxy() {
		Config.useProxy = true;
		Config.proxyHost = "127.0.0.1";
		Config.proxyPort = PORT;
		return this;
	}

	/** The JVM's standard proxy properties, as given to the viewer and the command-line tools. */
	WebStandIn jvmProxy() {
		Config.useProxy = false;
		for (int i = 0; i < PROPERTIES.length; i++)
			System.setProperty(PROPERTIES[i], i % 2 == 0 ? "127.0.0.1" : "" + PORT);
		return this;
	}

	/** Puts the proxy settings and the cache folder back as they were. */
	public void restore() {
		Config.useProxy = useProxy;
		Config.proxyHost = proxyHost;
		Config.proxyPort = proxyPort;
		for (int i = 0; i < PROPERTIES.length; i++) {
			// An unset property is cleared instead of set, since System.setProperty throws on a
			// null value.
			if (properties[i] == null)
				System.clearProperty(PROPERTIES[i]);
			else
				System.setProperty(PROPERTIES[i], properties[i]);
		}
		Cache.setCacheFolder(cacheFolder);
	}

	/**
	 * Drops what the programs keep JVM-wide from earlier tries without the stand-in (other tests in
	 * this JVM): BioMart mirrors marked down, and the GO, KEGG and phenotype sources, which stay
	 * empty for their species once a load failed.
	 */
	private static void forgetOfflineState() throws Exception {
		// Mirrors are gathered with the experimental setting both on and off, plus
		// getMirrors(null, 0). The setting is left off, as the tests expect.
		BiomartMirrorManager.setUseExperimentalMirror(true);
		List<BiomartMirror> mirrors = new ArrayList<>(BiomartMirrorManager.getAll());
		BiomartMirrorManager.setUseExperimentalMirror(false);
		mirrors.addAll(BiomartMirrorManager.getAll());
		mirrors.addAll(BiomartMirrorManager.getMirrors(null, 0));
		for (BiomartMirror mirror : mirrors)
			mirror.setSuccessfullConnection();
		String[][] sources = { { "ontology", GeneOntologyFactory.class.getName() }, { "pathway", PathwaySourceFactory.class.getName() },
				{ "provider", PhenotypeProviderFactory.class.getName() } };
		for (String[] source : sources)
			Framework.field(Class.forName(source[1]), source[0]).set(null, null);
	}

	/**
	 * Synchronized so that two instances built at once cannot both start a server process.
	 */
	private static synchronized void start() throws IOException, InterruptedException {
		if (listening())
			return;
		// The process is started at most once per JVM; a later call whose server is not listening
		// yet only waits again.
		if (server == null) {
			File log = File.createTempFile("webservices", ".log");
			log.deleteOnExit();
			server = new ProcessBuilder("python3", "stubs/webservices/server.py", "--port", "" + PORT, "--quiet")
					.redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		}
		// Polls up to 150 times, 100 ms apart, which is about 15 seconds before giving up.
		for (int i = 0; i < 150 && !listening(); i++)
			Thread.sleep(100);
		if (!listening())
			throw new IOException("web services stand-in not listening on port " + PORT);
	}

	private static boolean listening() {
		try (Socket socket = new Socket()) {
			// A 500 ms connect timeout; any IOException, including a refused connection, counts as
			// not listening.
			socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
