/*
 * Component that keeps the latest list of family trees and repaints when a new list is set;
 * painting only fills its whole area white, and the stored trees are not read while painting.
 */
package genetics.apps.framework.gui.tools.familyTree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.JComponent;

public class FamillyTreeDisplay extends JComponent
{
  private List<FamillyTree> trees;

  public FamillyTreeDisplay()
  {
    // Preferred size of 200 by 200 pixels.
    setPreferredSize(new Dimension(200, 200));
  }

  public void setFamillyTree(List<FamillyTree> trees)
  {
    this.trees = trees;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics graphics)
  {
    Graphics2D g2d = (Graphics2D) graphics;
    g2d.setColor(Color.white);
    g2d.fillRect(0, 0, getWidth(), getHeight());
  }
}
