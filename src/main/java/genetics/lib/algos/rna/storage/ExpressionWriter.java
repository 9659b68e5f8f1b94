/*
 * Sink for expressed regions: call addRegion once per region, then close to finish the output.
 */
package genetics.lib.algos.rna.storage;

import genetics.lib.algos.rna.data.ExpressedRegionAbstract;

import java.io.Closeable;
import java.io.IOException;

public interface ExpressionWriter extends Closeable {
	
	public void addRegion(final ExpressedRegionAbstract region) throws IOException;
}
