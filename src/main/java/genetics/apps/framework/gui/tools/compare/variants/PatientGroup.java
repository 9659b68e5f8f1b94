/*
 * Holds one comparison group and shows it as a bordered row with its alignment count, an Edit
 * button and a delete button; it keeps the selected alignments, their variant filters, a negative
 * flag and a fixed id. Edit opens a GroupEdit on this group, which writes back through
 * setAlignments, setFilters and setNegatif, and setAlignments also refreshes the count label and
 * tells the owning CompareStart. Delete asks the parent to remove this group.
 */
package genetics.apps.framework.gui.tools.compare.variants;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.variants.VariantFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A class containing a list of alignments, forming a group for comparison
 */

public class PatientGroup extends JPanel {
  private List<ReferenceAlignment> alignments = new ArrayList<>();
  private JFrame root;
  private FrameWorkController controller;
  private JLabel alignmentsLabel;
  private CompareStart parent;
  private List<VariantFilter> filters = new ArrayList<>();
  /**
   * Inside the anonymous action, this would be the action, so the group keeps a reference to
   * itself.
   */
  private PatientGroup me = this;
  private boolean negatif = false;
  /**
   * GroupEdit uses this id as the key for the group's filters in the project.
   */
  private final int id;

  @SuppressWarnings("serial")
  private class EditGroup extends AbstractAction {

    private PatientGroup group;

    public EditGroup(PatientGroup patientGroup) {
      super("Edit");

      this.group = patientGroup;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // A new dialog is built on each click, so it always starts from the group's current state.
      GroupEdit edit = new GroupEdit(root, controller, group);
      edit.showDialog();
    }

  }

  private AbstractAction remove = new AbstractAction("", Icons.getDeleteIcon()) {

    @Override
    public void actionPerformed(ActionEvent event) {
      parent.removeGroup(me);
    }
  };

  public PatientGroup(JFrame root, FrameWorkController controller, CompareStart parent, int id) {
    this.parent = parent;
    this.root = root;
    this.controller = controller;
    this.id = id;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    alignmentsLabel = new JLabel("0");
    alignmentsLabel.setForeground(Color.red);

    add(SwingTools.createLine(new JLabel("Alignments: "), alignmentsLabel, Box.createHorizontalGlue(),
        new JButton(new EditGroup(this)), new JButton(remove)));

    setBorder(BorderFactory.createLineBorder(Color.gray));
    // Caps the height so rows do not stretch to fill a vertical BoxLayout.
    setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
  }

  public boolean isUsed() {

    // If there are alignments, it's used.
    if (alignments.size() > 0)
      return true;

    return false;
  }

  public boolean isNegatif() {
    return negatif;
  }

  public void setNegatif(boolean negatif) {
    this.negatif = negatif;
  }

  public void setAlignments(FrameWorkBaseElement[] selected) {
    // The label counts every element passed in, while the list below keeps only ReferenceAlignment
    // ones; red marks zero, black anything more.
    alignmentsLabel.setText("" + selected.length);

    if (selected.length == 0)
      alignmentsLabel.setForeground(Color.red);
    else
      alignmentsLabel.setForeground(Color.black);

    // Clearing first makes each call replace the previous selection rather than append to it.
    alignments.clear();

    for (FrameWorkBaseElement element : selected)
      if (element instanceof ReferenceAlignment)
        alignments.add((ReferenceAlignment) element);

    // parent may be null, in which case no one is notified.
    if (parent != null)
      parent.updated();
  }

  public List<ReferenceAlignment> getAlignments() {
    // Returns the live list, so callers that modify it change the group directly.
    return alignments;
  }

  public void setFilters(List<VariantFilter> filters) {
    // Keeps the given list itself, so later changes to it by the caller show up in the group.
    this.filters = filters;
  }

  public List<VariantFilter> getFilters() {
    return this.filters;
  }

  public int getId() {
    return id;
  }
}
