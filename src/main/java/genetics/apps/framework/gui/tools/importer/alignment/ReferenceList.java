/*
 * Exposes the reference manager's entries to a JList by index. The size and each row are read from
 * the manager on every call, and each row shows species, version, chromosome and gene.
 */
package genetics.apps.framework.gui.tools.importer.alignment;

import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;

import javax.swing.AbstractListModel;

@SuppressWarnings("serial")
public class ReferenceList extends AbstractListModel<String> {

	private ReferenceManagerXML references;
	
	public ReferenceList(ReferenceManagerXML references) {
		this.references = references;
	}

	@Override
	public String getElementAt(int index) {
		final FrameWorkReference ref = references.getReference(index);
		final String species = ref.getSpecies();
		// The "chr" prefix is added only for display; getChromosome returns the raw name.
		final String chromosome = "chr" + ref.getChromosomeName();
		final String version = ref.getVersion();
		final String gene = ref.getGene();
		return species + " " + "(" + version + ") " + chromosome + " " + gene;
	}
	
	public String getChromosome(int index){
		final FrameWorkReference ref = references.getReference(index);
		return ref.getChromosomeName();
	}
	
	public String getGene(int index){
		final FrameWorkReference ref = references.getReference(index);
		return ref.getGene();
	}

	@Override
	public int getSize() {
		return references.getReferences();
	}
}
