/*
 * Picks an InteractomeReader for a requested source type and builds an Interactome from it;
 * InteractomeType lists the sources, each with a numeric id and a display name.
 */
package genetics.lib.resources.interactome;

import genetics.lib.resources.interactome.readers.BioGridReader;
import genetics.lib.resources.interactome.readers.CCSBInteractome;
import genetics.lib.resources.interactome.readers.FakeReader;

import java.io.IOException;

public class InteractomeFactory {
	
	public static enum InteractomeType {

		BioGrid(1, "BioGrid"), CCSB(2, "CCSB"), Fake(0, "None");

		private final int id;
		private final String name;

		private InteractomeType(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		@Override
		public String toString() {
			return name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Returns the constant whose id matches, or Fake when none does.
		 */
		public InteractomeType createFromType(int id) {
			for (InteractomeType type : values()) {
				if (id == type.getId()) {
					return type;
				}
			}
			return InteractomeType.Fake;
		}

	}

	/**
	 * BioGrid and CCSB open the given file, while Fake or a null type falls through to FakeReader
	 * and gives an empty interactome. The file is read completely before this returns, and calls
	 * are serialized on the class.
	 */
	public static synchronized Interactome createInteractome(InteractomeType type, String file) throws IOException {
		InteractomeReader reader = null;
		if (type == InteractomeType.BioGrid) {
			reader = new BioGridReader(file);
		} else if (type == InteractomeType.CCSB) {
			reader = new CCSBInteractome(file);
		}

		if (reader == null) {
			reader = new FakeReader();
		}
		return new Interactome(reader);
	}

}
