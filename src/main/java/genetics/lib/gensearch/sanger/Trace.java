package genetics.lib.gensearch.sanger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;

/**
 * Loads an ABI chromatogram and draws its four signal curves, base calls, reference and mutation
 * markers into an indexed image.
 */
public class Trace
{

  /**
   * Null when the file could not be read; draw then paints an error message.
   */
  private ABIChromatogram chromData;


  private int[] A;
  private int[] G;
  private int[] C;
  private int[] T;

  private int maximum = 0;
  private double widthScale;
  private int imageHeight;
  private boolean forwardSense;
  private double xMagnification = 1;

  private BufferedImage out;

  private String fileTypeStr = "";

  
  /**
   * When true, mutation markers are not drawn even if positions are given.
   */
  private boolean doNotDisplayMarker = false;
  
  /**
   * Minimum image width in pixels when maxSize is set.
   */
  private final int SIZE = 20000;
  private Color acolor = Color.green.darker();

  private Color ccolor = Color.blue;
  private Color gcolor = Color.black;

  private Color tcolor = Color.red;

private boolean colorReference= false;

//the position of mutaions inside the reference
private int[] mutationPosition;
//	the reference the trace file was aligned with
private String reference;
//	the positions of the reference residues
private int[] referencePosition;

private boolean maxSize;


public Trace(String fileName)
  {
    try
    {
		InputStream regIN = new FileInputStream(new File(fileName));
		BufferedInputStream fileIN = new BufferedInputStream(regIN);

		byte[] magicNumArray = new byte[4];
		// The four type bytes are read ahead and then replayed through a SequenceInputStream, so
		// the parser still reads the file from its first byte.
		fileIN.read(magicNumArray);
		ByteArrayInputStream magicIN = new ByteArrayInputStream(
		  magicNumArray);
		DataInputStream magicDIN = new DataInputStream(magicIN);
		// readInt reads the four bytes big-endian.
		int magicNum = magicDIN.readInt();


		//detect type
		magicIN.reset();

		SequenceInputStream seqIN = new SequenceInputStream(magicIN,
		  fileIN);
		// only ABI files ("ABIF") are accepted
		if (magicNum != ABIChromatogram.MagicNum)
		{
		  // Caught below: the file type becomes "Unknown" and chromData stays null.
		  throw new IOException("Unknown file type, magic number: " +
			magicNum + "  abi is: " + ABIChromatogram.MagicNum);
		}
		chromData = new ABIChromatogram(seqIN);
		fileTypeStr = "ABI";

		A = chromData.getATrace();
		C = chromData.getCTrace();
		G = chromData.getGTrace();
		T = chromData.getTTrace();
		
	}
	catch (MalformedURLException ex)
	{
		System.out.println("Malformed URL");
	}
	catch (IOException ex)
	{
		ex.printStackTrace();
		fileTypeStr = "Unknown";
		System.out.println("Filename: " + fileName);
		String err = "IO ERROR: " + ex.getClass().getName() + 
		  " : " + ex.getMessage();
		System.out.println("[Trace:Trace159] " + err);
	}catch (Exception e) {
		e.printStackTrace();
		fileTypeStr = "Corrupted";
		String err = "IO ERROR: " + e.getClass().getName() + 
		  " : " + e.getMessage();
		System.out.println("[Trace:Trace164] " + err);
	}
  }


	
/**
 * This method redraws the image with the current settings.
 *
 */
public void refresh()
{
  // Drawing reuses the settings stored by the last getImage.
  draw();
}

/**
 * This method return the graphic image of the trace file.
 * @return
 * A bufferedImage that represent the trace file. 
 */
public BufferedImage getImage(int imageHeight, double widthScale, int[] mutationPosition, 
		boolean forwardSense, String reference , int[] referencePosition, boolean maxSize, boolean colorReference)
{
	// These settings are kept for later refresh calls.
	this.colorReference = colorReference;
	this.widthScale = widthScale;
	this.imageHeight = imageHeight;
	this.forwardSense = forwardSense;
	
	this.mutationPosition = mutationPosition;
	this.reference = reference;
	this.referencePosition = referencePosition;
	this.maxSize = maxSize;
	
	draw();
	
	return out;
}


private void draw()
{
	// Example: trace length 10000 with widthScale 0.5 gives 5000 pixels.
	int scaledsize = chromData != null ? TraceUtil.getScaledPosition(
	  chromData.getTraceLength(), widthScale) : 0;
	
	//Use the scaled trace width, or at least SIZE when maxSize is set
	if(!maxSize && chromData != null)
	{
		out = new BufferedImage(scaledsize, this.imageHeight , 
			BufferedImage.TYPE_BYTE_INDEXED);
	}
	  else
	{
	  // With maxSize the width is at least SIZE, so short traces still fill a wide image.
	  if (scaledsize < SIZE)
		 out = new BufferedImage(SIZE, this.imageHeight , 
				 BufferedImage.TYPE_BYTE_INDEXED);
	  else
		 out = new BufferedImage(scaledsize, this.imageHeight , 
				 BufferedImage.TYPE_BYTE_INDEXED);
	}

	int[] tmpMutationPosition;
	if (mutationPosition != null) {
		tmpMutationPosition = new int[mutationPosition.length];
		System.arraycopy(mutationPosition, 0, tmpMutationPosition, 0,tmpMutationPosition.length);
	}else
		tmpMutationPosition = new int[1]; 

	if(chromData != null)
    {
	  Graphics2D g = out.createGraphics();
	  g.setBackground(Color.white);
	  // clearRect is clipped to the image, so clearing to SIZE or scaledsize + 1000 whitens every
	  // pixel.
	  g.clearRect(0, 0, SIZE, this.imageHeight );
	  if (SIZE > scaledsize)
		 g.clearRect(0, 0, SIZE, this.imageHeight );
	  else
		 g.clearRect(0, 0, scaledsize + 1000, this.imageHeight);

	  g.setBackground(Color.white);
   
//  Draw the marker only if there is an actual mutation to be displayed      
	  if (mutationPosition!= null && !doNotDisplayMarker) {
		  TraceUtil.drawMutationsMarkers(g , mutationPosition, forwardSense,
				  this.imageHeight, chromData.getTraceLength(), widthScale);
	  }

	  TraceUtil.drawReferenceSequence(g,reference, referencePosition,null, null, null, null, widthScale,
				   this.imageHeight, forwardSense, chromData.getTraceLength(), false, colorReference);
		  
	  TraceUtil.drawBaseCalls(g, chromData.getBase(), chromData.getBasePosition(), 
			  forwardSense, this.imageHeight, chromData.getTraceLength(), widthScale);
      drawGraph(g, this.imageHeight, widthScale, forwardSense);


	}
	else
	{
	//		the trace could not be read: draw an error message instead
	  
	  Graphics2D g = out.createGraphics();
	  g.setBackground(Color.white);

	  g.clearRect(0, 0, SIZE, this.imageHeight );

	  g.setColor(tcolor);
	  Font f = new Font("Serif", Font.BOLD, 18);
	  g.setFont(f);
	  FontRenderContext context = g.getFontRenderContext();
	  String tempStr = " Error in ABI or SCF file, cannot display " +
		"image! ";
	  f.getStringBounds(tempStr, context);


	  // Fifty copies 500 pixels apart keep the message visible at any scroll position.
	  for(int i = 0; i < 50; i++)
	  {
		g.drawString(tempStr, 10 + (i * 500),
		  20);
	  }
	}
}


/**
 * This method displays the graph for the chromatogram.
 */
private void drawGraph(Graphics2D g, int imageHeight, double widthScale, boolean forwardSense) {
	double heightScale = calculateScale(imageHeight);
	this.imageHeight = imageHeight;
	this.forwardSense = forwardSense;
	int imageWidth = this.chromData.getTraceLength();
	this.widthScale = widthScale;

	if (forwardSense) {
		for (int q = 1; q <= 5; q ++) {
			// x stops at imageWidth - 2 so that x + 1 stays inside the signal arrays.
			for (int x = 0; x <= imageWidth - 2; x ++) {
				if (q == 1) {
					g.setColor(acolor);
					g.drawLine(getScaledPosition(x, widthScale), transmute(A[x], imageHeight, heightScale * xMagnification),
					getScaledPosition(x + 1, widthScale), 
					transmute(A[x + 1],	imageHeight, heightScale * xMagnification));
				}
				if (q == 2) {
					g.setColor(ccolor);
					g.drawLine(getScaledPosition(x, widthScale), transmute(C[x], imageHeight, heightScale * xMagnification),
					getScaledPosition(x + 1, widthScale), 
					transmute(C[x + 1], imageHeight, heightScale * xMagnification));
				}
				if (q == 3) {
					g.setColor(tcolor);
					g.drawLine(getScaledPosition(x, widthScale), transmute(T[x], imageHeight, heightScale * xMagnification),
					getScaledPosition(x + 1, widthScale), 
					transmute(T[x + 1], imageHeight, heightScale * xMagnification));
				}
				if (q == 4) {
					g.setColor(gcolor);
					g.drawLine(getScaledPosition(x, widthScale), transmute(G[x], imageHeight, heightScale * xMagnification),
					getScaledPosition(x + 1, widthScale), 
					transmute(G[x + 1], imageHeight, heightScale * xMagnification));
				}
			}
		}
	}
	else {
		// Reverse reads are drawn mirrored with each colour showing the complementary channel, so
		// green shows T and red shows A. Example: trace length 1000 and x 0 draw from index 999 to
		// 998.
		for (int q = 1; q <= 5; q ++) {
			for (int x = 0; x <= imageWidth - 2; x ++) {
				if (q == 1) {
					g.setColor(acolor);
					g.drawLine(getScaledPosition(x, widthScale), transmute(T[imageWidth - 2 - x + 1], imageHeight, heightScale * xMagnification),
					getScaledPosition(x + 1, widthScale), 
					transmute(T[imageWidth - 2 - x], imageHeight, heightScale * xMagnification));
				}
				if (q == 2) {
					g.setColor(ccolor);
					g.drawLine(getScaledPosition(x, widthScale), transmute(G[imageWidth - 2 - x + 1], imageHeight, heightScale * xMagnification),
					getScaledPosition(x + 1, widthScale), 
					transmute(G[imageWidth - 2 - x], imageHeight, heightScale * xMagnification));
				}
				if (q == 3) {
					g.setColor(tcolor);
					g.drawLine(getScaledPosition(x, widthScale), transmute(A[imageWidth - 2 - x + 1], imageHeight, heightScale * xMagnification),
					getScaledPosition(x + 1, widthScale), 
					transmute(A[imageWidth - 2 - x], imageHeight, heightScale * xMagnification));
				}
				if (q == 4) {
					g.setColor(gcolor);
					g.drawLine(getScaledPosition(x, widthScale), transmute(C[imageWidth - 2 - x + 1], imageHeight, heightScale * xMagnification),
					getScaledPosition(x + 1, widthScale), 
					transmute(C[imageWidth - 2 - x], imageHeight, heightScale * xMagnification));
				}
			}
		}
	}
} // end drawGraph

	/**
	 * This method returns a ABIChromatogram object storing all data from the trace 
	 * file. 
	 * @return
	 * The ABIChromatogram object initialized with the trace data or null if there was 
	 * an error loading the trace file.
	 */
	public ABIChromatogram getABIChromatogram() {
		return chromData;
	}
	
	public int getSequenceLength () {
		if (this.getABIChromatogram() != null)
			return this.getABIChromatogram().getSequence().length();
		else
			return -1;
	}

	public int getTraceLength() {
		if (chromData != null)
			return chromData.getTraceLength();
		else
			return -1;
	}
	
	/**
	 * This method returns the sequence stored in the abif trace file.
	 * @return
	 * A string representing the sequence.
	 */
	public String getSequence() {
		return getABIChromatogram().getSequence();
	}

	public int[] getSequencePosition() {
		return this.chromData.getBasePosition();
	}

	public String getComments() {
		return getABIChromatogram().getComments();
	}
	/**
	 * This method returns the comments of the trace file.
	 * @return
	 * The comments of the trace file.
	 */
	public String getVersion() {
		return getABIChromatogram().getComments();
	}
	
	/**
	 * This method return a string with the file type of the trace file
	 * that could be ABI if this file was correctly recognized,
	 * Corrupted or Unknown if an error accured opening the file.
	 * @return
	 * A string representing file type. 
	 */
	public String getFileType() {
		return fileTypeStr;
	}
	
	/**
	 * This method returns a buffered image that represent the scf or 
	 * ABI (abif) raw data file.
	 * @return
	 * A buffered image. 
	 */
	public BufferedImage getImage() {
		return out;
	}

	/**
	 * This method return an array positions values string for each residue.
	 * @param tracelength is the length of the trace (i..e the length of the returned array).
	 * @return
	 * the positions of the residues as an array of integer.
	 */
	public int[] getBasecalls(int tracelength) {
		// tracelength must be at least the sequence length, or the loop runs past the array.
		// Entries beyond the sequence stay 0.
		int SeqLength = getABIChromatogram().getSequence().length();
		int[] bc = new int[tracelength];

		for(int i = 0; i < SeqLength; i ++)
			bc[i] = getABIChromatogram().getBasePosition(i);

		return bc;  
	}

	
	private int transmute(int ya, int imageHeight, double heightScale) {
		// Turns a signal value into a pixel row measured from the top, 54 pixels above the bottom.
		// Example: height 300, scale 0.1 and value 1000 give row 146.
		return imageHeight - 54 - (int)(ya * heightScale); 
	}

	/**
	 * This method sets the vertical magnification factor of the signal.
	 * @param xMagnification
	 */
	public void setXMagnification (double xMagnification) {
		this.xMagnification = xMagnification;
	}
	
	/**
	 * This method will compute the absolute maximum value of the trace 
	 * in a region of the image specified by begin and end parameter
	 * in pixels, and use it as maximum for scaling the signal.
	 * @param begin
	 * The begining of the region to search for maximum in pixels.
	 * @param end
	 * The end of the region to search for maximum in pixels.
	 * @param forwardSense
	 * <code> true </code>  if the trace was read in forward
	 * direction.
	 */
	public void setLocalMaximum(int begin, int end, boolean forwardSense) {
		int max = 0;
		// Converts pixel bounds to trace sample indices. Example: begin 600 with widthScale 2
		// gives sample 300.
		int b = (int) (begin/widthScale)  ;
		int e =  (int) (end/widthScale) ;

		if (!forwardSense && chromData != null) {
			// Reverse traces are drawn mirrored, so the range is mirrored too. Example: length
			// 1000, begin 300, end 500 and widthScale 1 give 500 to 700.
			e = T.length-(int) (begin/widthScale) ;
			b =  T.length -  (int) (end/widthScale) ;
		}
			
		if (chromData != null && T.length > 400) {
			// The loop stops at the first x that fails the condition, so a start at or below 200
			// scans nothing and leaves max 0.
			for(int x = b;x > 200 && x < T.length - 200 && x<e; x ++) {
				if(T[x] > max)
					max = T[x]; 
				if(A[x] > max)
					max = A[x]; 
				if(C[x] > max)
					max = C[x]; 
				if(G[x] > max)
					max = G[x]; 
			} 
			maximum = (int)(max * .80);
		}
		else {
			max = 1;
		}
		// A zero maximum makes getMaximum fall back to the whole-trace peak.
		maximum = max;
	}

	/**
	 * A local maximum set by setLocalMaximum wins. Otherwise the peak between samples 350 and
	 * length - 350 is taken at 95%, so the highest peaks may rise past the margin. Example: a peak
	 * of 2000 gives 1900.
	 */
	private int getMaximum() {
		if (maximum > 0 )
			return maximum;
		
		int max = 0;
		if (chromData != null && T.length > 400) {
			for(int x = 350;x < T.length - 350; x ++) {
				if(T[x] > max)
					max = T[x]; 
				if(A[x] > max)
					max = A[x]; 
				if(C[x] > max)
					max = C[x]; 
				if(G[x] > max)
					max = G[x]; 
			} 
			
			max = (int)(max * .95);
		}
		else {
			max = 1;
		}
		return max;
	}

	/**
	 * This method return a best fit scaling value for the signal.
	 * @param height
	 * The height of the area where to draw the trace.
	 * @return
	 * The scaling value as double. 
	 */
	private double calculateScale(int height) {
		double scaleValue = 0;
		double max = getMaximum();
		double ht = height;

		// Example: height 300 and maximum 1900 give about 0.126 pixels per signal unit.
		scaleValue = (ht - 60) / max; // 60 is the Top and Bottom margins.

		return scaleValue;
	} 

	private int getScaledPosition(int originalPosition, double widthScale) {
		// Rounds half up for non-negative positions. Example: 7 * 0.3 + 0.5 = 2.6 gives 2.
		return (int)((originalPosition * widthScale)+.5d);
	}
	
	
	public void setDoNotDisplayMarker(boolean doNotDisplayMarker) {
		this.doNotDisplayMarker = doNotDisplayMarker;
	}
}
