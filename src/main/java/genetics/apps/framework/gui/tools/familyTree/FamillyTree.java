/*
 * Holds one group of related patients; the constructor keeps the given list reference as is.
 */
package genetics.apps.framework.gui.tools.familyTree;

import genetics.apps.framework.data.internal.patients.Patient;

import java.util.List;

public class FamillyTree
{
  private final List<Patient> patients;

  public FamillyTree(List<Patient> patients)
  {
    this.patients = patients;
  }
}
