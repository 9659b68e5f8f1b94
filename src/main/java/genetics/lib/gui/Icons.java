/*
 * Finds icon images by path and wraps them as Swing ImageIcons for the GUI. Each named getter
 * joins one of the pack folder constants with a file name and passes it to getIcon. getIcon
 * resolves the path through getFileUrl, which tries the classpath and then the file system. If the
 * image cannot be loaded, getIcon substitutes a drawn placeholder. Nothing is cached: every call
 * loads and builds a new icon.
 */
package genetics.lib.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This class contains methods to extract icons from the different icon packs.
 */

public class Icons {

	/**
	 * Each constant names one pack folder. The leading slash makes getResource look from the
	 * classpath root, not from this class's package.
	 */
	private static final String WEB_ICONS = "/icons/web/";
	private static final String CUSTOM_ICONS = "/icons/custom/";
	private static final String MODIFIED_ICONS = "/icons/modified/";
	private static final String PHENOSYSTEMS_ICONS = "/icons/phenosystems/";
	private static final String LED_ICONS = "/icons/ledicon/";
	private static final String FARM_ICONS = "/icons/farmfresh/";
	private static final String OXYGEN_ICONS = "/icons/oxygen/";
	private static final String FUGUE_ICONS = "/icons/fugue/";
	private static final String TANGO_ICONS = "/icons/tango/";

	/**
	 * Used only to reach getClass() for resource lookup; it is built when the class loads.
	 */
	private static Icons me = new Icons();

	/**
	 * Looks the name up as a classpath resource and falls back to a file path.
	 * 
	 * @param name
	 *            {@link String} relative path to URL
	 * @return {@link URL}
	 */
	public static URL getFileUrl(String name) {
		// A name such as "/icons/web/ncbi.png" is first looked up as a resource on the classpath.
		URL url = me.getClass().getResource(name);
		if (url == null) {
			try {
				// The fallback treats the same string as a file path, so "/icons/web/ncbi.png"
				// becomes an absolute file URL. A file URL is built whether or not the file
				// exists, so a missing icon is left for getIcon to detect.
				url = new File(name).toURI().toURL();
			} catch (MalformedURLException e) {
				// If this is thrown, url stays null and the method returns null.
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Returns null only when no URL could be built. An icon whose file is absent still comes back
	 * as an ImageIcon, not null: a plain 16x16 placeholder, a light square with an edge, so buttons
	 * that show only an icon keep a size and can be seen and clicked.
	 */
	public static ImageIcon getIcon(String name) {
		URL imgURL = getFileUrl(name);
		if (imgURL != null) {
			ImageIcon icon = new ImageIcon(imgURL);
			// ImageIcon reports a width of -1 when the URL cannot be read as an image, so this
			// test catches missing or broken files.
			if (icon.getIconWidth() <= 0) {
				BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
				Graphics graphics = image.getGraphics();
				graphics.setColor(Color.LIGHT_GRAY);
				graphics.fillRect(0, 0, 16, 16);
				graphics.setColor(Color.GRAY);
				// drawRect paints width+1 by height+1 pixels, so 15 by 15 gives a one-pixel
				// outline along all four edges of the 16x16 image.
				graphics.drawRect(0, 0, 15, 15);
				// Releases the Graphics made for the buffer; the image keeps what was drawn.
				graphics.dispose();
				icon = new ImageIcon(image);
			}
			return icon;
		}
		return null;
	}

	/**
	 * The icon must not be null, since its image is read directly. Null can come from getIcon when
	 * no URL is built. GrayFilter gives the greyed, lightened look Swing uses for disabled
	 * components.
	 */
	public static ImageIcon createGrayScaleVersion(ImageIcon icon) {
		Image grayImage = GrayFilter.createDisabledImage(icon.getImage());
		return new ImageIcon(grayImage);
	}

	/**
	 * Each getter below creates a new ImageIcon on every call. Callers that show the same icon
	 * many times can keep the result themselves.
	 */
	public static ImageIcon getReportIcon() {
		return getIcon(OXYGEN_ICONS + "story-editor.png");
	}

	public static ImageIcon getRois() {
		return getIcon(CUSTOM_ICONS + "roi.png");
	}

	public static ImageIcon getNotesIcon() {
		return getIcon(OXYGEN_ICONS + "text-plain.png");
	}

	public static ImageIcon getFrameworkReferences() {
		return getIcon(LED_ICONS + "doc_table.png");
	}

	public static ImageIcon getOpenFile() {
		return getIcon(OXYGEN_ICONS + "document-open.png");
	}

	public static ImageIcon getNewProjectIcon() {
		return getIcon(TANGO_ICONS + "document-new.png");
	}

	public static ImageIcon getLogIcon() {
		return getIcon(LED_ICONS + "page_white_wrench.png");
	}

	public static ImageIcon getEdit() {
		return getIcon(LED_ICONS + "page_white_edit.png");
	}

	public static ImageIcon getEnsembl() {
		return getIcon(WEB_ICONS + "ensembl16.png");
	}

	public static ImageIcon getFrameworkIcon() {
		return getIcon(PHENOSYSTEMS_ICONS + "framework.png");
	}

	public static ImageIcon getFrameworkSmall() {
		return getIcon(PHENOSYSTEMS_ICONS + "framework16.png");
	}

	public static ImageIcon getLargeLogo() {
		return getIcon(PHENOSYSTEMS_ICONS + "largeLogo.png");
	}

	public static ImageIcon getViewerIcon16() {
		return getIcon(CUSTOM_ICONS + "app_16.png");
	}

	public static ImageIcon getViewerIcon32() {
		return getIcon(CUSTOM_ICONS + "app_32.png");
	}

	public static ImageIcon getViewerIconBig() {
		return getIcon(CUSTOM_ICONS + "app_big.png");
	}

	public static ImageIcon getCloseIcon() {
		return getIcon(OXYGEN_ICONS + "close.png");
	}

	public static ImageIcon getCopyIcon() {
		return getIcon(TANGO_ICONS + "copy.png");
	}

	public static ImageIcon getConfigureIcon() {
		return getIcon(OXYGEN_ICONS + "configure.png");
	}

	public static ImageIcon getPatientIcon() {
		return getIcon(OXYGEN_ICONS + "patient.png");
	}

	public static ImageIcon getMergeIcon() {
		return getIcon(LED_ICONS + "merge.png");
	}

	public static ImageIcon getMaleIcon() {
		return getIcon(FARM_ICONS + "male.png");
	}

	public static ImageIcon getFemaleIcon() {
		return getIcon(MODIFIED_ICONS + "female.png");
	}

	public static ImageIcon getImportIcon() {
		return getIcon(OXYGEN_ICONS + "import.png");
	}

	public static ImageIcon getAlignmentIcon() {
		return getIcon(CUSTOM_ICONS + "NewAlignedData.png");
	}

	public static ImageIcon getAlignmentIconWithVariants() {
		return getIcon(CUSTOM_ICONS + "NewAlignedDataWithVariants.png");
	}

	public static ImageIcon getDNAReadIcon() {
		return getIcon(CUSTOM_ICONS + "NewRawData.png");
	}

	public static ImageIcon getRNAReadIcon() {
		return getIcon(CUSTOM_ICONS + "NewRawRNAData.png");
	}

	/**
	 * Loads the same file as getCompressIcon, so the two give identical images.
	 */
	public static ImageIcon getRawDataAlignmentIcon() {
		return getIcon(OXYGEN_ICONS + "package.png");
	}

	public static ImageIcon getCompressIcon() {
		return getIcon(OXYGEN_ICONS + "package.png");
	}

	public static ImageIcon getDeleteIcon() {
		return getIcon(LED_ICONS + "edit-delete.png");
	}

	public static ImageIcon getSaveIcon() {
		return getIcon(OXYGEN_ICONS + "document-save.png");
	}

	public static ImageIcon getVariantsIcon() {
		return getIcon(OXYGEN_ICONS + "list.png");
	}

	public static ImageIcon getUpdateIcon() {
		return getIcon(TANGO_ICONS + "view-refresh.png");
	}

	public static ImageIcon getHelpIcon() {
		return getIcon(OXYGEN_ICONS + "help.png");
	}

	public static ImageIcon getRenameIcon() {
		return getIcon(OXYGEN_ICONS + "rename.png");
	}

	public static ImageIcon getJumpIcon() {
		return getIcon(OXYGEN_ICONS + "go-jump.png");
	}

	public static ImageIcon getVisibilityIcon() {
		return getIcon(OXYGEN_ICONS + "visibility.png");
	}

	public static ImageIcon getGraphIcon() {
		return getIcon(OXYGEN_ICONS + "graphs.png");
	}

	public static ImageIcon getFilterIcon() {
		return getIcon(OXYGEN_ICONS + "filter.png");
	}

	public static ImageIcon getFilterInvertedIcon() {
		return getIcon(MODIFIED_ICONS + "filter_invert.png");
	}

	public static ImageIcon getLeftIcon() {
		return getIcon(OXYGEN_ICONS + "left.png");
	}

	public static ImageIcon getDoubleUpIcon() {
		return getIcon(OXYGEN_ICONS + "arrow-up-double.png");
	}

	public static ImageIcon getDoubleDownIcon() {
		return getIcon(OXYGEN_ICONS + "arrow-down-double.png");
	}

	public static ImageIcon getDetailIcon() {
		return getIcon(OXYGEN_ICONS + "detail.png");
	}

	public static ImageIcon getSearchIcon() {
		return getIcon(LED_ICONS + "search.png");
	}

	public static ImageIcon getCompareIcon() {
		return getIcon(FUGUE_ICONS + "diff.png");
	}

	public static ImageIcon getTrioIcon() {
		return getIcon(MODIFIED_ICONS + "Trio.png");
	}

	public static ImageIcon getExportIcon() {
		return getIcon(OXYGEN_ICONS + "export.png");
	}

	public static ImageIcon getCompareGraphIcon() {
		return getIcon(CUSTOM_ICONS + "graph_compare.png");
	}

	/**
	 * Loads the same file as getCompareGraphIcon.
	 */
	public static ImageIcon getCoverageCompareIcon() {
		return getIcon(CUSTOM_ICONS + "graph_compare.png");
	}

	public static ImageIcon getCoverageIcon() {
		return getIcon(CUSTOM_ICONS + "coverage.png");
	}

	public static ImageIcon getSmallAlamut() {
		return getIcon(WEB_ICONS + "alamut16.png");
	}

	public static ImageIcon getSmallNCBI() {
		return getIcon(WEB_ICONS + "ncbi.png");
	}

	public static ImageIcon getSmallOMIM() {
		return getIcon(WEB_ICONS + "omim.png");
	}

	public static ImageIcon getEntrez() {
		return getIcon(WEB_ICONS + "Entrez16.png");
	}

	public static ImageIcon getAdd() {
		return getIcon(CUSTOM_ICONS + "plus.png");
	}

	/**
	 * Get a quick yes icon
	 */
	public static ImageIcon getYes() {
		return getIcon(OXYGEN_ICONS + "mail-mark-notjunk.png");
	}

	public static ImageIcon getNo() {
		return getIcon(LED_ICONS + "cross.png");
	}

	public static ImageIcon getWeb() {
		return getIcon(TANGO_ICONS + "web.png");
	}

	public static ImageIcon getGeneOntology() {
		return getIcon(WEB_ICONS + "geneontology.png");
	}

	public static ImageIcon getCosmic() {
		return getIcon(WEB_ICONS + "cosmic.png");
	}

	public static ImageIcon getHTML() {
		return getIcon(OXYGEN_ICONS + "page_save.png");
	}

	public static ImageIcon getCSV() {
		return getIcon(LED_ICONS + "csv.png");
	}

	public static ImageIcon getStartIcon() {
		return getIcon(OXYGEN_ICONS + "start.png");
	}

	public static ImageIcon getPauseIcon() {
		return getIcon(OXYGEN_ICONS + "pause.png");
	}

	public static ImageIcon getStopIcon() {
		return getIcon(OXYGEN_ICONS + "stop.png");
	}

	public static ImageIcon getRemoveIcon() {
		return getIcon(LED_ICONS + "remove.png");
	}

	public static ImageIcon getCafeVariome() {
		return getIcon(WEB_ICONS + "cafevariome_icon.png");
	}

	/**
	 * Declared as Icon although getIcon returns an ImageIcon. Callers must cast the result to
	 * reach ImageIcon methods such as getImage.
	 */
	public static Icon getSanger() {
		return getIcon(CUSTOM_ICONS + "sanger.png");
	}

	public static ImageIcon getUCSC() {
		return getIcon(WEB_ICONS + "ucsc.png");
	}

	public static ImageIcon getEBI() {
		return getIcon(WEB_ICONS + "ebi.png");
	}

	public static ImageIcon getDNAMethReadIcon() {
		return getIcon(CUSTOM_ICONS + "NewRawDataMeth.png");
	}

	public static ImageIcon getKeggIcon() {
		return getIcon(WEB_ICONS + "kegg.png");
	}

	public static ImageIcon getOrhpanet() {
		return getIcon(WEB_ICONS + "orphanet.png");
	}

	public static ImageIcon getSelectAll() {
		return getIcon(LED_ICONS + "selection.png");
	}

	/**
	 * Like getSanger, returns the Icon type, so createGrayScaleVersion needs a cast to use it.
	 */
	public static Icon getWarningIcon() {
		return getIcon(OXYGEN_ICONS + "dialog-warning.png");
	}
}
