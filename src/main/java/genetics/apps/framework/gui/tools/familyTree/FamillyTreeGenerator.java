/*
 * Splits patients into family groups. Each patient starts a group with its father and mother when
 * those are in the same list, then groups that share any patient are merged repeatedly until none
 * overlap. Each remaining group becomes one FamillyTree. Parents are found by comparing the
 * patient's father and mother ids with each patient's internal id.
 */
package genetics.apps.framework.gui.tools.familyTree;

import genetics.apps.framework.data.internal.patients.Patient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FamillyTreeGenerator
{
  public List<FamillyTree> createTrees(List<Patient> patients)
  {
    List<Set<Patient>> groups = new ArrayList<Set<Patient>>();
    for (Patient patient : patients)
    {
      Set<Patient> group = new HashSet<Patient>();
      group.add(patient);
      // A parent missing from the list gives null and is simply left out of the group.
      Patient father = getPatient(patients, patient.getFatherId());
      if (father != null)
        group.add(father);
      Patient mother = getPatient(patients, patient.getMotherId());
      if (mother != null)
        group.add(mother);
      groups.add(group);
    }

    // Merge groups sharing at least one patient until no more merges happen
    boolean changed = false;
    // For example, children A and C of parent B give groups {A,B}, {B} and {C,B}; the first pass
    // merges {B} into {A,B}, the next pass merges {C,B}, and a final pass finds nothing to merge,
    // leaving one group.
    do
    {
      changed = false;
      // Both loops stop as soon as one merge happens and the scan restarts from the beginning,
      // because removing a group shifts the indexes of the list being iterated.
      for (int i = 0; i < groups.size()&&!changed; i++)
      {
        Set<Patient> group = groups.get(i);
        for (int loop = 0; loop < groups.size()&&!changed; loop++)
        {
          if (loop !=i)
          {
            Set<Patient> otherGroup = groups.get(loop);
            boolean merge = false;
            for (Patient patient : group)
            {
              if (otherGroup.contains(patient))
              {
                merge = true;
                break;
              }
            }
            if (merge)
            {
              group.addAll(otherGroup);
              // The absorbed group is removed while the merged set keeps its position i.
              groups.remove(loop);
              changed = true;
            }
          }
        }
      }
    }
    while (changed);


    List<FamillyTree> trees = new ArrayList<FamillyTree>();
    for (Set<Patient> group : groups)
    {
      trees.add(new FamillyTree(new ArrayList<Patient>(group)));
    }

    return trees;
  }

  private Patient getPatient(List<Patient> patients, String internalId)
  {
    for (Patient patient : patients)
    {
      String id =  patient.getPatientIdInternal();
      if (internalId.equals(id))
        return patient;
    }
    return null;
  }
}
