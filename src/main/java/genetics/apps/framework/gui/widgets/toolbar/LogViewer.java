/*
 * Shows a given log string in a scrolling text area inside a framework dialog of fixed size (400
 * by 400), with a right-aligned close button below it.
 */
package genetics.apps.framework.gui.widgets.toolbar;

import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogViewer extends AbstractDialog {

    private final String log;

    public LogViewer(JFrame root, String log) {
        super(root, "Log viewer", DialogType.Framework);
        this.log = log;
    }

    /**
     * The dialog holds nothing that needs releasing when it closes, so this is left empty.
     */
    @Override
    protected void die() {

    }

    @Override
    protected JPanel content() {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        JTextArea logArea = new JTextArea(log);

        JScrollPane scroll = new JScrollPane(logArea);
        content.add(scroll);

        // The button reuses the dialog's inherited escape action, with a close icon set in place
        // of its own.
        JButton close = new JButton(escape);
        close.setIcon(Icons.getCloseIcon());
        content.add(SwingTools.createRightAlignedLine(close));

        return content;
    }

    @Override
    protected Dimension getDialogSize() {
        return new Dimension(400, 400);
    }

}
