package genetics.lib.gensearch.sanger;

import java.awt.Font;

import javax.swing.JButton;

public class UButton
    extends JButton {

    public UButton(String s) {
      super(s);
    }

    /**
     * Constructor with properties for the button
     * @param s
     * @param font
     */
    public UButton(String s, Font font) {
      // The given font is applied after the JButton is built; the label text stays as passed.
      super(s);

      // mise en place de la font associee au bouton
      this.setFont(font);
    }
}
