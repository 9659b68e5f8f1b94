/*
 * Empty Closeable base type for Sanger trace readers such as SCFFileReader.
 */
package genetics.lib.data.sanger;

import java.io.Closeable;

public abstract class AbstractSangerFileReader implements Closeable {

}
