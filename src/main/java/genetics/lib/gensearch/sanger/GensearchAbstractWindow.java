/*
 * Gives subclass frames a size, a position and keyboard shortcuts. The constructor binds Enter and
 * Escape in the root pane to actions that call the two abstract hooks. It also routes the title
 * bar close button to the cancel hook.
 */
package genetics.lib.gensearch.sanger;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * A sized and placed frame whose Enter key calls okBtnPressed, and whose Escape key and title bar close button
 * call cancelBtnPressed.
 */
public abstract class GensearchAbstractWindow extends JFrame {

    public GensearchAbstractWindow(String title, int width, int height, int x, int y) {
        super(title);
        setSize(width, height);
        setLocation(x, y);

        JComponent root = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever child component has the focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "OK");
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CANCEL");
        root.getActionMap().put("OK", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okBtnPressed();
            }
        });
        root.getActionMap().put("CANCEL", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelBtnPressed();
            }
        });
        // JFrame's default close operation, hiding the frame, still runs after this listener
        // unless a subclass changes it.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelBtnPressed();
            }
        });
    }

    /**
     * Runs on the Swing event thread, from the Enter binding.
     */
    protected abstract void okBtnPressed();

    protected abstract void cancelBtnPressed();

}
