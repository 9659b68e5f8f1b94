/*
 * Turns a DimensionType into a new ArtDimensions object; Vizbi is the only type and yields
 * VizbiDimensions.
 */
package genetics.lib.tools.art;

import genetics.lib.tools.art.dimensions.ArtDimensions;
import genetics.lib.tools.art.dimensions.VizbiDimensions;

import java.security.InvalidParameterException;

/**
 * Factory to create complete ArtDimensions
 */
public class ArtDimensionFactory {
	
	public enum DimensionType {
		Vizbi("VIZBI");
		
		public final String name;
		
		DimensionType(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}

	public static ArtDimensions createDimensions(DimensionType type) {
		switch (type) {
		case Vizbi: return new VizbiDimensions();
		default: 
			throw new InvalidParameterException(
					"Dimensiontype " + type.name + " not supported");
		}
	}
	
}
