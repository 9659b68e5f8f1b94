/*
 * Editable table model over a list of stored variants. getValueAt turns each VariantStored into
 * thirteen display columns, and on the first read it computes the genomic HGVS name and caches it
 * on the entry. setValueAt writes user edits straight back into the same VariantStored objects.
 * getCellEditor supplies combo-box editors for the prediction, type and zygosity columns.
 * isCellEditable locks validated rows, and isValid checks that every row has a gene, a genomic
 * HGVS name and a chromosome name.
 */
package genetics.apps.visualization.viewer.gui.tools.reporting;

import genetics.lib.data.genes.Gene;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.data.variants.VariantStored.Zygosity;
import genetics.lib.gui.Icons;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.variants.data.VariantGensearch.MarkedType;
import genetics.lib.tools.NumericalString;
import genetics.lib.tools.enums.ValidationState;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;
import genetics.lib.tools.variants.VariantTools.ConsequenceType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.table.TableCellEditor;

public class VariantSavingModel extends TableModel<VariantStored> {

    private final List<VariantStored> entries;
    /**
     * The column names, the preferred widths and the index constants below are parallel: position
     * i in each array belongs to the constant equal to i, so changing a column means changing all
     * three.
     */
    private final String columns[] = new String[]{"V.", "Chr.", "Pos", "Genomic", "Coding", "Protein", "Frequency", "Gene", "Transcript", "Prediction", "Type", "Known", "Zygosity"};
    private final int preferedSizes[] = new int[]{5, 5, 20, 30, 35, 30, 15, 30, 35, 30, 40, 30, 25};
    // Columns indexes
    public final static int VALIDATED = 0;
    public final static int CHR = 1;
    public final static int POSITION = 2;
    private final static int GENOMIC_HGVS = 3;
    private final static int CODING_HGVS = 4;
    private final static int PROTEIN_HGVS = 5;
    private final static int FREQUENCY = 6;
    private final static int GENE = 7;
    private final static int TRANSCRIPT = 8;
    private final static int PREDICTION = 9;
    private final static int TYPE = 10;
    private final static int KNOWN = 11;
    private final static int ZYGOSITY = 12;

    public VariantSavingModel(List<VariantStored> variants) {
        // Copies the list but not its elements. Edits made through setValueAt change the caller's
        // VariantStored objects, while the caller's list itself is never modified.
        entries = new ArrayList<VariantStored>(variants.size());
        for (VariantStored v : variants) {
            entries.add(v);
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Each class should match the value that getValueAt returns for that column, because the
        // table chooses its renderer, and a sorter its comparison, from it. POSITION, for example,
        // yields an int boxed to Integer.
        switch (columnIndex) {
            case VALIDATED:
                return ImageIcon.class;
            case CHR:
                return NumericalString.class;
            case POSITION:
                return Integer.class;
            case FREQUENCY:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public String[] getColumnNames() {
        return columns;
    }

    @Override
    public int[] getPreferedSizes() {
        return preferedSizes;
    }

    @Override
    public int getRowCount() {
        if (entries == null) {
            return 0;
        } else {
            return entries.size();
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        VariantStored entry = entries.get(rowIndex);
        switch (columnIndex) {
            case VALIDATED:
                // Only the Validated and Rejected states get an icon; any other state returns null
                // and leaves the cell blank.
                if (entry.getValidationState() == ValidationState.Validated) {
                    return Icons.getYes();
                } else if (entry.getValidationState() == ValidationState.Rejected) {
                    return Icons.getNo();
                } else {
                    return null;
                }
            case CHR:
                return new NumericalString(entry.getChromosomeName());
            case POSITION:
                // Displays the stored position plus one, so a stored 99 shows as 100.
                return entry.getPosition() + 1;
            case GENOMIC_HGVS:
                // Computed once from the entry and stored on it, so later reads, isValid and any
                // user edit all see the same value.
                if (entry.getGenomicHGVS() == null) {
                    entry.setGenomicHGVS(HGVSDNA.getGenomicName(entry));
                }
                return entry.getGenomicHGVS();
            case CODING_HGVS:
                return entry.getCodingHGVS();
            case PROTEIN_HGVS:
                return entry.getProteinHGVS();
            case GENE:
                return entry.getGene();
            case FREQUENCY:
                return entry.getFrequency();
            case TRANSCRIPT:
                return entry.getTranscript();
            case PREDICTION:
                if (entry.getWorstConsequence() != null) {
                    return VariantTools.getConsequenceName(entry.getWorstConsequence().getType());
                } else {
                    return "";
                }
            case TYPE:
                return entry.getType().name;
            case KNOWN:
                return entry.getCustomKnownName();
            case ZYGOSITY:
                return entry.getZygosity().name;
            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // A Validated row is read-only in every column. Other rows can be edited in every column
        // except POSITION and FREQUENCY.
        VariantStored entry = entries.get(rowIndex);

        // Validated variants are read-only
        if (entry.getValidationState() == ValidationState.Validated) {
            return false;
        } else {
            switch (columnIndex) {
                case POSITION:
                    return false;
                case FREQUENCY:
                    return false;
                default:
                    return true;
            }
        }

    }

    @Override
    public TableCellEditor getCellEditor(int column) {

        if (column == PREDICTION) {
            // Add the full list of predictions
            String predictions[] = new String[ConsequenceType.NO_CONSEQUENCE.type];
            for (int i = 0; i < predictions.length; i++) {
                predictions[i] = VariantTools.getConsequenceName(ConsequenceType.getConsequence(i));
            }
            return new DefaultCellEditor(new JComboBox(predictions));
        } else if (column == TYPE) {
            // This editor hands back MarkedType constants, which is the type setValueAt casts to
            // for TYPE.
            return new DefaultCellEditor(new JComboBox(MarkedType.values()));
        } else if (column == ZYGOSITY) {
            // Offers the zygosity enum names as plain strings; setValueAt maps the chosen string
            // back to the enum by name.
            return new DefaultCellEditor(new JComboBox(new String[]{VariantStored.Zygosity.UNKNOWN.name(), VariantStored.Zygosity.HOMOZYGOUS.name(), 
                VariantStored.Zygosity.HETEROZYGOUS.name(), VariantStored.Zygosity.HEMIZYGOUS.name()}));
        } else {
            return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        VariantStored entry = entries.get(rowIndex);
        switch (columnIndex) {
            case CHR:
                // Chromosome edits go through toString, so the editor's value type does not
                // matter.
                entry.setChromosome(aValue.toString());
                break;
            case GENOMIC_HGVS:
                entry.setGenomicHGVS((String) aValue);
                break;
            case CODING_HGVS:
                entry.setCodingHGVS((String) aValue);
                break;
            case PROTEIN_HGVS:
                entry.setProteinHGVS((String) aValue);
                break;
            case GENE:
                // Replaces every gene on the variant with a single Gene. Both of its name
                // arguments get the typed text, and its other arguments are null or 0.
                Gene g = new Gene(null, null, (String) aValue, (String) aValue, 0, 0);
                entry.setGenes(new Gene[]{g});
                break;
            case TRANSCRIPT:
                entry.setTranscript((String) aValue);
                break;
            case PREDICTION:
                // Looks for the consequence type whose getName equals the chosen text. On a match
                // it changes the type of the existing worst consequence, or creates one if there
                // is none, and stops searching. Text that matches no type leaves the variant
                // unchanged.
                for (int i = 0; i < ConsequenceType.NO_CONSEQUENCE.type; i++) {
                    if (aValue.equals(ConsequenceType.getConsequence(i).getName())) {
                        Consequence cons = entry.getWorstConsequence();
                        if (cons == null) {
                            cons = new Consequence(ConsequenceType.getConsequence(i), null);
                        }
                        cons.setType(ConsequenceType.getConsequence(i));
                        entry.setWorstConsequence(cons);
                        fireTableCellUpdated(rowIndex, columnIndex);
                        break;
                    }
                }
                break;
            case TYPE:
                entry.setType((MarkedType) aValue);
                break;
            case KNOWN:
                entry.setCustomKnownName((String) aValue);
                break;
            case ZYGOSITY: {
                // Starts at UNKNOWN, so choosing UNKNOWN and entering unrecognised text both store
                // UNKNOWN.
                Zygosity type = Zygosity.UNKNOWN;
                if (aValue.equals(Zygosity.HOMOZYGOUS.name())) {
                    type = Zygosity.HOMOZYGOUS;
                } else if (aValue.equals(Zygosity.HETEROZYGOUS.name())) {
                    type = Zygosity.HETEROZYGOUS;
                } else if (aValue.equals(Zygosity.HETEROZYGOUS.name())) {
                    type = Zygosity.HETEROZYGOUS;
                } else if (aValue.equals(Zygosity.HEMIZYGOUS.name())) {
                    type = Zygosity.HEMIZYGOUS;
                }
                entry.setZygosity(type);
                break;
            }
            default:
                // Do nothing
                break;
        }

        // Fired after every branch, including columns where nothing changed, so the view repaints
        // the edited cell.
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public VariantStored getEntry(int line) {
        return entries.get(line);
    }

    public boolean isValid() {
        // An empty list is never valid. Otherwise every row must have a non-empty gene, genomic
        // HGVS name and chromosome name, and the first row that fails ends the check.
        if (entries.size() == 0) {
            return false;
        }

        for (int i = 0; i < entries.size(); i++) {
            VariantStored e = entries.get(i);

            // Reads the genomic name through getValueAt, so a missing name is computed and cached
            // before it is tested.
            if (e.getGene().isEmpty() || ((String) getValueAt(i, GENOMIC_HGVS)).isEmpty()) {
                return false;
            }

            if (e.getChromosomeName().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isCellPercentage(int x, int y) {
        // Only the FREQUENCY column is flagged as a percentage; x is compared as the column, and
        // the second argument is ignored.
        return x == FREQUENCY;
    }

    @Override
    public boolean isSortable() {
        return true;
    }
}
