/*
 * Declares a named data source that reports readiness and can be closed.
 */
package genetics.lib.data;

public interface DataSource {
    boolean isReady();
    String getName();
    void close();
}
