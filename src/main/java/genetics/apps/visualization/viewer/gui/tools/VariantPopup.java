/*
 * Builds the right-click popup menu for the base currently selected in the sequence viewer.
 * getPopup stores the controller in a field and asks it for the variants at that base. With no
 * variants it builds a neutral menu: the genomic position, plus coding and protein names for
 * visible protein transcripts. Otherwise each variant gets a block with a copyable title, external
 * info links, marking, sequence-filter entries and per-transcript consequences. Gene selection
 * loads details on a background thread, then closes the shared progress monitor back on the event
 * dispatch thread.
 */
package genetics.apps.visualization.viewer.gui.tools;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.alignments.filters.Filter;
import genetics.lib.data.alignments.filters.VariantSequenceFilter;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.HtmlTools;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.HGVSProtein;
import genetics.lib.tools.variants.ProteinTools;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

public class VariantPopup {
    /**
     * Set on every getPopup call and read by every instance helper, including the menu actions
     * when they are clicked later, so those actions use whichever controller was passed last.
     */
    private ViewerController controller;
    /**
     * Created by a gene-selection action when it is clicked and closed in geneSelected; each new
     * selection replaces it.
     */
    private ProgressMonitor pm;

    /**
     * Runs on its own thread and loads the gene details there; the selection itself is then
     * queued on the event dispatch thread.
     */
    private class GeneSelectorThread implements Runnable {
        private final Gene gene;

        public GeneSelectorThread(Gene gene) {
            this.gene = gene;
        }

        @Override
        public void run() {
            // Loading happens here, off the event dispatch thread, so the interface is not
            // blocked; selecting the gene and any error dialog must run on the event dispatch
            // thread, hence invokeLater.
            controller.getGenes().loadGeneDetails(gene);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The boolean from selectGene decides in geneSelected whether an error dialog
                    // follows the closing of the progress monitor.
                    geneSelected(controller.selectGene(gene));
                }
            });
        }
    }

    /**
     * Menu action that opens the system browser on the gene source's transcript search page for
     * one transcript.
     */
    private class OpenTranscript extends AbstractAction {
        private final Transcript transcript;

        public OpenTranscript(Transcript transcript) {
            this.transcript = transcript;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String searchUrl = controller.getGenes().getTranscriptSearchUrl();

            // The URL is plain concatenation, so the search URL must end exactly where the
            // transcript id belongs.
            SwingTools.openBrowser(searchUrl + transcript.getId());
        }
    }

    private void geneSelected(boolean success) {
        // The monitor is closed before the success check, so it goes away whether or not loading
        // worked.
        pm.close();
        if (!success) {
            JOptionPane.showMessageDialog(null, "Could not load details, check gene source connection.", "Source error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Used when the selected base carries no variants; a variant object is built for the bare
     * position so that the genes it touches can be offered for selection.
     */
    private void createNeutralMenu(JPopupMenu menu) {
        VariantGensearch var = new VariantGensearch(controller.getSelectedBase());
        // Fills the variant's affected genes from the controller's gene set; addGeneSelectionMenu
        // reads them right after.
        VariantTools.setAffectedGenesForVariant(var, controller.getGenes(), null);

        addGeneSelectionMenu(menu, var);

        // The selected base is shifted by one before formatting, e.g. selected base 99 is shown as
        // genomic position 100.
        JMenuItem hgvsName = new JMenuItem(HGVSDNA.getGenomicPosition(controller.getSelectedBase()+1));
        // Disabled items serve as read-only labels in the menu.
        hgvsName.setEnabled(false);
        menu.add(hgvsName);

        Gene gene = controller.getSelectedGene();

        // With an empty list the "Filter on variant" entry, which needs exactly one variant, is
        // never added; only the invert and remove entries can appear, and only while a variant
        // filter is active.
        addVariantFilterMenu(menu,new ArrayList<>());

        // The loop index is also the transcript index passed to HGVSDNA.getCodingName, so it must
        // stay a transcript index rather than a count of shown transcripts.
        for (int i = 0; i < gene.getTranscripts(); i++) {
            Transcript transcript = gene.getTranscript(i);
            // Only visible protein transcripts whose start-to-stop range contains the position are
            // listed; both ends are inclusive.
            if (transcript.getType() == Transcript.Type.Protein && var.getPosition() >= transcript.getStart() && var.getPosition() <= transcript.getStop() && transcript.isVisible()) {
                menu.addSeparator();

                JMenuItem transcriptTitle = new JMenuItem(new OpenTranscript(transcript));
                transcriptTitle.setText(HtmlTools.getHtmlLink(transcript.getName()));
                transcriptTitle.setIcon(Icons.getEnsembl());
                menu.add(transcriptTitle);

                String hgvs = HGVSDNA.getCodingName(var,gene,i);
                String protein = HGVSProtein.getName(controller.getReference(),transcript,gene.getChromosome().getName(),var);

                // The protein name is appended after a comma only when one was produced, so
                // non-coding positions show the coding name alone.
                if (!protein.isEmpty()) {
                    hgvs+=", "+protein;
                }

                JMenuItem hgvsCodingName = new JMenuItem(hgvs);
                hgvsCodingName.setEnabled(false);
                menu.add(hgvsCodingName);
            }
        }
    }

    /**
     * Returns an action labelled with a square in the marking type's colour followed by the type's
     * name; clicking it records the mark in the controller's variant cache.
     */
    private AbstractAction markVariant(final VariantGensearch variant, final VariantGensearch.MarkedType type) {
        String name = "<html>"+HtmlTools.createHtmlColoredText("&#x25A0;",type.color)+" "+type.name+"</html>";

        AbstractAction mark = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                controller.getVariantCache().markVariant(variant,type);
            }
        };

        return mark;
    }

    /**
     * The clipboard text is fixed when the menu is built, and it is the plain name, not the HTML
     * label shown on the item.
     */
    private void makeCopyable(JMenuItem menu, final String name) {
        final StringSelection string = new StringSelection(name);

        menu.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(string,null);
            }
        });
    }

    /**
     * Collects one info action from each plugin that is available and can open this variant.
     * Returns null when none qualify, a plain item for exactly one, and a submenu otherwise, so
     * callers must check for null. The transcript may be null.
     */
    public static JMenuItem getVariantInfoMenu(List<AbstractVariantsPlugin> plugins, VariantGensearch variant, Transcript transcript) {
        List<Action> actions = new ArrayList<>();

        for (AbstractVariantsPlugin plugin : plugins) {
            if (plugin.isAvailable() && plugin.opensVariant(variant)) {
                actions.add(plugin.createVariantInfoAction(variant,transcript));
            }
        }

        if (actions.isEmpty()) {
            return null;
        }

        if (actions.size() == 1) {
            return new JMenuItem(actions.get(0));
        }

        String menuTitle = "Open ";
        // A null or empty id falls back to a generic title, e.g. id "rs123" gives "Open rs123" and
        // no id gives "Open variant".
        if (variant.getID() != null && !variant.getID().isEmpty()) {
            menuTitle+=variant.getID();
        } else {
            menuTitle+="variant";
        }

        JMenu remoteDBs = new JMenu(menuTitle);
        remoteDBs.setIcon(Icons.getWeb());

        for (Action action : actions) {
            remoteDBs.add(new JMenuItem(action));
        }

        return remoteDBs;
    }

    /**
     * True as soon as any current sequence filter is a VariantSequenceFilter; false for an empty
     * filter array.
     */
    private boolean hasVariantSequenceFilter() {
        for (Filter filter : controller.getSequence().getFilters()) {
            if (filter instanceof VariantSequenceFilter) {
                return true;
            }
        }

        return false;
    }

    private void addVariantFilterMenu(JPopupMenu menu, final List<VariantGensearch> variants) {
        // The separator precedes the invert and remove entries, so it appears only when a variant
        // filter is active; "Filter on variant" alone gets no separator.
        if (hasVariantSequenceFilter()) {
            menu.addSeparator();
        }

        // Offered only for exactly one variant that is neither an insertion nor a deletion.
        if (variants.size() == 1 && ! variants.get(0).isInsertion() && ! variants.get(0).isDeletion()) {
            menu.add(new AbstractAction("Filter on variant",Icons.getFilterIcon()) {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // The filter and the metadata offset it uses are read when the action is
                    // clicked, not when the menu is built.
                    Filter filter = new VariantSequenceFilter(variants.get(0),controller.getMetaData().getOffset());
                    List<Filter> filters = new ArrayList<>();
                    // Existing filters are copied and the new one appended, so earlier filters,
                    // including other variant filters, stay in effect.
                    filters.addAll(Arrays.asList(controller.getSequence().getFilters()));
                    filters.add(filter);

                    controller.getSequence().setFilters(filters.toArray(new Filter[0]));
                    controller.reloadSequence();
                }
            });
        }

        // Evaluated at menu build time; the filter state may change before these actions are
        // clicked.
        if (hasVariantSequenceFilter()) {
            menu.add(new AbstractAction("Invert variant filter",Icons.getFilterInvertedIcon()) {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    for (Filter filter : controller.getSequence().getFilters()) {
                        if (filter instanceof VariantSequenceFilter) {
                            VariantSequenceFilter temp = (VariantSequenceFilter) filter;

                            // Every variant filter is inverted in place, not only the most recent
                            // one.
                            temp.invertFilter();
                        }
                    }

                    // The filters themselves were changed in place, so the same array is handed
                    // back before reloading the sequence with the inverted state.
                    controller.getSequence().setFilters(controller.getSequence().getFilters());
                    controller.reloadSequence();
                }
            });

            menu.add(new AbstractAction("Remove variant filter",Icons.getDeleteIcon()) {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    List<Filter> filters = new ArrayList<>();

                    // Keeps every non-variant filter, so all variant filters are removed in one
                    // step.
                    for (Filter filter : controller.getSequence().getFilters()) {
                        if (!(filter instanceof VariantSequenceFilter)) {
                            filters.add(filter);
                        }
                    }

                    controller.getSequence().setFilters(filters.toArray(new Filter[0]));
                    controller.reloadSequence();
                }
            });
        }
    }

    private void createVariantMenu(JPopupMenu menu, final List<VariantGensearch> variants) {
        Gene gene = controller.getSelectedGene();

        if (variants.size() > 0) {
            // Gene-selection entries are built from the first variant only, even when several
            // share the base.
            addGeneSelectionMenu(menu,variants.get(0));
        }

        for (int varId = 0; varId < variants.size(); varId++) {
            if (varId != 0) {
                menu.addSeparator();
            }

            final VariantGensearch variant = variants.get(varId);

            String titleName = HGVSDNA.getGenomicName(variant);
            // The chromosome name from the metadata is prefixed, e.g. chromosome "7" gives "chr7:"
            // before the genomic name; that plain text, not the underlined HTML, is what gets
            // copied.
            titleName = "chr"+controller.getMetaData().getChromosomeName()+":"+titleName;
            JMenuItem title = new JMenuItem("<html><u>"+titleName+"</u></html>",Icons.getCopyIcon());
            makeCopyable(title,titleName);
            menu.add(title);

            Transcript transcriptVariant = null;
            // Plugins receive the selected transcript only when the selected gene is valid;
            // otherwise they get null.
            if (gene.isValid()) {
                transcriptVariant = gene.getTranscript(gene.getSelectedTranscript());
            }

            JMenuItem variantInfo = getVariantInfoMenu(controller.getExternalVariantInfoPlugins(), variant, transcriptVariant);
            if (variantInfo != null) {
                menu.add(variantInfo);
            }

            // Marking entries appear only when the controller allows report creation.
            if (controller.canCreateReports()) {

                if (variant.isMarked()) {
                    AbstractAction unmarkVariant = new AbstractAction("Unmark "+variant.getMarkedType().name+" variant") {
                        @Override
                        public void actionPerformed(ActionEvent arg0) {
                            controller.getVariantCache().unmarkVariant(variant);
                        }
                    };

                    menu.add(new JMenuItem(unmarkVariant));
                } else {
                    JMenu markerMenu = new JMenu("Mark variant");

                    // Every marking type except NotMarked gets an entry; a separator follows the
                    // Neutral entry, splitting the types declared up to Neutral from those after
                    // it.
                    for (VariantGensearch.MarkedType type : VariantGensearch.MarkedType.values()) {
                        if (type != VariantGensearch.MarkedType.NotMarked) {
                            markerMenu.add(markVariant(variant, type));
                        }

                        if (type == VariantGensearch.MarkedType.Neutral) {
                            markerMenu.addSeparator();
                        }
                    }

                    menu.add(markerMenu);
                }
            }

            // Called once per variant, so the filter entries repeat in each block; with several
            // variants only the invert and remove entries can appear.
            addVariantFilterMenu(menu,variants);

            // Consequences are indexed like the gene's visible transcripts, which is why index i
            // is mapped back through gene.getVisibleIndex below.
            Consequence[] consequences = VariantTools.getVisibleConsequences(controller.getReference(),gene,variant);

            for (int i = 0; i < consequences.length; i++) {
                menu.addSeparator();

                Transcript transcript = gene.getTranscript(gene.getVisibleIndex(i));
                JMenuItem transcriptTitle = new JMenuItem(new OpenTranscript(transcript));

                transcriptTitle.setIcon(Icons.getEnsembl());

                String transcriptName = transcript.getName();

                // Transcripts whose status is not Known get the status in parentheses after their
                // name.
                if (transcript.getStatus() != Transcript.Status.Known) {
                    transcriptName+=" ("+transcript.getStatus()+")";
                }

                transcriptTitle.setText(HtmlTools.getHtmlLink(transcriptName));
                menu.add(transcriptTitle);

                if (transcript.getType() == Transcript.Type.Protein) {
                    String codingName = HGVSDNA.getCodingName(variant,gene,gene.getVisibleIndex(i));
                    String proteinName = HGVSProtein.getName(controller.getReference(),transcript,controller.getMetaData().getChromosomeName(),variant);

                    // When the transcript has a RefSeq name it prefixes both the coding and the
                    // protein name, in the label and in the copied text.
                    if (!transcript.getRefSeqName().isEmpty()) {
                        codingName = transcript.getRefSeqName()+":" + codingName;
                    }

                    JMenuItem hgvsCoding = new JMenuItem(codingName,Icons.getCopyIcon());
                    makeCopyable(hgvsCoding,codingName);
                    menu.add(hgvsCoding);

                    if (!proteinName.isEmpty()) {
                        if (!transcript.getRefSeqName().isEmpty()) {
                            proteinName = transcript.getRefSeqName()+":"+proteinName;
                        }

                        JMenuItem hgvsName = new JMenuItem(proteinName,Icons.getCopyIcon());
                        makeCopyable(hgvsName,proteinName);
                        menu.add(hgvsName);
                    }
                }

                String html = "<html>";

                // The consequence name is coloured with Colors.getQualityColor between the
                // configured good and bad colours, from the consequence type's value and the
                // NO_CONSEQUENCE value.
                html+= HtmlTools.createHtmlColoredText(consequences[i].getType().getName(),Colors.getQualityColor(controller.getConfig().getColorGood(),controller.getConfig().getColorBad(),consequences[i].getType().type,VariantTools.ConsequenceType.NO_CONSEQUENCE.type,255));

                html+= getCodonChangeHtml(consequences[i]);

                html+="</html>";
                JMenuItem consequence = new JMenuItem(html);
                // Disabled, so the consequence line is a label and cannot be clicked.
                consequence.setEnabled(false);
                menu.add(consequence);
            }
        }
    }

    /**
     * Returns an empty string when the consequence is null, has no base codon, or is a stop gain
     * or stop loss. Otherwise it yields a space, the base codon with its short code, ">" and the
     * variant codon likewise, each coloured by codon type; a missing variant codon shows a red
     * "Unknown". The leading space separates it from the consequence name it follows.
     */
    public static String getCodonChangeHtml(Consequence consequence) {
        String html = "";

        if (consequence != null && consequence.getBaseCodon() != null && consequence.getType() != VariantTools.ConsequenceType.STOP_GAINED && consequence.getType() != VariantTools.ConsequenceType.STOP_LOST) {
            html+=" ";

            String baseCodon = consequence.getBaseCodon();
            int baseId = ProteinTools.getCodonId(baseCodon);

            html+=HtmlTools.createHtmlColoredText(baseCodon+"("+ProteinTools.getCodonShort(baseId)+")",ProteinTools.getCodonTypeColor(ProteinTools.getCodonType(baseId)));
            html+=">";

            if (consequence.getVariantCodon() != null) {
                String varCodon = consequence.getVariantCodon();
                int varCodonId = ProteinTools.getCodonId(varCodon);

                html += HtmlTools.createHtmlColoredText(varCodon+"("+ProteinTools.getCodonShort(varCodonId)+")",ProteinTools.getCodonTypeColor(ProteinTools.getCodonType(varCodonId)));
            } else {
                html+= HtmlTools.createHtmlColoredText("Unknown", Color.red);
            }
        }

        return html;
    }

    private void addGeneSelectionMenu(JPopupMenu menu, final VariantGensearch var) {
        Gene gene = controller.getSelectedGene();

        // Entries are added only while the selected gene is named "-" and a variant is given.
        if (gene.getName().equals("-") && var != null) {

            for (int i = 0; i < var.getGenesCount(); i++) {
                final Gene geneTemp = var.getGene(i);

                AbstractAction selectGene = new AbstractAction("Select " + geneTemp.getName()) {
                    @Override
                    public void actionPerformed(ActionEvent arg0) {

                        // The monitor is set to appear at once and is given a fixed progress
                        // value; nothing updates it until geneSelected closes it.
                        pm = new ProgressMonitor(null, "Loading necessary files", "", 10, 100);
                        pm.setMillisToPopup(0);
                        pm.setMillisToDecideToPopup(0);
                        pm.setProgress(50);

                        // A new thread is started per click; gene loading and selection continue
                        // in GeneSelectorThread.
                        new Thread(new GeneSelectorThread(geneTemp)).start();
                    }
                };

                // Only genes containing the variant's position can be selected; other affected
                // genes appear as "Affects" items that carry no action.
                if (geneTemp.contains(var.getPosition())) {
                    menu.add(new JMenuItem(selectGene));
                } else {
                    menu.add(new JMenuItem("Affects " + geneTemp.getName()));
                }
            }

            // The separator is added only when at least one gene was listed, so an empty list
            // leaves no stray separator.
            if (var.getGenesCount() > 0) {
                menu.addSeparator();
            }
        }
    }

    public JPopupMenu getPopup(ViewerController cont) {
        // Must run before any other instance method, since all helpers and their actions read this
        // field.
        controller = cont;
        JPopupMenu menu = new JPopupMenu(""+cont.getSelectedBase());
        List<VariantGensearch> variants = cont.getVariants(cont.getSelectedBase());

        // An empty variant list leads to the neutral menu; any variants at the base lead to the
        // variant menu.
        if (variants.size() == 0) {
            createNeutralMenu(menu);
        } else {
            createVariantMenu(menu, variants);
        }

        return menu;
    }
}
