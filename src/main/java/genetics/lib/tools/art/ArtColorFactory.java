/*
 * Maps each ColorScheme constant to a new instance of its ArtColorScheme implementation, so every
 * call returns a fresh scheme object.
 */
package genetics.lib.tools.art;

import genetics.lib.tools.art.coloring.ArtColorScheme;
import genetics.lib.tools.art.coloring.InvertedColors;
import genetics.lib.tools.art.coloring.LegacyColorScheme1;
import genetics.lib.tools.art.coloring.LegacyColorScheme2;
import genetics.lib.tools.art.coloring.VizbiColorScheme;

import java.security.InvalidParameterException;

public class ArtColorFactory {
	
	public enum ColorScheme {
		Vizbi("Vizbi"), Legacy1("Test 1"), Legacy2("Test 2"),
		/**
		 * Shares the label Vizbi with the plain scheme, so the label alone does not tell the two
		 * apart.
		 */
		Vizbi_Inverted("Vizbi")
		;
		private final String name;
		private ColorScheme(String name) {
			this.name = name;
		}
	}
	
	public static ArtColorScheme createScheme(ColorScheme type) {
		switch (type) {
		case Vizbi:
			return new VizbiColorScheme();
		case Legacy1:
			return new LegacyColorScheme1();
		case Legacy2:
			return new LegacyColorScheme2();
		case Vizbi_Inverted:
			return new InvertedColors();
		default:
			// A null type never gets here, because switching on a null enum throws
			// NullPointerException.
			throw new InvalidParameterException("Could not find color scheme");
		}
	}

}
