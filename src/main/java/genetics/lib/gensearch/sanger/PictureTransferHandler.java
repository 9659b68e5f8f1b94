/*
 * Lets a DTPicture be copied or dragged as an image. createTransferable captures the component's
 * image and wraps it in a Transferable that offers only the image flavor.
 */
package genetics.lib.gensearch.sanger;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Exports the image of a {@link DTPicture} as {@link DataFlavor#imageFlavor}.
 */
public class PictureTransferHandler extends TransferHandler {

    @Override
    protected Transferable createTransferable(JComponent c) {
        // The image is read once here, so the transfer keeps that image even if the component is
        // later replaced; the cast throws ClassCastException on any other component type.
        final Image image = ((DTPicture) c).getImage();
        return new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.imageFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                // Any other flavor is refused with UnsupportedFlavorException, as the Transferable
                // contract requires.
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return image;
            }
        };
    }

}
