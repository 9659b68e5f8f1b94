/*
 * Shows the gene selected in the controller: its name and selected transcript as links, the
 * transcript's RefSeq name and status, the transcript count and the highest exon count among them.
 * The constructor builds fixed caption rows, registers as a gene change listener and calls
 * geneUpdated once so the panel starts in line with the current selection. Each later change runs
 * geneUpdated again. It hides the whole panel for an invalid gene, and hides only the RefSeq row
 * when the transcript has no RefSeq name.
 */
package genetics.apps.visualization.viewer.gui.infopanel;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.GeneChangeListener;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.widgets.LinkButton;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Info panel element. Displays name and other properties of the selected
 * gene.  
 * 
 */
public final class GeneInfo extends JPanel implements InfoPanelElement,
                                                      GeneChangeListener {
    /**
     * Viewer controller. 
     */
    private ViewerController controller;

    /**
     * Number of transcripts of the gene.  
     */
    private JLabel transcripts;
    /**
     * Highest number of exons among the gene's transcripts.  
     */
    private JLabel exons;
    /**
     * Status of the selected transcript. 
     */
    private JLabel status;
    
    /**
     * Button, clicking which opens gene in external viewer. 
     */
    private LinkButton geneName;
    /**
     * Button, clicking which opens transcript in external viewer. 
     */
    private LinkButton transcriptName;
    /**
     * Button, clicking which opens reference seq in external viewer. 
     */
    private LinkButton refSeqName;
    /**
     * RefSeq line, hidden when the transcript has no RefSeq name.  
     */
    private JPanel refSeqLine;
    /**
     * Status line. 
     */
    private JPanel statusLine;
    
    /**
     * Search prefix; the transcript's RefSeq name is appended to it to form the RefSeq link.
     */
    private static final String REF_SEQ_URL = "http://www.ncbi.nlm.nih.gov/sites/entrez?db=nuccore&cmd=search&term=";
    
    /**
     * Constructor.  
     * 
     * @param controller viewer controller. 
     */    
    public GeneInfo(ViewerController controller) {
        this.controller = controller;
        
        // Height is capped at 120 pixels, while the width may grow.
        setMaximumSize(new Dimension(Short.MAX_VALUE, 120));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        geneName = new LinkButton();
        transcriptName = new LinkButton();
        refSeqName = new LinkButton();
        transcripts = new JLabel();
        exons = new JLabel();
        status = new JLabel();
        
        add(SwingTools.createLeftAlignedLine(new JLabel("Name: "), geneName));
        add(SwingTools.createLeftAlignedLine(new JLabel("Transcript: "), transcriptName));
        // The RefSeq and status rows are kept in fields so their visibility can be changed after
        // construction.
        refSeqLine = SwingTools.createLeftAlignedLine(new JLabel("RefSeq: "), refSeqName);
        add(refSeqLine);
        statusLine = SwingTools.createLeftAlignedLine(new JLabel("Status: "), status);
        add(statusLine);
        add(SwingTools.createLeftAlignedLine(new JLabel("Transcripts: "), transcripts));
        add(SwingTools.createLeftAlignedLine(new JLabel("Exons: "), exons));

        // Registers first, then fills the fields once for whatever gene is already selected.
        controller.addGeneChangeListener(this);
        geneUpdated();
    }
    
    @Override
    public String getElementName() {
    	return "Gene info";
    }

    @Override
    public void geneUpdated() {
        Gene gene = controller.getSelectedGene();
        // For an invalid gene only visibility changes; the fields keep their previous text while
        // hidden.
        if (!gene.isValid()) {
            setVisible(false);
        } else {
            setVisible(true);
            geneName.setText(gene.getName());

            String searchUrl = controller.getGenes().getGeneSearchUrl();
            // Links are built by appending the gene or transcript id to the search URLs that the
            // gene data provides.
            geneName.setLink(searchUrl + gene.getId());
            if (gene.getTranscripts() > 0) {
                // Shows the transcript at the gene's selected transcript index.
                Transcript transcript = gene.getTranscript(gene.getSelectedTranscript());
                // Removes the "gene name-" prefix; e.g. gene ABC with transcript ABC-001 shows as
                // 001.
                transcriptName.setText(transcript.getName().replace(gene.getName() + "-", ""));
                searchUrl = controller.getGenes().getTranscriptSearchUrl();
                transcriptName.setLink(searchUrl + transcript.getId());
                transcripts.setText("" + gene.getTranscripts());
                
                // Takes the highest exon count over all transcripts, not the selected one's count;
                // e.g. transcripts with 4, 9 and 7 exons show 9.
                int exonsCount = 0;
                for (int i = 0; i < gene.getTranscripts(); i++) {
                    exonsCount = Math.max(gene.getTranscript(i).getExons(), exonsCount);
                }
                exons.setText("" + exonsCount);
                
                // The RefSeq row is shown only when the transcript has a non-empty RefSeq name.
                if (!transcript.getRefSeqName().isEmpty()) {
                    refSeqLine.setVisible(true);
                    refSeqName.setLink(REF_SEQ_URL + transcript.getRefSeqName());
                    refSeqName.setText(transcript.getRefSeqName());
                } else {
                    refSeqLine.setVisible(false);                    
                }
                
                status.setText(transcript.getStatus().toString());
            } else {
                // A gene with no transcripts empties the transcript link and status and shows zero
                // counts.
                transcriptName.setText("");
                transcriptName.setLink("");
                transcripts.setText("0");
                exons.setText("0");
                status.setText("");
            }
        }
    }
}
