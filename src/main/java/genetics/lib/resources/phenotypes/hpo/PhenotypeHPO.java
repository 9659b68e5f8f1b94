/*
 * Holds one HPO term by its integer number, formatting it as a zero-padded ID (1234 becomes
 * "HP:0001234") for getID and the term URL.
 */
package genetics.lib.resources.phenotypes.hpo;

import genetics.lib.resources.phenotypes.AbstractPhenotype;

public class PhenotypeHPO extends AbstractPhenotype {

  private static final String NAME = "HP:";
  private static final int NAME_HASH = NAME.hashCode();
  private final int HPOId;

  public PhenotypeHPO(String name, int HPOId) {
    super(name);
    this.HPOId = HPOId;
  }
  
  public int getHPOId() {
    return HPOId;
  }

  @Override
  public String getID() {
    return String.format("HP:%07d", this.HPOId);
  }

  @Override
  public String toString() {
    return getName() + " " + HPOId;
  }
  
  @Override
  public String getURL() {
    return "http://www.human-phenotype-ontology.org/hpoweb/showterm?id=" + this.getID();
  }

  @Override
  public int getUniqueId() {
    // Adds the hash of "HP:" to 31 times the number, so distinct term numbers give distinct keys,
    // e.g. 5 and 6 differ by 31.
    return NAME_HASH + 31 * this.HPOId;
  }
}
