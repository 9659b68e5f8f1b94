/*
 * A Runnable coverage sink that also exposes the IOException, if any, that stopped it.
 */
package genetics.apps.gnaty.coverage;

import java.io.IOException;

public interface CoverageWriter extends Runnable {

    public IOException getException();
}
