/*
 * Dialog that groups the controller's patients into family trees and hands them to a display
 * component. Building the content sets up a vertical layout with the display above a right-aligned
 * button, runs the generator over the current patient list, prints how many groups were found, and
 * passes the list to the display, which repaints.
 */
package genetics.apps.framework.gui.tools.familyTree;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class FamillyTreeDialog extends AbstractDialog
{

  private FamillyTreeDisplay tree = new FamillyTreeDisplay();
  private JPanel content = new JPanel();
  private FrameWorkController controller;

  public FamillyTreeDialog(JFrame root, FrameWorkController controller)
  {
    super(root, "Familly tree", DialogType.Framework);
    this.controller = controller;
  }

  @Override
  protected void die()
  {

  }

  @Override
  protected JComponent content()
  {
    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
    content.add(tree);
    // The button is built from the inherited escape action.
    content.add(SwingTools.createRightAlignedLine(new JButton(escape)));
    FamillyTreeGenerator generator = new FamillyTreeGenerator();
    // Trees are computed when the content is built, from the patient list the controller holds at
    // that moment.
    List<FamillyTree> trees = generator.createTrees(controller.getPatients().getPatients());
    System.out.println("Found "+trees.size()+" different familly trees");
    tree.setFamillyTree(trees);
    return content;
  }

}
