/*
 * A dialog that checks the variants in a chosen VCF file against the given reference alignments
 * and lists each result in a table. Every edit to the path field calls updateButtons, which
 * enables Verify only while the file exists. Verify starts a background thread that runs a
 * Verifier with this dialog as its progress listener. When analysis returns, the verifier is
 * handed to the shared VerifiedModel and the title is rebuilt from the row statuses. Closing the
 * dialog interrupts a running analysis. content() registers the listeners and sets the initial
 * button and title state, so it has to run before any of the callbacks.
 */
package genetics.apps.framework.gui.tools.variants.verifier;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class VariantsVerifier extends AbstractDialog implements DocumentListener, ProgressListener<Verifier> {
    private final List<ReferenceAlignment> alignments;
    private final JPanel content = new JPanel();
    private final JTextField variantsFileInput = new JTextField();
    private final JProgressBar progress = new JProgressBar(0, 100);
    private final VerifiedModel model = new VerifiedModel();
    /**
     * Inside the anonymous Runnable, this refers to the Runnable, so this field passes the dialog
     * itself to the Verifier as its listener.
     */
    private final VariantsVerifier me = this;
    private final FrameWorkController controller;

    public VariantsVerifier(JFrame root, FrameWorkController controller, List<ReferenceAlignment> alignments) {
        super(root, "Variants verifier", DialogType.Framework);
        this.controller = controller;
        this.alignments = alignments;
    }

    @Override
    protected void die() {
        // The thread field is reset to null at the end of each run, so only an analysis that is
        // still running gets interrupted.
        if (analyizer != null) {
            analyizer.interrupt();
        }
    }

    /**
     * Holds the running verification thread, or null when idle; the verify action sets it and the
     * thread clears it when done.
     */
    private Thread analyizer = null;
    private final AbstractAction verify = new AbstractAction("Verify", Icons.getSearchIcon()) {
        @Override
        public void actionPerformed(ActionEvent event) {
            analyizer = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Verify stays disabled during the run until jobFinished or jobFailed enables
                    // it again, so a second click cannot start a parallel analysis.
                    verify.setEnabled(false);
                    // The path is read from the field at the moment the thread runs, not when the
                    // button was pressed.
                    Verifier verifier = new Verifier(alignments, new File(variantsFileInput.getText()), me);
                    try {
                        verifier.analyze();
                    } catch (IOException e) {
                        Utils.logException(e);
                    }
                    // The model is only replaced after analyze returns. If analyze threw, the
                    // verifier still arrives here with whatever results it had gathered.
                    model.setVerifier(verifier);
                    analyizer = null;
                    updateTitle();
                }
            });
            analyizer.start();
        }
    };

    @Override
    protected JPanel content() {
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        // Capping the height keeps BoxLayout from stretching the text field vertically, while the
        // width can still grow.
        variantsFileInput.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        // With this dialog as document listener, every insert, removal or change in the path
        // re-runs updateButtons.
        variantsFileInput.getDocument().addDocumentListener(this);
        content.add(SwingTools.createLine(new JLabel("Source"), variantsFileInput,
                new FileChooser(variantsFileInput, new String[]{".vcf"}),
                new JButton(verify)));
        content.add(progress);
        // The bar stays hidden until progressChanged reports a value from 0 to 99.
        progress.setVisible(false);

        JTable table = TableModel.createTable(model);
        // The popup shows a disabled title with the selection size. Visualize is offered only for
        // a single checked variant, because getAlignment reads the first checked alignment and
        // that list is empty otherwise.
        TableModel.addPopup(table, model, new PopupProvider<VerifiedVariant>() {
            @Override
            public void doubleClickAction(VerifiedVariant entry) {
            }

            @Override
            public JPopupMenu createPopup(List<VerifiedVariant> entries) {
                JPopupMenu menu = new JPopupMenu();
                JMenuItem title = new JMenuItem("Selected " + entries.size() + " variants");
                title.setEnabled(false);
                menu.add(title);
                if (entries.size() == 1 && entries.get(0).isChecked()) {
                    menu.addSeparator();
                    final VerifiedVariant variant = entries.get(0);
                    menu.add(new AbstractAction("Visualize ", Icons.getViewerIcon16()) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Passes the stored position, not the one-higher value the table shows
                            // in its Position column.
                            controller.visualizeAlignment(variant.getAlignment(), variant.getVariant().getPosition());
                        }
                    });
                }
                return menu;
            }
        });

        content.add(new JScrollPane(table));

        content.add(SwingTools.createRightAlignedLine(new JButton(escape)));

        // Running both here makes the initial button state match the path field, and the title
        // match the still-empty model.
        updateButtons();
        updateTitle();
        return content;
    }

    @Override
    protected Dimension getDialogSize() {
        return new Dimension(500, 500);
    }

    private void updateButtons() {
        if (new File(variantsFileInput.getText()).exists()) {
            SwingTools.markAsFileFound(null, variantsFileInput);
            verify.setEnabled(true);
        } else {
            SwingTools.markAsFileNotFound(null, variantsFileInput);
            verify.setEnabled(false);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        updateButtons();
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        updateButtons();
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        updateButtons();
    }

    @Override
    public void jobFinished(Verifier source) {
        // Hiding the bar here covers the final 100 report, which progressChanged ignores.
        progress.setVisible(false);
        verify.setEnabled(true);
        updateTitle();
    }

    @Override
    public void jobFailed(Verifier source, String error) {
        progress.setVisible(false);
        verify.setEnabled(true);
        updateTitle();
    }

    @Override
    public void progressChanged(Verifier source, int progress) {
        // Only values 0 to 99 are shown. For example, with 3 alignments the Verifier reports 0,
        // 33, 66 and then 100, and the bar stops at 66 until jobFinished hides it.
        if (progress >= 0 && progress < 100) {
            this.progress.setVisible(true);
            this.progress.setValue(progress);
        }
    }

    /**
     * Counts Same rows as correct and NotPresent rows as wrong. Zygosity, NoCoverage and Invalid
     * rows are in neither count, so with 10 rows, 6 Same and 2 NotPresent, the title reads 10
     * variants, correct 6 and wrong 2, each with its fraction of 10.
     */
    private void updateTitle() {
        // The early return keeps the fractions below from dividing by a zero row count.
        if (model.getRowCount() == 0) {
            dialog.setTitle("Variants verifier");
            return;
        }
        int correct = 0;
        int wrong = 0;
        for (int i = 0; i < model.getRowCount(); i++) {
            VerifiedVariant variant = model.getEntry(i);
            if (variant.getStatus() == VerifiedVariant.Status.Same) {
                correct++;
            } else if (variant.getStatus() == VerifiedVariant.Status.NotPresent) {
                wrong++;
            }
        }
        String title = "Variants verifier ";
        title += model.getRowCount() + " variants, ";
        title += "correct " + correct + "(" + Utils.probabilityString(((double) correct) / model.getRowCount()) + "), ";
        title += "wrong " + wrong + "(" + Utils.probabilityString(((double) wrong) / model.getRowCount()) + ")";
        dialog.setTitle(title);
    }
}
