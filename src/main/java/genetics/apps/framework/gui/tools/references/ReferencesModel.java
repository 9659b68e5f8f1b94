/*
 * Table model that exposes a ReferenceManagerXML list as rows, one per reference, in six columns:
 * species, version, chromosome, gene, position and file name. The constructor registers the model
 * as a listener on the manager, and each update is forwarded as a whole-table change event to the
 * listeners added through addListener. getRowColor marks unusable references first and logical
 * duplicates of another row second. Values written through setValueAt go straight into the
 * reference, which is then saved at once.
 */
package genetics.apps.framework.gui.tools.references;

import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;

public class ReferencesModel extends TableModel<FrameWorkReference> implements DataUpdatedListener {

    private ReferenceManagerXML references;
    /**
     * The column names and preferedSizes are parallel arrays whose positions must match the
     * SPECIES..FILE constants below.
     */
    private String[] colums = new String[]{
        "Species",
        "Version",
        "Chromosome",
        "Gene",
        "Position",
        "File"
    };
    private int[] preferedSizes = new int[]{
        30,
        20,
        20,
        60,
        50,
        50
    };

    private List<TableModelListener> listeners = new ArrayList<>();

    public ReferencesModel(ReferenceManagerXML references) {
        this.references = references;
        references.addListener(this);
    }

    @Override
    public String[] getColumnNames() {
        return colums;
    }

    @Override
    public int[] getPreferedSizes() {
        return preferedSizes;
    }

    private static final int SPECIES = 0;
    private static final int VERSION = 1;
    private static final int CHR = 2;
    private static final int GENE = 3;
    private static final int POSITION = 4;
    private static final int FILE = 5;

    public FrameWorkReference getReference(int index) {
        return references.getReference(index);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Each value is cast to its column's type: Species and Chromosome values are stored by
        // name and the position as an Integer. The FILE column or an unknown column changes
        // nothing but still triggers a save.
        FrameWorkReference ref = references.getReference(rowIndex);
        switch (columnIndex) {
            case SPECIES:
                ref.setSpecies(((Species) aValue).getName());
                break;
            case VERSION:
                ref.setVersion((String) aValue);
                break;
            case CHR:
                ref.setChromosome(((Chromosome) aValue).getName());
                break;
            case GENE:
                ref.setGene((String) aValue);
                break;
            case POSITION:
                ref.setOffset((Integer) aValue);
                break;
            default:
                break;
        }
        references.saveChanges();
    }

    @Override
    public TableCellEditor getCellEditor(int columnIndex) {
        TableCellEditor editor = super.getCellEditor(columnIndex);
        switch (columnIndex) {
            case SPECIES:
                // The species column edits through a combo box of every known species, matching
                // the Species cast in setValueAt; other columns keep the superclass editor.
                JComboBox<Species> species = new JComboBox<>(Species.getAllSpecies());
                editor = new DefaultCellEditor(species);
                break;
            default:
        }
        return editor;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        FrameWorkReference ref = references.getReference(rowIndex);
        switch (columnIndex) {
            case SPECIES:
                return ref.getSpecies();
            case VERSION:
                return ref.getVersion();
            case CHR:
                Chromosome chr = ref.getChromsome();
                // An id of -1 marks a chromosome that could not be resolved, so a Chromosome built
                // from the stored name is shown instead.
                if (chr.getId() == -1) { // missing?
                    chr = new Chromosome(ref.getChromosomeName());
                }
                return chr;
            case GENE:
                return ref.getGene();
            case POSITION:
                return ref.getOffset();
            case FILE:
                // Only the file name is shown, without its directory.
                return new File(ref.getAbsoluteFile()).getName();
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // FILE and the other text columns fall back to String.
        switch (columnIndex) {
            case CHR:
                return Chromosome.class;
            case POSITION:
                return Integer.class;
        }
        return String.class;
    }

    @Override
    public int getColumnCount() {
        return colums.length;
    }

    @Override
    public int getRowCount() {
        return references.getReferences();
    }

    public void addListener(TableModelListener listener) {
        listeners.add(listener);
    }

    @Override
    public void dataUpdated(Object source) {
        // An event built with only the source covers all rows, so the table redraws everything and
        // picks up rows that were added or removed.
        TableModelEvent event = new TableModelEvent(this);
        for (TableModelListener listener : listeners) {
            listener.tableChanged(event);
        }
    }

    @Override
    public Color getRowColor(int rowIndex) {
        FrameWorkReference ref = references.getReference(rowIndex);
        // Unusable takes precedence over duplicate, and null leaves the row's default colour.
        if (ref.isUsable() == false) {
            return Colors.LIGHT_RED;
        } else if (isDuplicate(rowIndex)) {
            return Colors.ORANGE;
        }
        return null;
    }

    private boolean isDuplicate(int rowIndex) {
        FrameWorkReference ref = references.getReference(rowIndex);
        // Linear scan that compares the row against every other row with equalsLogical, so
        // colouring all rows costs time quadratic in the number of references. A row never counts
        // as a duplicate of itself.
        for (int i = 0; i < getRowCount(); i++) {
            if (i != rowIndex) {
                FrameWorkReference otherRef = references.getReference(i);
                if (ref.equalsLogical(otherRef)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isSortable() {
        return true;
    }
}
