/*
 * Callbacks through which a DNAView reports cursor coordinates to its window.
 */
package genetics.lib.gensearch.sanger;

import javax.swing.JPanel;

public interface DNAViewerInterface {

    public void setCoords(int x, int y);

    public void setMemoCoords(int x, int y);

    public JPanel[] getCmdPanels();

}
