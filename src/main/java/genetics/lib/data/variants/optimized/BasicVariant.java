/*
 * Read-only view of a variant's position, identifier and allele bytes.
 */
package genetics.lib.data.variants.optimized;

public interface BasicVariant {
    int getPosition();

    String getId();

    byte[] getObserved();

    byte[] getReference();
}
