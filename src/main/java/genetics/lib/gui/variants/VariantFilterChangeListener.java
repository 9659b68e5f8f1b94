/*
 * Callback through which a variant filter editor reports its changes.
 */
package genetics.lib.gui.variants;

public interface VariantFilterChangeListener {
    public void filterChanged(VisualVariantFilter filter);
}
