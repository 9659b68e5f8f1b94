/*
 * A variants dialog built with no arguments, holding its own panel, whose die override always
 * returns true.
 */
package genetics.apps.framework.gui.tools.variants.raw;

import genetics.lib.gui.variants.list.GenericVariantsDialog;

import javax.swing.JPanel;

public class RawVariantsDialog extends GenericVariantsDialog {
    private JPanel content = new JPanel();

    public RawVariantsDialog() {
    }

    @Override
    protected boolean die() {
        return true;
    }
}
