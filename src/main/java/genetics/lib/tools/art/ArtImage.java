/*
 * Paints variants into a PNG: a background filled with the scheme's color, then two layers drawn
 * by ArtEngine, then the title text. Resolution, layout, color scheme, annotator and animation
 * step are set before saveImage. Each variant from the reader is annotated first when an annotator
 * is set, then handed to the engine, which uses the layout.
 */
package genetics.lib.tools.art;

import genetics.lib.data.variants.VariantReader;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.art.coloring.ArtColorScheme;
import genetics.lib.tools.art.engine.ArtEngine;
import genetics.lib.tools.art.layouts.ArtLayout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ArtImage {
	
	public static final int DEFAULT_WIDTH = 3840;
	public static final int DEFAULT_HEIGHT = 2160;
	public static final ArtLayoutFactory.LayoutType DEFAULT_LAYOUT = ArtLayoutFactory.LayoutType.Circle;
	public static final ArtColorFactory.ColorScheme DEFAULT_COLORS = ArtColorFactory.ColorScheme.Vizbi;
	
	private ArtLayoutFactory.LayoutType layoutType = DEFAULT_LAYOUT;
	private ArtColorFactory.ColorScheme colorType = DEFAULT_COLORS;
	private int width = DEFAULT_WIDTH;
	private int height = DEFAULT_HEIGHT;
	private final Species species;
	private final int version;
	private final File outputfile;
	private ArtAnnotator annotator;
	/**
	 * Stays -1 unless setAnimationStep is called, and is passed to the layout as its step.
	 */
	private int animationStep = -1;
	
	public ArtImage(File output, Species species, int version) {
		this.species = species;
		this.version = version;
		this.outputfile = output;
	}
	
	public void setResolution(int width, int height) {
		this.width = width;
		this.height = height; 
	}
	
	public void setLayout(ArtLayoutFactory.LayoutType layoutType) {
		this.layoutType = layoutType;
	}
	
	public void setColors(ArtColorFactory.ColorScheme colorType) {
		this.colorType = colorType;
	}
	
	public void setAnnotator(ArtAnnotator annotator) {
		this.annotator = annotator;
	}
	
	public void saveImage(VariantReader reader, String name) throws IOException {
		BufferedImage bi = createImage(reader, name);
		ImageIO.write(bi, "png", outputfile);
	}
	
	private BufferedImage createImage(VariantReader reader, String name) throws IOException {
		
		BufferedImage background = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gBackground = background.createGraphics();
		ArtColorScheme colors = ArtColorFactory.createScheme(colorType);
		gBackground.setColor(colors.getBackground());
		gBackground.fillRect(0, 0, width, height);
		// Antialiasing is turned on after the fill, so it affects only the layers and text drawn
		// later.
		gBackground.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// The layout is built per image from the current width, height and version, so a
		// resolution set after construction is used.
		ArtLayout layout = ArtLayoutFactory.createLayout(layoutType, species, width, height, version);
		layout.setStep(animationStep);
		
		ArtEngine engine = new ArtEngine(species, layout, colors, width, height);
		
		while (reader.hasNext()) {
			VariantGensearch variant = reader.next();
			// Without an annotator the variant is drawn with whatever gene and consequence data it
			// already carries.
			if (annotator != null) {
				annotator.annotateVariant(variant);
			}
			engine.drawVariant(variant);
		}
		
		reader.close();
		
		// The low-importance layer goes first so that high-importance marks end up on top.
		gBackground.drawImage(engine.getLowImportance(), 0, 0, null);
		gBackground.drawImage(engine.getHighImportance(), 0, 0, null);
		gBackground.setColor(Color.white);
		
		// Centers the title: x is half the width minus half the text width, and the baseline y is
		// the middle plus half the font height. For example, a 3840x2160 image with text 200 wide
		// and font height 16 gives x 1820 and y 1088. The text is always white, whatever the
		// scheme.
		gBackground.drawString(name, 
				(int)(width / 2 - gBackground.getFontMetrics().
						getStringBounds(name, gBackground).getWidth() / 2),
				height / 2 + gBackground.getFontMetrics().getHeight() / 2);
				
		return background;
	}

	public void setAnimationStep(int step) {
		this.animationStep = step;
	}
	

}
