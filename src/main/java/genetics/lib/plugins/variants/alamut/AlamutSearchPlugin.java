/*
 * Sends variant positions as HTTP GET requests to a local service on localhost port 10000, and
 * tracks whether that service answers. checkAvailability submits a version request to a
 * single-thread executor and stores its Future in a static field shared by every instance. isReady
 * and isAvailable wait on that Future and treat a non-empty reply as online. openVariant builds a
 * show request from the chromosome name, assembly tag, position and variant name, and sends it
 * synchronously on the caller's thread.
 */
package genetics.lib.plugins.variants.alamut;

import genetics.lib.data.genes.Transcript;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.gui.Icons;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.HGVSDNA;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.swing.ImageIcon;

public class AlamutSearchPlugin extends AbstractVariantsPlugin
{
	private static final String HOST = "localhost";
	private static final int PORT = 10000;
	private static final String BASE_URL = "http://" + HOST + ":" + PORT + "/";

	private ImageIcon icon = Icons.getSmallAlamut();

	private static final String VERSION_REQUEST = "version";
	private static final String QUERY_REQUEST = "show?request=";

	private Chromosome chromosome;

	private static volatile Future<String> version;
	private static volatile boolean available = false;

	private static ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			return new Thread(r, "Alamut connector");
		}
	});

	public AlamutSearchPlugin(Chromosome chromosome)
	{
		this.chromosome = chromosome;
	}

	private static String executeAlamutRequest(String request) throws IOException
	{
		Utils.info("Alamut query: " + BASE_URL + request);

		URL url = new URL(BASE_URL + request);

		URLConnection conn = url.openConnection();
		// The connect timeout is 70 milliseconds, so a service that does not accept the connection
		// quickly counts as offline. No read timeout is set here.
		conn.setConnectTimeout(70);
		conn.connect();

		InputStreamReader content = new InputStreamReader(conn.getInputStream());

		StringBuilder response = new StringBuilder();

		char[] buffer = new char[1028];
		int length;
		// Reads until end of stream, up to 1028 chars at a time, and returns the whole body as one
		// string.
		while((length = content.read(buffer)) != -1)
			response.append(buffer, 0, length);

		return response.toString();
	}

	private static String getVersion()
	{
		try
		{
			return executeAlamutRequest(VERSION_REQUEST);
		}
		catch(IOException e)
		{
			// A failed request yields an empty string, which isOnline reads as offline.
			return "";
		}
	}

	@Override
	public void checkAvailability()
	{
		checkOnline();
	}

	private static synchronized void checkOnline()
	{
		Callable<String> worker = new Callable<String>()
		{
			@Override
			public String call() throws Exception
			{
				return getVersion();
			}
		};

		// Each call replaces the shared Future, so later isOnline calls wait on the newest
		// request.
		version = executor.submit(worker);
	}

	private boolean isOnline()
	{
		// Before any checkAvailability call there is no Future, so the service counts as offline.
		if(version == null)
			return false;

		try
		{
			// get() blocks until the queued version request finishes, so this can stall the
			// calling thread, including inside isReady.
			return version.get().length() > 0;
		}
		catch(InterruptedException e)
		{
			Utils.logException(e);
		}
		catch(ExecutionException e)
		{
			Utils.logException(e);
		}

		return false;
	}

	@Override
	public boolean isAvailable()
	{
		available = available || isOnline(); // once true it never goes back to false

		return available;
	}

	@Override
	public boolean isReady()
	{
		return isOnline();
	}

	@Override
	public boolean opensVariant(VariantGensearch variant)
	{
		// Any variant is accepted as long as the chromosome is valid.
		return chromosome.isValid();
	}

	private void openStoredVariant(VariantStored variant)
	{
		String request = QUERY_REQUEST;
		request += chromosome.getName();
		request += ":";
		String name = variant.getGenomicHGVS();
		// Drops everything up to the first dot; for example "g.123A>G" becomes "123A>G". A name
		// whose only dot is its last character stays whole.
		if(name.contains(".") && name.indexOf(".") + 1 < name.length())
			name = name.substring(name.indexOf(".") + 1);
		request += name;

		try
		{
			executeAlamutRequest(request);
		}
		catch(IOException e)
		{
			Utils.info("Problem during contact with Alamut");
		}
	}

	@Override
	public void openVariant(VariantGensearch variant, Transcript transcript)
	{
		if(variant instanceof VariantStored)
		{
			openStoredVariant((VariantStored) variant);
			return;
		}

		// Example: a position of 99 becomes 100, or 101 for an insertion.
		int position = variant.getPosition() + 1;

		if(variant.isInsertion())
			position++;

		String request = QUERY_REQUEST;
		request += "Chr";
		request += chromosome.getName();

		// human chromosomes carry the genome assembly name
		if(chromosome.getSpecies().equals(Species.getSpecies("Human")))
			if(chromosome.getVersion() == Human.Version.HG19.id)
				request += "(GRCh37)";
			else if(chromosome.getVersion() == Human.Version.HG38.id)
				request += "(GRCh38)";

		request += ":";
		request += position;
		if(variant.isDeletion())
		{
			// The deleted base count is reference length minus reality length. For example, 4 and
			// 1 give 3, so position 100 yields "100_102", while a one-base deletion keeps the
			// single position.
			int delLength = variant.getReference().length() - variant.getReality().length();

			if(delLength > 1)
				request += "_" + (position + (delLength - 1));
		}
		request += HGVSDNA.getSimpleVariantName(variant);

		try
		{
			executeAlamutRequest(request);
		}
		catch(IOException e)
		{
			Utils.info("Problem during contact with Alamut");
		}
	}

	@Override
	public String getGuiName()
	{
		return "Alamut";
	}

	@Override
	public ImageIcon getGuiIcon()
	{
		return icon;
	}

}
