/*
 * Shows the region groups held by a shared RegionsOfInterest object in a sortable table inside a
 * non-modal dialog, and lets the user import, delete, group, split and switch them on or off.
 * Regions come from three sources: transcripts chosen in a GeneImporter, which reach changed();
 * BED files; and the region set of another project file. Every action converts the selected view
 * rows to model indexes, edits the shared regions object, then calls fireTableDataChanged on the
 * model. That event reaches tableChanged(), which puts the new row count in the title. The table
 * and model are built in content(), so the actions only work after content() has run.
 */
package genetics.apps.framework.gui.tools.roi;

import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.framework.gui.widgets.filechooser.ProjectFileChooserSidePanel;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.tables.TableMouseListener;
import genetics.lib.resources.genome.Chromosome;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class RegionsOfInterestManager extends AbstractNonModalDialog implements ChangeListener<GeneImporter>, TableModelListener {

    private static final String TITLE = "Regions of interest manager";
    private JTable table;
    private RegionsOfInterestModel model;
    /**
     * Gives the anonymous actions below a handle on the dialog, because inside them `this` is the
     * action itself.
     */
    private final RegionsOfInterestManager me = this;
    private final RegionsOfInterest regions;
    private final File baseFolder;
    /**
     * Not used here except to pass it to each GeneImporter this dialog opens.
     */
    private final boolean advanced;

    public RegionsOfInterestManager(JFrame root, RegionsOfInterest regions, File baseFolder, boolean advanced) {
        super(root, TITLE, 1);
        this.regions = regions;
        this.baseFolder = baseFolder;
        this.advanced = advanced;
    }
    /**
     * Opens the importer with this dialog in both roles it takes. The chosen transcripts are
     * turned into regions by changed(), not by this action.
     */
    private final AbstractAction importGene = new AbstractAction("Import gene", Icons.getWeb()) {
        public void actionPerformed(ActionEvent event) {
            GeneImporter selector = new GeneImporter(me, me, baseFolder, advanced);
            selector.showDialog();
        }
    };
    private final AbstractAction addBed = new AbstractAction("Import bed file", Icons.getOpenFile()) {
        public void actionPerformed(ActionEvent event) {
            JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled(true);
            ArrayList<String> endings = new ArrayList<String>();
            endings.add(".bed");
            EndingFileFilter filter = new EndingFileFilter(endings);
            fc.setFileFilter(filter);
            int returnVal = fc.showOpenDialog(me);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // Each file is added on its own. A file that addBED rejects shows an error, and
                // the loop still goes on to the remaining files.
                for (File file : fc.getSelectedFiles()) {

                    if (!regions.addBED(file)) {
                        JOptionPane.showMessageDialog(me,
                                "<html>The specified bed file contains nos tracks <br>" + file.getAbsolutePath() + "<br>Please verify the file format.</html>",
                                "File input error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
                // The table is refreshed once after all files, so regions from the files that
                // loaded show up even if others failed.
                model.fireTableDataChanged();
            }
        }
    };
    private final AbstractAction delete = new AbstractAction("Delete", Icons.getDeleteIcon()) {
        public void actionPerformed(ActionEvent event) {
            int[] selected = table.getSelectedRows();
            for (int i = 0; i < selected.length; i++) {
                // The table is sortable, so view rows must be mapped to model rows before they
                // index into regions.
                selected[i] = table.convertRowIndexToModel(selected[i]);
            }

            // Deleting from the highest index down keeps the lower indexes valid. With rows 2 and
            // 5 selected, deleting 5 first leaves 2 in place. Deleting 2 first would move the old
            // row 5 to 4.
            Arrays.sort(selected);
            for (int i = selected.length - 1; i >= 0; i--) {
                regions.deleteRegion(selected[i]);
            }
            model.fireTableDataChanged();
        }
    };

    @Override
    protected void die() {
    }
    /**
     * If any selected row is active, every selected row is deactivated; otherwise all are
     * activated. With one active and one inactive row, both end up inactive. The popup applies the
     * same rule to choose between the labels "Activate" and "Deactivate", so the label matches the
     * effect.
     */
    private final AbstractAction flipActivation = new AbstractAction() {
        public void actionPerformed(ActionEvent event) {
            int[] selected = table.getSelectedRows();
            for (int i = 0; i < selected.length; i++) {
                selected[i] = table.convertRowIndexToModel(selected[i]);
            }

            Arrays.sort(selected);
            boolean activate = true;
            for (int i = selected.length - 1; i >= 0; i--) {
                if (regions.isRegionActivated(selected[i])) {
                    activate = false;
                    break;
                }
            }

            for (int i = selected.length - 1; i >= 0; i--) {
                regions.setSourceIsActivated(selected[i], activate);
            }
            model.fireTableDataChanged();
        }
    };
    /**
     * Works on the single selected row. The popup offers this entry only when exactly one row is
     * selected and that row has more than one source.
     */
    private final AbstractAction split = new AbstractAction("Split group") {
        public void actionPerformed(ActionEvent e) {
            int row = table.convertRowIndexToModel(table.getSelectedRow());
            regions.splitGroup(row);
            model.fireTableDataChanged();
        }
    };
    private final AbstractAction group = new AbstractAction("Group regions") {
        public void actionPerformed(ActionEvent e) {
            List<Integer> indexes = new ArrayList<Integer>();
            // getSelectedRows is in view order, so after conversion the list follows the visible
            // sorting, not model order.
            for (int index : table.getSelectedRows()) {
                indexes.add(table.convertRowIndexToModel(index));
            }

            regions.mergeGroups(indexes);
            model.fireTableDataChanged();
        }
    };
    /**
     * Lets the user pick a .ngs project file and merges that project's regions into the current
     * set.
     */
    private final AbstractAction importProject = new AbstractAction("Import from project", Icons.getOpenFile()) {
        public void actionPerformed(ActionEvent e) {
            JFileChooser fc = new JFileChooser();
            ArrayList<String> endings = new ArrayList<String>();
            endings.add(".ngs");
            EndingFileFilter filter = new EndingFileFilter(endings);
            fc.setFileFilter(filter);
            fc.setAccessory(new ProjectFileChooserSidePanel(fc));

            int returnVal = fc.showOpenDialog(me);
            File file = null;
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                file = fc.getSelectedFile();
                XMLProject project = new XMLProject(file.getAbsolutePath(), true);
                // The project is opened only to find its RoI file and its folder and name, and is
                // closed before the merge. The merge then works only on the loaded
                // RegionsOfInterest.
                RegionsOfInterest roi = new RegionsOfInterest(new File(project.getRoILocation()), project.getFolder() + File.separatorChar + project.getFileName());
                project.closeProject();
                regions.addMissingRegions(roi);
                model.fireTableDataChanged();
            }
        }
    };
    /**
     * Reads the triggering MouseEvent from this action's "event" value, so that value must be set
     * before the action runs.
     */
    private final AbstractAction popup = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent event) {
            MouseEvent e = (MouseEvent) getValue("event");
            int index = table.rowAtPoint(e.getPoint());
            // A right-click on an unselected row replaces the selection with that row. A click
            // inside an existing selection keeps it, so the menu acts on every selected row.
            if (!table.getSelectionModel().isSelectedIndex(index)) {
                table.getSelectionModel().setSelectionInterval(index, index);
            }
            JPopupMenu menu = new JPopupMenu();
            boolean activate = true;
            for (int row : table.getSelectedRows()) {
                if (regions.isRegionActivated(table.convertRowIndexToModel(row))) {
                    activate = false;
                    break;
                }
            }

            JMenuItem flipActivationEntry = new JMenuItem(flipActivation);
            if (activate) {
                flipActivationEntry.setText("Activate");
            } else {
                flipActivationEntry.setText("Deactivate");
            }
            menu.add(flipActivationEntry);

            // Split is shown for a single row that has more than one source, Group for two or more
            // rows. Delete is always shown.
            if (table.getSelectedRowCount() == 1) {
                int row = table.convertRowIndexToModel(table.getSelectedRow());
                if (regions.getRegionSources(row) > 1) {
                    menu.add(split);
                }
            } else if (table.getSelectedRowCount() > 1) {
                menu.add(group);
            }
            menu.addSeparator();
            menu.add(new JMenuItem(delete));

            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    };

    @Override
    protected JPanel content() {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));


        model = new RegionsOfInterestModel(regions);
        // The model is created here, not in the constructor, and the actions rely on both the
        // model and the table.
        table = TableModel.createTable(model);
        table.addMouseListener(new TableMouseListener(null, popup));
        // Registering the dialog as a listener means every fireTableDataChanged, from any action
        // or from changed(), also updates the row count in the title.
        model.addTableModelListener(this);
        JScrollPane scroll = new JScrollPane(table);
        content.add(scroll);
        content.add(SwingTools.createHorizontalSeparator());
        content.add(SwingTools.createRightAlignedLine(new JButton(importGene)));
        content.add(SwingTools.createHorizontalSeparator());
        content.add(SwingTools.createRightAlignedLine(new JButton(addBed)));
        content.add(SwingTools.createHorizontalSeparator());
        content.add(SwingTools.createRightAlignedLine(new JButton(importProject)));
        // The close button uses the inherited escape action, with its own text and icon.
        JButton closeButton = new JButton(escape);
        closeButton.setText("Close");
        closeButton.setIcon(Icons.getCloseIcon());
        content.add(SwingTools.createRightAlignedLine(closeButton));

        // The title is set once here, because the listener only reacts to later changes.
        updateTitle();
        return (content);
    }

    @Override
    protected void setupData() {
    }

    /**
     * Builds the label shown for a transcript from the import options. Names ending in "-ALL" get
     * " (Full)" whatever the flags are. For "ABC": with no UTR and split introns it gives "ABC(No
     * UTR,Introns split)"; with UTRs and no introns it returns "ABC" unchanged.
     */
    private String getTranscriptUserName(Transcript transcript, boolean onlyIntrons, boolean includeIntrons, boolean includeUTR, boolean splitExonsAndIntrons) {
        String name = transcript.getName();
        if (name.endsWith("-ALL")) {
            return (name + " (Full)");
        }
        if (onlyIntrons) {
            name += "(Introns)";
        } else if (includeIntrons && includeUTR) {
            if (splitExonsAndIntrons) {
                name += "(Full, split)";
            } else {
                name += "(Full)";
            }
        } else if (includeIntrons || !includeUTR) {
            name += "(";
            if (!includeUTR) {
                name += "No UTR";
                if (includeIntrons) {
                    name += ",";
                }
            }
            if (includeIntrons) {
                name += "Introns";
                if (splitExonsAndIntrons) {
                    name += " split";
                }
            }
            name += ")";
        }
        return (name);
    }

    /**
     * Creates one new group for each import. It is named after the transcript when there is
     * exactly one, otherwise after the count, for example "3 transcripts". Each transcript then
     * becomes one RegionOfInterest spanning its gene's start to stop, with subregions that depend
     * on the options, and is added to that group.
     */
    public void changed(GeneImporter selector) {
        List<Transcript> transcripts = selector.getTranscripts();
        boolean includeIntrons = selector.includeIntrons();
        boolean includeUTR = selector.includeUTRs();
        boolean onlyIntrons = selector.onlyIntrons();
        boolean splitExonsAndIntrons = selector.splitExonsAndIntrons();
        int margin = selector.getMargin();

        // With an empty transcript list, this still adds a group named "0 transcripts" that has no
        // genes in it.
        String nameGroup = transcripts.size() + " transcripts";
        if (transcripts.size() == 1) {
            nameGroup = getTranscriptUserName(transcripts.get(0), onlyIntrons, includeIntrons, includeUTR, splitExonsAndIntrons);
        }
        int groupIndex = regions.addRegion(nameGroup);

        for (Transcript transcript : transcripts) {
            Gene gene = transcript.getGene();
            String geneName = gene.getName();
            Chromosome chromosome = gene.getChromosome();
            String geneId = gene.getId();
            String transcriptId = transcript.getId();
            String name = getTranscriptUserName(transcript, onlyIntrons, includeIntrons, includeUTR, splitExonsAndIntrons);
            List<RegionOfInterest<? extends Region>> regionList = new ArrayList<RegionOfInterest<? extends Region>>();
            RegionOfInterest<Region> region = new RegionOfInterest<Region>(name, gene.getChromosome(), gene, gene.getStart(), gene.getStop());
            List<Region> regionsList = new ArrayList<Region>();
            if (onlyIntrons) {
                regionsList.addAll(loadIntrons(margin, transcript, gene));
            } else if (includeIntrons) {
                if (splitExonsAndIntrons) {
                    regionsList.addAll(loadIntrons(margin, transcript, gene));
                    regionsList.addAll(loadExons(includeUTR, margin, transcript, gene));
                } else {
                    // In this mode the whole transcript becomes a single subregion, widened by the
                    // margin on both sides. It is added directly, which leaves regionsList empty.
                    // The start is clamped at 0: a start of 50 with a margin of 100 gives 0.
                    Region subregion = new Region(Math.max(0, transcript.getStart() - margin), transcript.getStop() + margin, gene.getName());
                    region.addSubregion(subregion);
                }
            } else {
                regionsList.addAll(loadExons(includeUTR, margin, transcript, gene));
            }
            // In the split mode, introns and exons are added in two separate batches, so sorting
            // by start puts the subregions back in genomic order.
            Collections.sort(regionsList, new Comparator<Region>() {
                public int compare(Region first, Region second) {
                    return first.getStart() - second.getStart();
                }
            });

            for (Region tempRegion : regionsList) {
                region.addSubregion(tempRegion);
            }
            regionList.add(region);
            regions.addGene(groupIndex, regionList, name, geneName, chromosome, geneId, transcriptId);
        }
        model.fireTableDataChanged();
    }

    /**
     * Without UTRs, only each exon's coding bounds are kept. An exon whose chosen start equals its
     * stop is skipped, but it keeps its slot in the numbering, so numbers stay tied to exon
     * position.
     */
    private List<Region> loadExons(boolean includeUTR, int margin, Transcript transcript, Gene gene) {
        List<Region> regions = new ArrayList<Region>();
        for (int i = 0; i < transcript.getExons(); i++) {
            Exon exon = transcript.getExon(i);
            int start = exon.getStart();
            int stop = exon.getStop();
            if (!includeUTR) {
                start = exon.getCodingStart();
                stop = exon.getCodingStop();
            }
            if (start == stop) {
                continue;
            }
            String exonName = gene.getName() + "_ex";
            if (gene.isReverse()) {
                // On reverse genes, exons are numbered from the other end. With 5 exons, index 0
                // becomes "_ex5"; on a forward gene it would be "_ex1".
                exonName += (transcript.getExons() - i);
            } else {
                exonName += (i + 1);
            }
            if (exon.isUtr()) {
                exonName += "_UTR";
            }
            Region subregion = new Region(Math.max(0, start - margin), stop + margin, exonName);
            regions.add(subregion);
        }
        return (regions);
    }

    /**
     * Intron i runs from the stop of exon i to the start of exon i+1, so n exons give at most n-1
     * introns. Gaps of zero length are skipped.
     */
    private List<Region> loadIntrons(int margin, Transcript transcript, Gene gene) {
        List<Region> regions = new ArrayList<Region>();
        for (int i = 0; i < transcript.getExons() - 1; i++) {
            int start = transcript.getExon(i).getStop();
            int stop = transcript.getExon(i + 1).getStart();
            if (start == stop) {
                continue;
            }

            String exonName = gene.getName() + "_intron";
            if (gene.isReverse()) {
                // Reverse numbering counts down from n-1. With 5 exons, index 0 is "_intron4" and
                // index 3 is "_intron1".
                exonName += (transcript.getExons() - 1 - i);
            } else {
                exonName += (i + 1);
            }
            Region subregion = new Region(Math.max(0, start - margin), stop + margin, exonName);
            regions.add(subregion);
        }
        return regions;
    }

    @Override
    protected Dimension getDialogSize() {
        return new Dimension(700, 500);
    }

    private void updateTitle() {
        // Uses the table's row count, so the title reflects the rows the table currently reports.
        setTitle(TITLE + ", " + table.getRowCount() + " RoIs");
    }

    public void tableChanged(TableModelEvent event) {
        updateTitle();
    }
}
