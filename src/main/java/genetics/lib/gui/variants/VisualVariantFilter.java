package genetics.lib.gui.variants;

import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.widgets.IconButton;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.VariantFilter;
import genetics.lib.tools.variants.VariantFilter.Equality;
import genetics.lib.tools.variants.VariantFilter.FilterComparisonType;
import genetics.lib.tools.variants.VariantFilter.FilterType;

import static genetics.lib.tools.variants.VariantFilter.isFilterAvailable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * @brief The visual representation of the {@link VariantFilter}
 *
 * This class allows the user to create a variant filter using the graphical user interface.
 *
 */
public class VisualVariantFilter extends JPanel
    implements ItemListener, DocumentListener
{
    /** All variable names available in this particular filter */
    private String[] variableNames;
    /** The all-powerful filter this class composes of  */
    private VariantFilter filter;
    /** Combo box containing all variable names */
    private JComboBox variableSelector;
    /** The correctness of the filter */
    private boolean valid = false;
    /** Update listener. Whenever changes are detected, this listener is notified */
    private VariantFilterChangeListener selector;
    /** The numerical field for numerical values */
    private JTextField numericalField;
    /** All conditions (=, <, > etc) are stored here **/
    private JComboBox numericalCondition;
    /** The combobox for all logical operations */
    private JComboBox logicalCondition;
    /** The combo box which is activated when the user can only choose between a few options (eg effects, impacts) */
    private JComboBox conditionCombo;
    /** Glue filling the space to the right of the inputs */
    private Component spacer;
    /** Button opening a file chooser */
    private JButton filechooser;
    public enum FilterEnvironment
    {
        FrameworkList,
        Viewer,
        Comparator,
    }
    private FilterEnvironment environment = FilterEnvironment.FrameworkList;
    /** Used for remembering what variants to use in which cases */
    private Map<Integer, FilterType> realVariantType;

    /**********************************************
     *                                            *
     *               Support methods              *
     *                                            *
     *********************************************/

    private String getTooltip(FilterType type)
    {
        return type.getDescription();
    }

    private String getVariableName(FilterType type)
    {
        return type.getName();
    }

    /** Retrieve the index of this variable type **/
    private int getIndexByType(FilterType type)
    {
        // Counts only the types available in this environment that come before the match, so the
        // result is a position in variableNames and not in FilterType.values(). For example, with
        // values A, B, C where B is unavailable, C gives 1. This loop and setupVariableNames must
        // skip the same types in the same order.
        int index = 0;
        for (int i = 0; i < FilterType.values().length; i++) {
            FilterType temp = FilterType.values()[i];
            if(type == temp) {
                return index;
            }
            if(isFilterAvailable(temp, environment)) {
                ++index;
            }
        }
        // Unknown type: fall back to the first entry
        return 0;
    }


    private VisualVariantFilter me = this;
    /** The little button you can use to remove a filter */
    private IconButton removeFilter;

    private AbstractAction fileAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The current path doubles as the dialog's start location; an empty value starts in
            // the working directory.
            String startLocation = filter.getValue();
            if(startLocation.isEmpty()) {
                startLocation = ".";
            }
            JFileChooser fc = new JFileChooser(new File(startLocation));
            fc.setFileFilter(new EndingFileFilter(".var", ".vcf", "vcf.gz", "vcf.tar.gz"));
            int returnVal = fc.showOpenDialog(me);
            File file = null;
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                file = fc.getSelectedFile();
                // The button shows only the file name, while the filter keeps the absolute path.
                filechooser.setText(file.getName());
                filter.setValue(file.getAbsolutePath());
            }
            // The listener is notified even when the dialog is cancelled.
            selector.filterChanged(me);
        }
    };

    private Action remove = new AbstractAction("Remove filter", Icons.getDeleteIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Selecting the first entry is how a filter is removed: setCorrectChoiceBox treats
            // index 0 as "no filter". The item listener fires only if the selection actually
            // changes.
            variableSelector.setSelectedIndex(0);
        }
    };


    /**
     * First pass sizes the array; the second fills the names and the combo-index-to-type map that
     * getType reads back.
     */
    private void setupVariableNames()
    {
        int total = 0;
        for(FilterType filter : FilterType.values()) {
            if(isFilterAvailable(filter, environment)) {
                ++total;
            }
        }
        this.realVariantType = new HashMap<Integer,VariantFilter.FilterType>();
        this.variableNames = new String[total];
        int index = 0;
        for(FilterType filter : FilterType.values()) {
            if(isFilterAvailable(filter, environment)) {
                this.realVariantType.put(index, filter);
                this.variableNames[index++] = getVariableName(filter);
            }
        }
    }

    /** Create a variant filter filter.
     * @param selector The filter which is the parent of this filter
     * @param roi      the {@link RegionsOfInterest}
     * @param knownVariants the current {@link KnownVariants}
     * @param chromosome The selected {@link Chromosome} to filter upon
     * @param environment Whether this filter is used in a variant view, or in the filter list
     */
    public VisualVariantFilter(VariantFilterChangeListener selector, RegionsOfInterest roi, KnownVariants knownVariants, Chromosome chromosome, FilterEnvironment environment)
    {
        this(selector, new VariantFilter(roi, knownVariants, chromosome), environment);
    }

    /**
     * Create a variant filter
     * @param selector The selector to receive updates
     * @param filter   The actual filter to edit
     * @param environment Whether this filter is used in a variant view, or in the filter list
     */
    public VisualVariantFilter(VariantFilterChangeListener selector, VariantFilter filter, FilterEnvironment environment)
    {
        // Must be set before setupVariableNames, because which types are available depends on the
        // environment.
        this.environment = environment;
        setupVariableNames();
        this.selector  = selector;
        this.filter    = filter;
        variableSelector = new JComboBox(variableNames);


        // Restore filter setting
        if (getIndexByType(filter.getType()) < variableNames.length) {
            variableSelector.setSelectedIndex(getIndexByType(filter.getType()));
        }

        variableSelector.addItemListener(this);
        variableSelector.setMaximumSize(new Dimension(100, 50));
        variableSelector.setMinimumSize(variableSelector.getPreferredSize());

        // Text field for free text and numerical values
        numericalField = new JTextField(1);
        numericalField.setText(filter.getValue());
        numericalField.setVisible(false);
        // getNumericalConditions calls getType, so variableSelector and realVariantType must
        // already exist at this point.
        numericalCondition = new JComboBox(getNumericalConditions());
        numericalCondition.setVisible(false);
        numericalCondition.addItemListener(this);
        numericalCondition.setMaximumSize(new Dimension(130, 25));
        numericalCondition.setPreferredSize(numericalCondition.getMaximumSize());
        filechooser = new JButton(fileAction);
        filechooser.setText("Select file");
        // A restored File filter shows its full stored path until a new file is chosen.
        if(filter.getType() == FilterType.File && !filter.getValue().isEmpty()) {
            filechooser.setText(filter.getValue());
        }
        filechooser.setVisible(false);
        filechooser.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        logicalCondition = new JComboBox(
                new String[] {
                        Equality.EQUALS.getLogicalName(), Equality.NOT_EQUALS.getLogicalName()});
        logicalCondition.setVisible(false);
        logicalCondition.addItemListener(this);
        logicalCondition.setMaximumSize(numericalCondition.getMaximumSize());
        logicalCondition.setPreferredSize(numericalCondition.getMaximumSize());
        numericalField.getDocument().addDocumentListener(this);

        conditionCombo = new JComboBox();
        conditionCombo.setVisible(false);
        conditionCombo.addItemListener(this);

        // Setup layout
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        removeFilter = new IconButton(remove, "Remove filter");
        add(removeFilter);
        add(variableSelector);
        add(logicalCondition);
        add(numericalCondition);
        add(numericalField);
        add(conditionCombo);
        add(filechooser);
        spacer = Box.createHorizontalGlue();
        add(spacer); // Padding between anything and the edge
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));

        // Runs only after every input is created and added, since it shows or hides all of them
        // and may push field values into the filter.
        updateComponentsVisibility(variableNames[variableSelector.getSelectedIndex()]);
        // Applied last so both comparison combos reflect the stored comparison, whichever one ends
        // up visible.
        setComparison(filter.getComparison().id);
    }

    /** Retrieve the comparison descriptions. Different types require different descriptions */
    private String[] getNumericalConditions()
    {
        if(getType().getComparisonType() == FilterComparisonType.Consequence) {
            return new String[] {
               Equality.EQUALS.getConsequenceName(),
               Equality.BIGGER.getConsequenceName(),
               Equality.SMALLER.getConsequenceName(),
               Equality.NOT_EQUALS.getConsequenceName(),
           };
        }
        return new String[] {
                Equality.EQUALS.getNumericalName(),
                Equality.BIGGER.getNumericalName(),
                Equality.SMALLER.getNumericalName(),
                Equality.NOT_EQUALS.getNumericalName(),
            };
    }

    /**
     * Check whether this variant filter is considered enabled
     * @return true if enabled (active filter)
     */
    public boolean isNotEmptyFilter()
    {
        return valid;
    }

    /**
     * Get filter validity.
     * @return true if the filter is correct, false otherwise
     */
    public boolean isValidFilter()
    {
        return filter.isValid();
    }

    /**
     * Reset the file chooser label when another input field is shown.
     *
     */
    private void setCorrectInput()
    {
        // Once the text field or choice combo is shown, the file chooser label returns to its
        // default.
        boolean foundOnSameField = numericalField.isVisible() || conditionCombo.isVisible();
        if (foundOnSameField) {
            filechooser.setText("Select file");
        }
    }

    /** Check what choicebox to show to the user (delete or spacer) */
    private void setCorrectChoiceBox()
    {
        // Index 0 means no filter, so the remove icon is hidden. The glue is shown for no filter
        // and for RoI, where only the fixed-width logical combo is visible and nothing else
        // stretches to fill the row.
        boolean isFilter = variableSelector.getSelectedIndex() != 0;
        removeFilter.hideIcon(!isFilter);
        spacer.setVisible(!isFilter || getType() == FilterType.RoI);
    }

    /**
     * Update the components this filter exists of
     * @param item the new item selected
     */
    private void updateComponentsVisibility(String item)
    {
        // An empty name hides every input and marks this filter as not enabled.
        if (!item.isEmpty()) {
            valid = true;
            numericalField.setToolTipText(getTooltip(getType()));
            if (getType() == FilterType.File ||
                getType() == FilterType.RoI ||
                getType() == FilterType.Phenotype ||
                getType() == FilterType.GeneNames) {
                switch (getType()) {
                    case File:
                    case RoI:
                    case Phenotype:
                    case GeneNames:
                        logicalCondition.setVisible(true);
                        filechooser.setVisible(getType() == FilterType.File);
                        break;
                }
                numericalCondition.setVisible(false);
                // Phenotype and GeneNames take free text compared with equals or not-equals; File
                // and RoI take no text.
                numericalField.setVisible(getType() == FilterType.Phenotype || getType() == FilterType.GeneNames);
                conditionCombo.setVisible(false);
            } else {
                showNumericalConditions();
                String[] conditions = VariantFilter.getConditions(getType());
                if(conditions.length == 0) {
                    numericalField.setVisible(true);
                    conditionCombo.setVisible(false);
                } else {
                    ComboBoxModel model = new DefaultComboBoxModel(conditions);
                    conditionCombo.setModel(model);
                    try {
                        // For choice-type filters the stored value is a position in the conditions
                        // list. A non-number or out-of-range value leaves the new model's default
                        // selection in place.
                        int value = Integer.parseInt(filter.getValue());
                        if(value >= 0 && value < conditions.length) {
                            conditionCombo.setSelectedIndex(value);
                        }
                    } catch(Exception e) {
                        // Not an index; keep the current selection
                    }
                    numericalField.setVisible(false);
                    conditionCombo.setVisible(true);
                }
                logicalCondition.setVisible(false);
                filechooser.setVisible(false);
                // Set the correct values in the text field
                updateFilterValues();
            }
        } else {
            valid = false;
            logicalCondition.setVisible(false);
            numericalCondition.setVisible(false);
            numericalField.setVisible(false);
            conditionCombo.setVisible(false);
            filechooser.setVisible(false);
        }
        setCorrectChoiceBox();
        setCorrectInput();
    }

    /** Show the conditions a numerical value may have */
    private void showNumericalConditions()
    {
        // The listener is detached while the model is swapped, so the selection change from
        // setModel does not overwrite the filter's comparison through itemStateChanged.
        numericalCondition.removeItemListener(this);
        numericalCondition.setModel(new DefaultComboBoxModel(getNumericalConditions()));
        numericalCondition.setSelectedIndex(Math.min(filter.getComparison().id, numericalCondition.getItemCount() - 1));
        numericalCondition.addItemListener(this);
        numericalCondition.setVisible(true);
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        if (e.getSource() == numericalCondition) {
            // The combo position is passed unchanged, so the entry order in getNumericalConditions
            // and logicalCondition is what Equality.getNumerical and getLogical receive.
            filter.setComparison(Equality.getNumerical(numericalCondition.getSelectedIndex()));
        } else if (e.getSource() == variableSelector) {
            String item = (String) variableSelector.getSelectedItem();
            // The filter's type is updated before the inputs are rebuilt, because
            // updateComponentsVisibility may write and validate values against that type.
            filter.setType(getType());
            updateComponentsVisibility(item);
        } else if(e.getSource() == conditionCombo) {
            updateFilterValues();
        } else if(e.getSource() == logicalCondition) {
            filter.setComparison(Equality.getLogical(logicalCondition.getSelectedIndex()));
        }
        selector.filterChanged(this);
    }

    /** Set a gene to allow for better filtering */
    public void setGene(Gene gene)
    {
        filter.setGene(gene);
    }

    /** Retrieve the actual filter */
    public VariantFilter getFilter()
    {
        return filter;
    }

    /** Check whether the filter accepts a given variant */
    public boolean isValidVariant(VariantGensearch var, Chromosome chromosome)
    {
        return filter.isVariantValid(var, chromosome);
    }

    /** Update actual values retrieved from the interface into the filter */
    private void updateFilterValues()
    {
        // Choice-type filters store the selected position as an integer; text filters store the
        // raw text, and the field turns red while the filter reports it invalid.
        if(conditionCombo.isVisible()) {
            filter.setInteger(conditionCombo.getSelectedIndex());
        } else {
            filter.setValue(numericalField.getText());
            {
                if (filter.isValid()) {
                    numericalField.setBackground(UIManager.getColor("TextField.background"));
                } else {
                    numericalField.setBackground(Color.red);
                }
            }
        }
    }

    /** Retrieve the value of the filter */
    public String getValue()
    {
        // File type returns the stored path because the button label holds only the file name.
        if(conditionCombo.isVisible()) {
            return ""+conditionCombo.getSelectedIndex();
        }
        if(getType() == FilterType.File) {
            return filter.getValue();
        }
        return numericalField.getText();
    }

    /** Set the index of the filter comparison */
    public void setComparison(int comparison)
    {
        // The comparison id is clamped to the last entry of each combo. For example, id 3 gives
        // logical index 1 (two entries) and numerical index 3 (four entries).
        logicalCondition.setSelectedIndex(Math.min(comparison, logicalCondition.getItemCount() - 1));
        int numericalCond = Math.min(comparison, numericalCondition.getItemCount() - 1);
        numericalCondition.setSelectedIndex(numericalCond);
    }

    /** Retrieve the selected filter comparison, logical or numerical */

    public Equality getComparison()
    {
        // The comparison comes from whichever comparison combo is currently shown.
        if(logicalCondition.isVisible()) {
            return Equality.getLogical(logicalCondition.getSelectedIndex());
        } else {
            return Equality.getNumerical(numericalCondition.getSelectedIndex());
        }
    }

    /** Change the type of filter for this filter */
    public void setType(int type)
    {
        this.variableSelector.setSelectedIndex(type);
    }

    /** Retrieve the current type of variable */
    public FilterType getType()
    {
        // Translates the combo position back to a FilterType; a position absent from the map, such
        // as -1 when nothing is selected, yields null.
        return realVariantType.get(variableSelector.getSelectedIndex());
    }

    /** Some of the filters are affected by other filters and must be fully recalculated. This method informs
     *  the user of that ;)
     */
    public boolean isAffectedByOthers()
    {
        return false;
    }

    /** Confirm that the user has selected a valid filter */
    public boolean isValidType()
    {
        return getType() != FilterType.Invalid;
    }

    /** Thread waiting for the user to fill in a textfield before notifying the listener */
    private Thread textUpdaterThread = null;

    /** Text input is updated in the text field. Launch another thread which will fire the textfield update */
    private void textInputUpdated()
    {
        // Retrigger the thread updater
        if (textUpdaterThread != null) {
            // Each edit cancels the pending update, so typing "0.05" quickly produces one update
            // 300 ms after the last key.
            textUpdaterThread.interrupt();
        }
        textUpdaterThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    // Interruption during the wait means a newer edit arrived; that newer thread
                    // applies the text instead.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        updateFilterValues();
                        selector.filterChanged(me);
                    }
                });
            }
        });
        textUpdaterThread.start();
    }

    @Override
    public void changedUpdate(DocumentEvent evt)
    {
        textInputUpdated();
    }

    @Override
    public void insertUpdate(DocumentEvent evt)
    {
        textInputUpdated();
    }

    @Override
    public void removeUpdate(DocumentEvent evt)
    {
        textInputUpdated();
    }

    /** Remove the selector */
    public void removeUpdateListener()
    {
        selector = null;
    }
}
