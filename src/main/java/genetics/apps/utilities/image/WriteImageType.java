/*
 * Renders a text label into a 200 by 200 image and saves that same image as PNG, GIF and BMP
 * files. An IOException from any write is printed and skips the writes that follow it.
 */
package genetics.apps.utilities.image;

import genetics.lib.gui.ScreenImage;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

public class WriteImageType {

	public static void main(String[] args) {
	    try{
	        int width = 200;
	        int height = 200;
	        
	        JLabel label = new JLabel( "asdf label");
	        BufferedImage bi = ScreenImage.createImage( label, new Rectangle( width, height ) );
	        ImageIO.write(bi, "PNG", new File("/home/bob/test.PNG"));
	        ImageIO.write(bi, "gif", new File("/home/bob/test.GIF"));
	        ImageIO.write(bi, "BMP", new File("/home/bob/test.BMP"));
	       
	    } catch(IOException ie){
	        ie.printStackTrace();
	    }

	}

}
