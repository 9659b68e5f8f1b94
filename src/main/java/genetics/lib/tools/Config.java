/*
 * Global settings read across the library: the network timeouts and proxy fields that Cache uses
 * when opening connections, demo and debug flags, display constants, and helpers that size
 * monospaced text by zoom level and compare version numbers.
 */
package genetics.lib.tools;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.GregorianCalendar;

public final class Config {

	public static final String PHENOSYSTEMS_BASE_URL = "update.vendor.example";
	
	private static final String PHENOSYSTEMS_URL = "http://USERNAME:PASSWORD@" + PHENOSYSTEMS_BASE_URL + "/gensearchngsupdate/";
	
	public static boolean DEBUG = true;
	public static boolean log = true;
	
	public static final int MAX_QUALITY = 30;


	public static final double GOOD_LEVEL = 0.981;


	
	//milliseconds until a connection is canceled
	public static final int CONNECTION_TIMEOUT = 5 * 1000;

	//milliseconds until a reading process is canceled
	public static final int READ_TIMEOUT = 30 * 1000;


	//mode with more debug output
	public static final boolean DEVELOPER = false;

	public static final boolean DEMO = false;

	public static final boolean PUBLIC_DEMO = true;

	public static final int PUBLIC_DEMO_MAX_PATIENTS = 3;

	public static final String DEMO_TOOLTIP = "This functionality is not enabled in the demo";

	public static final GregorianCalendar MAXIMUM_DATE = new GregorianCalendar(2015, 11, 1);

	


	public static final String VERSION = "5.71";
	
	
	public static final double CLOUD_PRICE_MULTIPLIER = 1.0;
	
	
	/**
	 * Read by Cache.getProxy; a proxy is used only while proxyHost is non-empty, and a type other
	 * than 0 or 1 means no explicit proxy.
	 */
	public static boolean useProxy = true;
	
	public static String proxyHost = "";
	
	public static int proxyPort = 80;
	
	public static int proxyType = 0; //0 = HTTP, 1 = SOCKS
	
	
	public static int minSpliceLength = 45;
	public static final boolean CACHE_VAR_INFO = true;

	public static double getCharWidth(Graphics g, int fontSize){
		// Sets the monospaced font on the given Graphics as a side effect and measures the width
		// of "A"; g must be a Graphics2D or the cast fails.
		g.setFont(new Font("Monospaced", Font.PLAIN, fontSize));
		return g.getFont().getStringBounds("A", ((Graphics2D)g).getFontRenderContext()).getWidth();
	}
	


	public static int calculateFontSize(Graphics g, int middleLength, int minLength, int middleZoom, int zoomLevel){
		// Shown length grows linearly from minLength at zoom 0 to middleLength at middleZoom; for
		// example, 16 at zoom 0 and 16 + 45 × 134/45 = 150 at zoom 45.
		double x = ((double)(middleLength-minLength)/middleZoom);
		int l = (int) (zoomLevel * x + minLength);
		int defaultSize = 200;
		double ratio = 30.0 / getCharWidth(g, 30);
		// The size is 200 divided by that length, scaled by 30 over the width of a 30-point
		// character; at zoom 0 with a width of 18, this gives 200/16 × 1.667 ≈ 20.
		return (int)(((double)defaultSize / l) * ratio);
	}
	
	public static int getFontSize(Graphics g, int zoomLevel){
		int minLength = 16;
		int middleLength = 150;
		int middleZoom = 45;
		// Zoom levels past 45 return 0.
		if(zoomLevel <= middleZoom)
			return calculateFontSize(g, middleLength, minLength, middleZoom,  zoomLevel);
		else return 0;
	}

	/**
	 * @return the version prefixed with major version 1, e.g. 1.5.71
	 */
	public static String getVersionString() {
		return 1 + "." + (VERSION);
	}


	
	public static boolean isSameVersion(double version){
		// Compares the parsed VERSION within 0.0001 to tolerate floating-point rounding of the
		// parsed text.
		double localVersion = Double.parseDouble(VERSION);
		return Math.abs(version - localVersion) < 0.0001;
	}

	public static String getPhenosystemsURL() {
		return PHENOSYSTEMS_URL;
	}

}
