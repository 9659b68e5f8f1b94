/*
 * Holds one ClinVar condition for ClinVarService: its ID drives getID, the condition link and the
 * unique id, and its OMIM number can be turned into a new PhenotypeOMIM on each call.
 */
package genetics.lib.resources.phenotypes.clinvar;

import genetics.lib.resources.phenotypes.AbstractPhenotype;
import genetics.lib.resources.phenotypes.omim.PhenotypeOMIM;

public class PhenotypeClinVar extends AbstractPhenotype {

  private final String clinvarID;
  private final int omimID;
  
  public PhenotypeClinVar(String ID, String name, int omim) {
    super(name);
    this.clinvarID = ID;
    this.omimID = omim;
  }
  
  @Override
  public String getURL() {
    return "http://www.ncbi.nlm.nih.gov/gtr/conditions/" + this.clinvarID + "/";
  }

  @Override
  public String getID() {
    return this.clinvarID;
  }
  
  public int getOMIMID() {
    return this.omimID;
  }
  
  public PhenotypeOMIM getOMIMPhenotype() {
    return new PhenotypeOMIM(this.omimID);
  }

  @Override
  public int getUniqueId() {
    // Depends only on the ID string, so instances with equal IDs share the same value.
    return clinvarID.hashCode();
  }

}
