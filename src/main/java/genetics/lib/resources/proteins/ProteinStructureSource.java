/*
 * Marker type for protein-structure providers; it declares no methods.
 */
package genetics.lib.resources.proteins;

public interface ProteinStructureSource {
	
}
