/*
 * Renders a variant list to PNG through ArtImage, either as one image or, when animated, as one
 * frame per layout step, with the frames drawn in parallel. The setters only store settings, which
 * are read at export time. setDimension, setLayout and setColors must therefore be called first:
 * an enum switch on a null layout or scheme throws NullPointerException, and BufferedImage rejects
 * a zero width or height.
 */
package genetics.lib.tools.art;

import genetics.lib.data.variants.VariantListReader;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.art.layouts.ArtLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class ArtExporter {
	
	private int width, height;
	private ArtLayoutFactory.LayoutType layoutType;
	private ArtColorFactory.ColorScheme colors;
	private List<VariantGensearch> allVariants = new ArrayList<>();
	private String name = "";
	private boolean animated = false;
	
	public void setDimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public void setLayout(ArtLayoutFactory.LayoutType layout) {
		this.layoutType = layout;
	}
	
	public void setVariants(List<VariantGensearch> variants) {
		this.allVariants = variants;
	}
	
	public void setColors(ArtColorFactory.ColorScheme colors) {
		this.colors = colors;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setAnimated(boolean animated) {
		this.animated = animated;
	}
	
	public void export(File file, final Species species, final int speciesVersion) throws IOException {
		
		if (animated) {
			final ArtLayout layout = ArtLayoutFactory.createLayout(
					layoutType, species, speciesVersion, speciesVersion, speciesVersion);
			// A layout with one step or none falls through to the single-image path below, as does
			// a non-animated export.
			if (layout.getSteps() > 1) {
				ExecutorService executor = Executors.newFixedThreadPool(
						Runtime.getRuntime().availableProcessors());
				// The semaphore starts with zero permits and each frame task releases one when
				// done. The loop below acquires once per step, so export waits until every frame
				// has finished.
				final Semaphore sem = new Semaphore(0);
				for (int i = 0; i < layout.getSteps(); i++) {
					final int step = i;
					executor.execute(new Runnable() {
						@Override
						public void run() {
							// The frame name is the target path plus a three-digit step, e.g. step
							// 7 for target out gives out.007.png.
							File output = new File(file.getAbsolutePath() + "." + 
									String.format("%03d", Integer.valueOf(step))  + ".png");
							ArtImage image = new ArtImage(output, species, speciesVersion);
							image.setAnimationStep(step);
							image.setResolution(width, height);
							image.setLayout(layoutType);
							image.setColors(colors);
							try {
								image.saveImage(new VariantListReader(allVariants), name);
							} catch (IOException e) {
								// A failed frame is only logged; its task still releases the
								// semaphore, so the wait below still counts it.
								Utils.logException(e);
							}
							System.out.println("Exported " + step + " out of " + layout.getSteps());
							sem.release();
						}
					});
				}
				for (int i = 0; i < layout.getSteps(); i++) {
					try {
						sem.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				executor.shutdown();
				return;
			}
		}

		ArtImage image = new ArtImage(file, species, speciesVersion);
		image.setResolution(width, height);
		image.setLayout(layoutType);
		image.setColors(colors);
		image.saveImage(new VariantListReader(allVariants), name);
	}

}
