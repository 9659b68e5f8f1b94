/*
 * Displays one fixed image at the top-left corner and exposes it through getImage, so
 * PictureTransferHandler can export it.
 */
package genetics.lib.gensearch.sanger;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * A component showing one image, which its transfer handler can hand to the clipboard.
 */
public class DTPicture extends JComponent {

    private final Image image;

    public DTPicture(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Passing this as the observer repaints the component as an image that is still loading
        // arrives.
        g.drawImage(image, 0, 0, this);
    }

}
