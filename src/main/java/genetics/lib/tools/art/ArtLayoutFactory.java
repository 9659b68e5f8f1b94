/*
 * Builds the ArtLayout for a LayoutType from the species, version and image size, returning a new
 * layout on each call. LayoutType.toString gives the display label, such as VIZBI circle.
 */
package genetics.lib.tools.art;

import genetics.lib.resources.genome.Species;
import genetics.lib.tools.art.layouts.ArtLayout;
import genetics.lib.tools.art.layouts.CircleLayout;
import genetics.lib.tools.art.layouts.RandomLayout;
import genetics.lib.tools.art.layouts.StraightLayout;
import genetics.lib.tools.art.layouts.VerticalLinesLayout;

import java.security.InvalidParameterException;

public class ArtLayoutFactory {
	
	public enum LayoutType {
		Circle("VIZBI circle"), Random("Random"), Matrix("Vertical lines"), Line("Line");
		
		public final String name;
		
		LayoutType(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	public static ArtLayout createLayout(LayoutType type, Species species, int width, int height, int speciesVersion) {
		switch (type) {
		
		case Circle:
			return new CircleLayout(species, width, height, speciesVersion);
			
		case Matrix:
			// The arguments go in a different order here: version, then height, then width.
			return new VerticalLinesLayout(species, speciesVersion, height, width);
		case Random:
			// Random placement takes only the image size, not the species or version.
			return new RandomLayout(width, height);
		case Line:
			return new StraightLayout(species, width, height, speciesVersion);
		default:
			throw new InvalidParameterException("No art layout of this type has been found");
		}
	}

}
