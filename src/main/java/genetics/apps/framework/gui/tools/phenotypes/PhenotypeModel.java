/*
 * Table model that shows a provider's phenotypes in two sortable columns, ID and name.
 * setPhenotypes replaces the whole list and notifies the table. Until it is first called, the
 * model reports zero rows.
 */
package genetics.apps.framework.gui.tools.phenotypes;

import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.phenotypes.PhenotypeProvider;
import genetics.lib.resources.phenotypes.clinvar.PhenotypeClinVar;
import genetics.lib.resources.phenotypes.omim.PhenotypeOMIM;

import java.util.List;

public class PhenotypeModel extends TableModel<Phenotype> {
	
	private static final String[] COLUMNS = new String[] {
		"ID", "Name"
	};
	
	/**
	 * Column indexes follow the order of COLUMNS.
	 */
	private static final int ID = 0;
	private static final int NAME = 1;
	
	private List<Phenotype> phenotypes;
	
	public void setPhenotypes(PhenotypeProvider phenotypeProvider) {
		this.phenotypes = phenotypeProvider.getPhenotypes();
		
		fireTableDataChanged();
	}
	
	@Override
	public int getRowCount() {
		if (phenotypes == null) return 0;
		
		return phenotypes.size();
	}

	@Override
	public Object getValueAt(int y, int x) {
		Phenotype p = phenotypes.get(y);
		
		switch (x) {
		case NAME:
			return p.getName();
		case ID:
			String name = p.getID();

			// ClinVar entries also show the linked OMIM ID, if there is one
			if (p instanceof PhenotypeClinVar) {
				PhenotypeOMIM omim = ((PhenotypeClinVar)p).getOMIMPhenotype();
				
				if(omim.getOMIMID() != -1) {
					// For example, ID A with linked OMIM ID B is shown as A ( B ); an OMIM ID of
					// -1 leaves the plain ID.
					name += " ( "+omim.getID()+" )";
				}
			}
			
			return name;
		}
		
		return null;
	}

	@Override
	public String[] getColumnNames() {
		return COLUMNS;
	}

	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	public Phenotype getEntry(int y) {
		return phenotypes.get(y);
	}
}
