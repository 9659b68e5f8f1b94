/*
 * Edits one PatientGroup in a dialog holding an alignment selector limited to alignments with
 * variants, a stack of variant filter editors and a checkbox for the group's negative flag. The
 * group's existing filters become editors when the content is built, and checkFilters then prunes
 * editors without a valid type and prepends a fresh empty editor; it reruns on every filter
 * change. setButtonStatus keeps Ok enabled only while no typed filter is invalid and at least one
 * alignment is selected. Ok writes alignments, filters and the flag back to the group, gives each
 * filter the controller's regions of interest, stores the raw filters in the project under the
 * group id and hides the dialog.
 */
package genetics.apps.framework.gui.tools.compare.variants;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.widgets.compare.AlignmentChecker;
import genetics.apps.framework.gui.widgets.compare.DataSelectionListener;
import genetics.apps.framework.gui.widgets.compare.DataSelector;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.variants.VariantFilterChangeListener;
import genetics.lib.gui.variants.VisualVariantFilter;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantFilter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GroupEdit extends AbstractDialog implements VariantFilterChangeListener, DataSelectionListener {

  private DataSelector selector;
  private FrameWorkController controller;
  private PatientGroup group;
  private JPanel content;
  private JPanel filterPanel;
  /**
   * The list order differs from the panel order: new blank editors are appended here but inserted
   * at the top of filterPanel.
   */
  private List<VisualVariantFilter> filters = new ArrayList<>();
  private JCheckBox negatif;
  private JButton okButton;

  private AbstractAction ok = new AbstractAction("Ok") {

    @Override
    public void actionPerformed(ActionEvent event) {
      group.setAlignments(selector.getSelected());
      group.setFilters(getFilters());
      group.setNegatif(negatif.isSelected());
      Utils.info("Set selected alignments");
   
      // Set all the filters
      List<VariantFilter> rawFilters = new ArrayList<>();
      for (VisualVariantFilter filter : filters) {
        // Regions of interest are applied at confirm time so the stored filters use the
        // controller's current regions.
        filter.getFilter().setRoI(controller.getRegionsOfInterest());
        rawFilters.add(filter.getFilter());
      }
      // The project keeps filters and the negative flag keyed by the group's id, so each group
      // maps to one stored entry.
      controller.getProject().setCompareFilter(group.getId(), rawFilters, group.isNegatif());
      hideDialog();
    }
  };

  private AbstractAction cancel = new AbstractAction("Cancel") {

    @Override
    public void actionPerformed(ActionEvent e) {
      hideDialog();
    }
  };

  public GroupEdit(JFrame root, FrameWorkController controller, PatientGroup group) {
    super(root, "Edit alignment group", AbstractDialog.DialogType.Framework);

    this.controller = controller;
    this.group = group;
  }

  public List<VariantFilter> getFilters() {

    List<VariantFilter> list = new ArrayList<>();
    for (VisualVariantFilter filter : filters) {
      list.add(filter.getFilter());
    }
    return list;
  }

  @Override
  protected void die() {
  }

  @Override
  protected JPanel content() {

    content = new JPanel();
    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

    // A temporary ReferenceAlignment only supplies the element type the selector lists.
    selector = new DataSelector<ReferenceAlignment>(controller, true, (new ReferenceAlignment("")).getType());
    AlignmentChecker checker = new AlignmentChecker(null);
    // Only alignments that carry variants can be chosen, since a group without variants has
    // nothing to compare.
    checker.setRequireVariants(true);
    selector.setDataChecker(checker);
    content.add(SwingTools.createLeftAlignedLine(new JLabel("Select alignments using double click or right click.")));
    content.add(selector);

    content.add(SwingTools.createLeftAlignedLine(new JLabel("Filters")));

    filterPanel = new JPanel();
    filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.Y_AXIS));
    content.add(filterPanel);

    negatif = new JCheckBox();
    negatif.setSelected(group.isNegatif());
    content.add(SwingTools.createLeftAlignedLine(negatif, new JLabel("Remove variant if present in any alignment of this group")));

    // okButton has to exist before setupFilters runs, because setButtonStatus sets its tooltip.
    okButton = new JButton(ok);
    content.add(SwingTools.createRightAlignedLine(okButton, new JButton(cancel)));

    selector.setSelected(group.getAlignments());
    // The listener is attached after preloading the group's alignments; the initial button state
    // comes from setupFilters through checkFilters.
    selector.addListSelectionListener(this);

    setupFilters();

    return content;
  }

  private void setupFilters() {

    // A group with null filters starts with only the blank editor that checkFilters adds.
    if (group.getFilters() != null) {

      for (VariantFilter filter : group.getFilters()) {

        VisualVariantFilter visual = new VisualVariantFilter(this, filter, VisualVariantFilter.FilterEnvironment.FrameworkList);
        filters.add(visual);
        filterPanel.add(visual);
      }
    }

    checkFilters();
  }

  private void checkFilters() {

    for (int i = 0; i < filters.size(); i++) {
      VisualVariantFilter filter = filters.get(i);
      if (!filter.isValidType()) {
        // Stepping i back after a removal makes the loop check the editor that shifted into this
        // index.
        filters.remove(i);
        filterPanel.remove(filter);
        i--;
      }
    }

    // The button state is computed after pruning but before the new blank editor is added, so that
    // editor never affects it.
    setButtonStatus();

    // Each pass builds a new empty filter with the known variants and regions of interest and
    // shows its editor first in the panel.
    VariantFilter filter = new VariantFilter(controller.getKnownVariants(), null);
    filter.setRoI(controller.getRegionsOfInterest());
    
    VisualVariantFilter filterGUI = new VisualVariantFilter(this, filter, VisualVariantFilter.FilterEnvironment.FrameworkList);
    filters.add(filterGUI);
    filterPanel.add(filterGUI, 0);
  }

  private void setButtonStatus() {

    boolean valid = true;
    String tooltip = null;

    // Check all the filters
    for (int i = 0; i < filters.size(); i++) {
      VisualVariantFilter filter = filters.get(i);
      // Only editors that have a valid type yet invalid settings block Ok; editors without a type
      // are ignored here.
      if ((!filter.isValidFilter() && filter.isValidType())) {
        valid = false;
        tooltip = "Invalid filter selected";
        break;
      }
    }

    if (valid) {
      // Filters alone are not enough: at least one alignment must be selected.
      valid = selector.getSelected().length > 0;
      if (!valid) {
        tooltip = "Not enough entries selected";
      }
    }

    ok.setEnabled(valid);
    okButton.setToolTipText(tooltip);
  }

  @Override
  public void filterChanged(VisualVariantFilter filter) {
    // Any edit reruns the full prune-and-prepend cycle, so editors left without a valid type
    // disappear and a fresh blank one is added.
    checkFilters();
  }

  @Override
  public void selectionChanged(FrameWorkBaseElement[] selection, Object source) {
    // Only the button state depends on the selection; the group itself is updated just on Ok.
    setButtonStatus();
  }

  @Override
  protected Dimension getDialogSize() {

    return new Dimension(470, 500);
  }

}
