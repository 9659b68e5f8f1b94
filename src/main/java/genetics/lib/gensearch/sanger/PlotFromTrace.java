package genetics.lib.gensearch.sanger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 *  This class creates a BufferedImage objects of a trace (SCF or ABI).
 */
public class PlotFromTrace {
	
	private Trace trace;
	
	//The size in pixels of the area in pixel where the image will be drawn. 
	private int imageHeight;
	
	private double widthScale ;
	
	
	//The size in pixels of the image (width*height)
	private int imageWidth;
	
	private int traceLength;
	private BufferedImage outImg;
	private int[]referencePosition; 

	private boolean forwardSense;
	private double xMagnification = 1;
	private String filePath;
	//the position of mutaions inside the reference
	private int[] mutationPosition; 
//	the reference the trace file was aligned with
	private String reference;
	private boolean maxSize;
	private boolean colorReference;

	public PlotFromTrace() {
		
	}
	
	/**
	* Create a new Trace object to open the file specified by the
	* parameter filePath
	* 
	* @param filePath The full path of the trace file to read.
	* @param imageHeight The height of the image in pixels.
	* @param imageWidth The width of the complete trace image in pixels. 
	* For example if you want display the complete trace on the monitor
	* this value should be equal to the current monitor widht !
	* @param widthScale The scale factor between the image with and 
	* the original trace.
	* @param mutationPosition An array of integer if you specify a vlaue
	* here a missmatch between the reference sequence and the sequence
	* in the trace in the mutaitons in this array will be displayed
	* as red rectangle to show the missamatceh also in zoom mode.
	* @param forwardSense <code> true </code> if the sequence was read
	* from the primer in forwards direction.
	*/
	public PlotFromTrace(String filePath, int imageHeight,
	int imageWidth, double widthScale,
	int[] mutationPosition,  boolean forwardSense, boolean maxSize, double xMagnification, boolean colorReference) {
		this.imageHeight  = imageHeight;
		this.imageWidth = imageWidth;
		this.widthScale = widthScale;
		this.forwardSense = forwardSense;
		this.xMagnification = xMagnification;
		this.filePath = filePath;
		this.mutationPosition = mutationPosition;
		this.maxSize =  maxSize;
		this.colorReference = colorReference;
		// A new instance has no reference yet, so this always stores the empty string here;
		// setReference can replace it before createImage.
		if (reference == null)
			reference = "";
	
		System.out.println("PlotFromTrace81: reference length" + reference.length());
		File file = new File(filePath);
		// On a missing file the trace stays null and traceLength stays 0, so createImage, resize
		// and getTrace see nothing loaded.
		if (!file.exists() ) {
			System.out.println("[PlotFromTrace] File " 
			+ filePath + " not found !");
			return ;
		}
		
		// Trace handles its own read errors and leaves its chromatogram null, so an unreadable
		// file gives traceLength -1 rather than an exception here.
		try {
			trace = new Trace(file.getAbsolutePath());
			trace.setXMagnification(xMagnification);
			traceLength=trace.getTraceLength();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This methods create the class buffered image.
	 */
	public void createImage() {
		// The file check skips drawing when the constructor returned early and the trace is null.
		File file = new File(filePath);
		if (file.exists()) {
			try {
				// The reference and referencePosition must be set through their setters before
				// this call to be drawn.
				outImg = trace.getImage(imageHeight, widthScale, mutationPosition, forwardSense, reference, referencePosition, maxSize, colorReference);
			}
			catch (IllegalArgumentException e) {
				System.out.println("[PlotFromTrace] not valid file!" + e.toString());
			}
		}
	}
	
	/**
	 * This methods returns the length of the loaded trace.
	 * @return The trace length, or -1 if the trace could not be read.
	 */
	public int getTraceLength() {
		return traceLength;
	}
	
	/**
	 * This methods returns a BufferedImage that represent the scf or 
	 * ABI (abif) raw data file.
	 * @return
	 * A buffered image. 
	 */
	public BufferedImage getBufferedImage() {
		return outImg;
	}

	/**
	 * @return the referencePosition
	 */
	public int[] getReferencePosition() {
		return referencePosition;
	}

	/**
	 * @return the trace
	 */
	public Trace getTrace() {
		return trace;
	}
	


	/**
	 * This method will set the bimension used to initialyze the
	 * buffered image.
	 * @param width
	 * @param height
	 */
	public void setImageSize(int width, int height) {
		this.imageWidth= width;
		this.imageHeight = height;
	}

	public void setXMagnification (double xMagnification) {
		this.xMagnification = xMagnification;
	}
	
	

	/**
	 * Rescale the image to fit the buffered images with of imageWidth.
	 * The submethod used to do this is getSubimage that will take the
	 * part of the raw traces whose position is close to the first
	 * parameter x, and whose with is equal to imageWidth.
	 * 
	 * @param x The center position (int x direction and in pixels) of
	 * the buffered image (which widht is of course imageWidth).
	 */
	public void resize(int x) {
		
		int w, x1;
		
		if (outImg == null)
			return;
		
		// Left edge of a window of imageWidth pixels centred on x in image pixels. Example: x 500,
		// widthScale 2, imageWidth 800 gives x1 600 and a window from 600 to 1400.
		x1 = (int) (x*widthScale)-imageWidth/2;
		w = imageWidth;
		
		// The clamp comes before the width is fixed, so the window stays inside the image.
		if (x1 <0)
			x1=0;
		
		// The width is cut so the window ends one pixel before the image edge. Example: image
		// width 1200 and x1 600 give w 599.
		if (imageWidth+x1 >= trace.getImage().getWidth()) 
			w = trace.getImage().getWidth()-x1-1;  
		
		// Magnification and the local maximum must be set before refresh, because refresh redraws
		// with them. setLocalMaximum uses the widthScale stored by the last getImage.
		trace.setXMagnification(xMagnification);
		trace.setLocalMaximum(x1, x1+w, forwardSense);
		trace.refresh();
		if ( imageHeight < trace.getImage().getHeight() ) {
			System.out.println("PlotFromTrace482 x1: "+ x1 + "  w: " + w + "  imageHeight: " + imageHeight);
			
			try{
				// getSubimage shares its pixels with the trace image. On failure the stack trace
				// is printed and the previous image is kept.
				outImg = trace.getImage().getSubimage(x1, 0, w, imageHeight);
			}catch(Exception ee) {
				ee.printStackTrace();
			}
		}
		else
			outImg = trace.getImage().getSubimage(x1, 0, w, trace.getImage().getHeight());
	}

	/**
	 * Write to the disk as PNG the buffered image.
	 * @param path
	 */
	public void writePNG(String path) {
		File out = new File(path);
		String format = "PNG";
		
		try {
			if (outImg != null) {
				// With no image, nothing is written and nothing is printed.
				ImageIO.write(outImg, format, out);
			}
		} catch (IOException e) {
			System.out.println("[PlotFromTrace] Error writing file " + path);
		}
	}


	/**
	 * @param referencePosition the referencePosition to set
	 */
	public void setReferencePosition(int[] referencePosition) {
		this.referencePosition = referencePosition;
	}

	/**
	 * @param reference the reference to set
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}

}
