/*
 * Supplies the protein-structure source, building a new ProteinStructurePDB on every call.
 */
package genetics.lib.resources.proteins;

public class ProteinStructureSourceFactory {
	public static ProteinStructureSource getProteinStructureSource() {
		return new ProteinStructurePDB();
	}
}
