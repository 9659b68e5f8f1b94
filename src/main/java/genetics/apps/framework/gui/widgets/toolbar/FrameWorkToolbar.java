/*
 * Builds a fixed (non-floating) toolbar. Save and Visualize sit at the left, and glue pushes a
 * warning label and a hidden Upgrade button to the right. The toolbar listens for selection
 * changes from the controller and for entry changes from the main area. Selection changes set the
 * Visualize state and tooltip and always disable Save. Data updates turn Save back on when the
 * main area reports unsaved changes. Outside code pushes in warnings and the upgrade state through
 * showWarning and setUpgradable.
 */
package genetics.apps.framework.gui.widgets.toolbar;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.interfaces.PatientSelectionListener;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.display.MainArea;
import genetics.apps.framework.gui.tools.updater.FrameworkUpdater;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.gui.Icons;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class FrameWorkToolbar extends JToolBar implements PatientSelectionListener, DataUpdatedListener {

    private FrameWorkController controller;
    private MainArea main;

    /**
     * Starts with no text and hidden. showWarning fills and shows it, and a null or empty text
     * hides it again.
     */
    private JLabel warning = new JLabel("");

    /**
     * Opens the updater dialog for the controller's GUI. Users can only reach it after
     * setUpgradable has made the button visible and enabled.
     */
    private final AbstractAction upgrade = new AbstractAction("Upgrade", Icons.getUpdateIcon()) {

        @Override
        public void actionPerformed(ActionEvent e) {
            FrameworkUpdater updateDialog = new FrameworkUpdater(controller, controller.getGui());
            updateDialog.showDialog();
        }
    };

    private final AbstractAction save = new AbstractAction("Save", Icons.getSaveIcon()) {

        @Override
        public void actionPerformed(ActionEvent e) {
            main.save();
        }
    };
    /**
     * Casts the first selected entry to ReferenceAlignment. selectionUpdated enables this action
     * only when exactly one entry is selected and it is an alignment that can be opened, so the
     * button offers it only in that state.
     */
    private final AbstractAction open = new AbstractAction("Visualize", Icons.getViewerIcon16()) {

        @Override
        public void actionPerformed(ActionEvent e) {
            controller.visualizeAlignment((ReferenceAlignment) controller.getSelectedEntry().get(0));
        }
    };

    /**
     * Both buttons are kept as fields because their tooltip, visibility and font change after
     * construction. The Save button is driven only through its action, so it needs no handle.
     */
    private final JButton openButton = new JButton(open);
    private final JButton updateButton = new JButton(upgrade);

    public FrameWorkToolbar(FrameWorkController controller, MainArea main) {
        this.main = main;
        this.controller = controller;
        // Callbacks may arrive as soon as the toolbar is registered. Field initialisers and the
        // two assignments above have already run, so every field those callbacks touch is set.
        controller.addSelectionListeners(this);
        main.addEntryChangedListener(this);

        add(new JButton(save));
        add(openButton);

        // The glue takes the spare width, which pushes the warning label and Upgrade button to the
        // right end.
        add(Box.createHorizontalGlue());

        add(warning);

        add(updateButton);

        // The bold font is derived first and the underline is derived from it, so the button ends
        // up both bold and underlined.
        updateButton.setFont(updateButton.getFont().deriveFont(Font.BOLD));
        Map<TextAttribute, Integer> fontAttributes = new HashMap<>();
        fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        updateButton.setFont(updateButton.getFont().deriveFont(fontAttributes));
        updateButton.setVisible(false);

        warning.setIcon(Icons.getWarningIcon());
        warning.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        warning.setVisible(false);

        setFloatable(false);

        // An empty selection sets the starting state: Save and Visualize disabled, with the
        // tooltip asking for a single valid alignment.
        selectionUpdated(new ArrayList<>());
    }

    @Override
    public void selectionUpdated(List<FrameWorkBaseElement> entries) {
        // If the tooltip stays null, it is cleared. This happens only when the single selected
        // alignment can be opened.
        String openTooltip = null;
        boolean openActive = false;
        // Zero or several selected entries fall to the else branch, so only a single entry can
        // enable Visualize.
        if (entries.size() == 1) {
            FrameWorkBaseElement entry = entries.get(0);

            if (entry instanceof ReferenceAlignment) {
                ReferenceAlignment alignment = (ReferenceAlignment) entry;
                if (alignment.isOpenPossible()) {
                    openActive = true;
                } else {
                    openTooltip = "Visualization of selected alignment not possible";
                }
            } else {
                openTooltip = "Select an alignment for visualization";
            }

            // Save is disabled on every selection change; only dataUpdated turns it back on.
            save.setEnabled(false);
        } else {
            save.setEnabled(false);
            openTooltip = "Select a single valid alignment for visualization";
        }

        openButton.setToolTipText(openTooltip);
        open.setEnabled(openActive);
    }

    @Override
    public void dataUpdated(Object source) {
        // After each data update, Save follows the main area's unsaved-changes state.
        save.setEnabled(main.saveNeeded());

        // Visualize is refreshed here only when the controller's selection is a
        // ReferenceAlignment. Otherwise the state left by selectionUpdated stays.
        if (controller.getSelectedEntry() instanceof ReferenceAlignment) {
            open.setEnabled(((ReferenceAlignment) controller.getSelectedEntry()).isOpenPossible());
        }
    }

    public void setUpgradable(boolean upgradable, boolean error) {
        // The changes are posted to the event dispatch thread, so callers on any thread can report
        // the result of an upgrade check.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {

                // An error still shows the button, but disabled, in red and with an explanatory
                // tooltip. When neither flag is set, the button is hidden.
                updateButton.setVisible(upgradable || error);
                updateButton.setEnabled(!error); // Disable upgrade button if no valid upgrade code has been entered

                if (error) {
                    updateButton.setForeground(Color.RED);
                    updateButton.setToolTipText("Invalid update code, no updates available");
                } else {
                    updateButton.setToolTipText(null);
                }
            }
        });
    }

    /**
     * Show a warning text and tooltip ({@code null} for no tooltip) in the status bar. If text is empty, warning will be
     * hidden.
     *
     * @param warningText Text to show
     * @param toolTip Tooltip for text (can be {@code null}).
     */
    public void showWarning(String warningText, String toolTip) {
        if (warningText == null || warningText.isEmpty()) {
            warning.setVisible(false);
            warning.setToolTipText(null);
        } else {
            warning.setText(warningText);
            warning.setToolTipText(toolTip);
            warning.setVisible(true);
        }
    }

}
