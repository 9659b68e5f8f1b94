/*
 * Sequential source of interactions that Interactome drains with hasNext and next and then closes.
 */
package genetics.lib.resources.interactome;

import genetics.lib.resources.interactome.data.Interaction;

import java.io.Closeable;
import java.io.IOException;

public interface InteractomeReader extends Closeable {

	public Interaction next() throws IOException;

	public boolean hasNext();

}
