/*
 * Shows one labelled input for each configuration option of a plugin job, lets the user edit or
 * reset the inputs, writes the edited values back into the options, and hands the options to the
 * subclass's runJob. The constructor snapshots the options as defaults and then passes the live
 * list to ConfigTools with the project's config for pluginName. content() builds one input per
 * option into inputs, in the same order as options, and both the reset and run actions rely on
 * that index match, so content() must run before either action. When every option is hidden, no
 * form is built and the job runs at once.
 */
package genetics.apps.framework.gui.display;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.ConfigOption.Type;
import genetics.apps.framework.data.internal.config.ConfigTools;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;

public abstract class JobOptionsDialog extends AbstractDialog {

    /**
     * Live options edited by the dialog; a null argument is replaced by an empty list, so this is
     * never null.
     */
    private List<ConfigOption> options;
    /**
     * Clones of the options taken before the ConfigTools call; the Default button restores inputs
     * from these.
     */
    private final List<ConfigOption> defaults;
    /**
     * Input widget for each option at the same index, hidden ones included, filled by content().
     */
    private final ArrayList<JComponent> inputs = new ArrayList<JComponent>();

    public JobOptionsDialog(final JFrame root, final XMLProject project, final String pluginName, final List<ConfigOption> options, final String title) {
        super(root, title, DialogType.Framework);

        if (options == null) this.options = Collections.emptyList();
        else this.options = options;

        // The clones are taken first, so they are made before the ConfigTools call below, which
        // receives only the live list.
        this.defaults = new ArrayList<>();
        for (final ConfigOption option : this.options)
            this.defaults.add(option.clone());

        ConfigTools.applyDefaultValues(project.getConfig(pluginName), this.options);
    }

    protected abstract String getName();

    /**
     * Receives the same option objects, now holding the values the user entered.
     */
    protected abstract void runJob(final List<ConfigOption> options);

    /**
     * Reverts each input to its snapshot value without touching the live options, which are only
     * overwritten when Run is pressed.
     */
    private final AbstractAction reset = new AbstractAction("Default") {
        @Override
        public void actionPerformed(ActionEvent arg0) {
            for (int i = 0; i < defaults.size(); i++) {
                final ConfigOption option = defaults.get(i);
                final JComponent input = inputs.get(i);

                switch (option.getType()) {
                    case INTEGER:
                        ((JTextField)input).setText("" + option.getValue());
                        break;
                    case PERCENTAGE:
                        ((JSpinner)input).setValue(100*(double)option.getValue());
                        break;
                    case DOUBLE:
                        ((JTextField)input).setText("" + option.getValue());
                        break;
                    case BOOLEAN:
                        ((JCheckBox)input).setSelected((boolean)option.getValue());
                        break;
                    case ENUM:
                        ((JComboBox<?>)input).setSelectedItem(option.getValue());
                        break;
                    case STRING:
                    case FREE:
                        ((JTextField)input).setText("" + option.getValue());
                        break;
                }
            }
        }
    };

    /**
     * getName() is called while the instance is being constructed, so the button label is fixed at
     * that point.
     */
    private final AbstractAction run = new AbstractAction("Run " + getName()) {

        @Override
        public void actionPerformed(final ActionEvent arg0) {
            // The dialog is hidden before the inputs are read and the job starts.
            hideDialog();

            for (int i = 0; i < options.size(); i++) {
                final ConfigOption option = options.get(i);

                String value = "";

                switch (option.getType()) {
                    case INTEGER:
                        value = ((JTextField)inputs.get(i)).getText();
                        break;
                    case PERCENTAGE:
                        final JSpinner spinner = (JSpinner)inputs.get(i);
                        // Converts back to a fraction: a spinner value of 12.5 is stored as
                        // "0.125".
                        value = "" + (double)spinner.getValue() / 100.0;
                        break;
                    case DOUBLE:
                        value = ((JTextField)inputs.get(i)).getText();
                        break;
                    case BOOLEAN:
                        value = "" + ((JCheckBox)inputs.get(i)).isSelected();
                        break;
                    case ENUM:
                        Object temp = ((JComboBox<?>)inputs.get(i)).getSelectedItem();
                        Enum temp2 = (Enum)temp;
                        // Enum options are written back by constant name, matching the constants
                        // offered in the combo box.
                        value = temp2.name();
                        break;
                    case STRING:
                    case FREE:
                        value = ((JTextField)inputs.get(i)).getText();
                        break;
                }
                // Every type is passed back as text, whatever its kind.
                option.setStringValue(value);
            }

            runJob(options);
        }
    };

    @Override
    protected void die() {
    }

    /**
     * Picks the widget by option type: a checkbox, a percent spinner, a combo box of the enum's
     * constants, or a text field for the remaining types. Text fields show the value through
     * string concatenation, so a null value appears as "null".
     */
    private JComponent createInputComponent(final ConfigOption option) {
        final Type optionType = option.getType();
        JComponent component = null;
        if (optionType == Type.BOOLEAN) {
            final JCheckBox value = new JCheckBox();
            value.setVisible(!option.isHidden());
            value.setSelected((boolean) option.getValue());
            component = value;
        } else if (optionType == Type.PERCENTAGE) {
            final double value = (double)option.getValue();
            System.out.println(option.getName() + " " + value);
            // Range 0 to 100 in steps of 0.1. SpinnerNumberModel rejects a start value outside
            // that range, so a stored fraction above 1 or below 0 throws here.
            final SpinnerNumberModel model = new SpinnerNumberModel(value*100.0, 0.0, 100.0, 0.1);
            final JSpinner spinner = new JSpinner(model);
            spinner.setVisible(!option.isHidden());
            component = spinner;
        } else if (optionType == Type.ENUM) {
            // Entries come from the runtime class of the current value, so that value must be an
            // enum constant.
            final JComboBox<?> value = new JComboBox<>(option.getValue().getClass().getEnumConstants());
            value.setSelectedItem(option.getValue());
            component = value;
        } else {
            final JTextField value = new JTextField();
            value.setVisible(!option.isHidden());

            if (optionType == Type.INTEGER)
                value.setText("" + option.getValue());
            else if (optionType == Type.DOUBLE)
                value.setText("" + option.getValue());
            else if ((optionType == Type.STRING) || (optionType == Type.FREE)) {
                value.setText("" + option.getValue());
            }
            component = value;
        }
        // Unbounded width with a capped height lets a row widen in the layout but keeps it from
        // stretching vertically.
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        return component;
    }

    @Override
    protected JPanel content() {
        final JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        final JPanel optionPanel = new JPanel(new SpringLayout());

        int visibleOptions = 0;
        for (int i = 0; i < options.size(); i++) {
            final ConfigOption option = options.get(i);
            String nameText = option.getName();
            // The label reads "name (option)" when the option string is non-empty, otherwise just
            // the name.
            if (!option.getOption().isEmpty()) {
                nameText += " (" + option.getOption() + ")";
            }
            final JLabel name = new JLabel(nameText);
            final JComponent component = createInputComponent(option);

            // Hidden options get no row, but their component is still recorded below, keeping
            // inputs aligned with options.
            if (!option.isHidden()) {
                optionPanel.add(name);
                optionPanel.add(component);
                visibleOptions++;
            }

            inputs.add(component);
        }

        // With nothing to show, the job runs straight away with the current values, and no panel
        // is returned.
        if (visibleOptions == 0) {
            run.actionPerformed(null);
            return null;
        }

        // Grid of visibleOptions rows by two columns: the label, then the input.
        SwingTools.makeCompactGrid(optionPanel, visibleOptions, 2, 6, 6, 6, 6);
        content.add(optionPanel);

        // Subclasses may add extra controls below a separator by overriding getGenericOption.
        final JComponent genericOptions = getGenericOption();
        if (genericOptions != null) {
            content.add(SwingTools.createHorizontalSeparator());
            content.add(genericOptions);
        }
        content.add(SwingTools.createLine(new JButton(reset), Box.createHorizontalGlue(), new JButton(run)));
        return content;
    }

    /**
     * The default adds nothing.
     */
    protected JComponent getGenericOption() {
        return null;
    }
}
