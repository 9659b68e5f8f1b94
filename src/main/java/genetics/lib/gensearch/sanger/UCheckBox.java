package genetics.lib.gensearch.sanger;

import java.awt.Font;

import javax.swing.JCheckBox;

public class UCheckBox extends JCheckBox {

    public UCheckBox(String s) {
        super(s);
    }

    public UCheckBox(String s, boolean flag, Font font) {
        // flag is the initial selected state. The font then replaces the default one for this box.
        super(s, flag);

        // mise en place de la font associee a la case
        this.setFont(font);
    }

    /**
     * Constructor with properties for the check box
     * @param s
     * @param font
     */
    public UCheckBox(String s, Font font) {
        super(s);

        // mise en place de la font associee a la case
        this.setFont(font);
    }
}
