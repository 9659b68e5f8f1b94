/*
 * Reader with no interactions: hasNext is always false, next returns null and close does nothing,
 * so an Interactome built from it is empty; the factory falls back to it when no real source type
 * is chosen.
 */
package genetics.lib.resources.interactome.readers;

import genetics.lib.resources.interactome.InteractomeReader;
import genetics.lib.resources.interactome.data.Interaction;

import java.io.IOException;

public class FakeReader implements InteractomeReader {

	@Override
	public void close() throws IOException {
		
	}

	@Override
	public Interaction next() throws IOException {
		return null;
	}

	@Override
	public boolean hasNext() {
		return false;
	}
	
}
