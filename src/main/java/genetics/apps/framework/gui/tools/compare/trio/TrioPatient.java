/*
 * Holds one trio member's alignment data and gender, with optional links to that member's own
 * parents. TrioAnalyzer reads only the alignment, through getAlignment, to find the alignments and
 * variant files for each chromosome.
 */
package genetics.apps.framework.gui.tools.compare.trio;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;

public class TrioPatient {
    /**
     * This is the alignment that getAlignment returns; it is set through setRead.
     */
    private RawDataAlignment read;
    private Patient.Gender gender;
    private TrioPatient father;
    private TrioPatient mother;

    public RawDataAlignment getAlignment() {
        return read;
    }

    public void setRead(RawDataAlignment read) {
        this.read = read;
    }

    public Patient.Gender getGender() {
        return gender;
    }

    public void setGender(Patient.Gender gender) {
        this.gender = gender;
    }

    public TrioPatient getFather() {
        return father;
    }

    public void setFather(TrioPatient father) {
        this.father = father;
    }

    public TrioPatient getMother() {
        return mother;
    }

    public void setMother(TrioPatient mother) {
        this.mother = mother;
    }
}
