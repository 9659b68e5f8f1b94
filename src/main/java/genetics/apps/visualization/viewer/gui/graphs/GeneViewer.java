/*
 * Renders the transcripts of the controller's selected gene, one 15-pixel row per visible
 * transcript, each with a line across its span, colored exon blocks with strand arrows, lighter
 * UTR bars, a red coding band and exon labels where they fit. geneUpdated reads the selected gene,
 * sizes the component to the count of visible rows and repaints. paintGraph maps genomic positions
 * to pixels through coordinates, which covers both the scaled overview and the per-character
 * detail mode and mirrors positions when the view is reversed. Mouse movement records the hovered
 * row, and a right-click builds a popup whose actions work on that row.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.GeneChangeListener;
import genetics.apps.visualization.viewer.gui.ViewerWindow;
import genetics.apps.visualization.viewer.gui.tools.coverage.TranscriptCoverageDisplay;
import genetics.apps.visualization.viewer.gui.tools.jumper.ExonJumpDialog;
import genetics.apps.visualization.viewer.gui.tools.transcripts.TranscriptSelector;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.HtmlTools;
import genetics.lib.gui.Icons;
import genetics.lib.gui.PaintTools;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Config;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Draws the transcripts of the selected gene.
 */

public final class GeneViewer extends Graph implements GeneChangeListener, MouseMotionListener, MouseListener {
    /**
     * Passed as the owner of every dialog these menu actions open.
     */
    private final ViewerWindow window; //parent for dialogs
    /** the active gene */
    private Gene activeGene;

    /** left start for graph */
    private final static int LEFT_START = 2;
    /** height of a transcript */
    private static final int TRANS_HEIGHT = 15;
    /** length of forward/reverse arrow on top of exons */
    private final static int ARROW_LENGTH = 10;
    /** background of the selected transcript */
    private static final Color SELECTED_BACKGROUND = new Color(240, 240, 240);
    /** highlighted transcript outline */
    private static final Color SELECTED_OUTLINE = new Color(200, 0, 0);
    /** transcript line */
    private static final Color TRANSCRIPT_LINE_COLOR = Color.black;
    /** the currently selected transcript via mouse or -1 */
    private int selectedTranscript = -1;
    /** the currently selected transcript (via right-click) or -1 */
    private int selectedTranscriptMenu = -1;

    /**
     * Menu entry: unselect gene
     */
    private final AbstractAction unselectGene = new AbstractAction("Unselect gene") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Selecting no gene goes through the controller, so the change reaches its gene
            // listeners, this viewer included.
            controller.selectGene(null);
        }
    };
    /**
     * Menu entry: transcript selector
     */
    private final AbstractAction visibleTranscripts = new AbstractAction("Select visible transcripts", Icons.getVisibilityIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // A fresh selector dialog is built on each use, owned by the viewer window.
            TranscriptSelector transSelector = new TranscriptSelector(window, controller);
            transSelector.showDialog();
        }
    };

    /**
     * Registers as a gene listener and as its own mouse listener, then calls geneUpdated once so
     * the initial size matches the gene already selected.
     */
    public GeneViewer(ViewerController controller, ViewerWindow window) {
        super(controller);
        this.window = window;
        this.controller = controller;

        controller.addGeneChangeListener (this);
        setBackground(Colors.BACKGROUND);
        addMouseMotionListener(this);
        addMouseListener(this);
        setMaximumSize(new Dimension(10000, TRANS_HEIGHT));
        // Height starts at zero and is replaced by geneUpdated just below.
        setGraphHeight(0);
        geneUpdated();
    }

    /**
     * Menu entry: search transcript details
     */
    private final AbstractAction details = new AbstractAction("Search transcript details", Icons.getHelpIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The transcript's id is appended directly to the search URL the gene data provides,
            // so that URL must end where an id can follow.
            String searchUrl = controller.getGenes().getTranscriptSearchUrl();
            // selectedTranscriptMenu holds a visible row number, so getVisibleIndex turns it into
            // the transcript's index within the gene.
            searchUrl += activeGene.getTranscript(activeGene.getVisibleIndex(selectedTranscriptMenu)).getId();
            SwingTools.openBrowser(searchUrl);
        }
    };
    /**
     * Menu entry: coverage details
     */
    private final AbstractAction coverage = new AbstractAction("Coverage details", Icons.getDetailIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // mouseClicked stores the transcript index under the "Transcript" key just before
            // showing the menu; the cast unboxes it back to an int.
            int transIndex = (int)getValue("Transcript");
            TranscriptCoverageDisplay cov = new TranscriptCoverageDisplay(window, controller, transIndex);
            cov.showDialog();
        }
    };
    /**
     * Menu entry: select transcript
     */
    private final AbstractAction selectTranscript = new AbstractAction("Select transcript") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Maps the right-clicked row to its transcript index, marks it selected on the gene,
            // then reselects the gene through the controller so listeners hear of the change.
            activeGene.setSelectedTranscript(activeGene.getVisibleIndex(selectedTranscriptMenu));
            controller.selectGene (activeGene);
            repaint();
        }
    };
    /**
     * Menu entry: jump to exon
     */
    private final AbstractAction jumpToExon = new AbstractAction("Jump to exon", Icons.getJumpIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The dialog receives the right-clicked row number as stored at menu time, without
            // mapping it through getVisibleIndex.
            ExonJumpDialog jumpDialog = new ExonJumpDialog(window, controller, selectedTranscriptMenu);
            jumpDialog.showDialog();
        }
    };

    /**
     * Gets the width of the whole region when drawn in detail.
     * @return width of the region in pixels
     */
    private int readWidth() {
        // Pixel width of the whole region in detail mode: one character width per base plus the
        // left inset. For example, 1000 bases at 7.0 pixels each give 7002.
        return (int)(controller.getRegionLength()* charWidth + LEFT_START);
    }

    /**
     * Gets the x-coordinate of some feature.
     * @param coordiante the relative position of some feature
     * @return some correct x-coordinate
     */
    private int coordinates (int coordiante) {
        // The argument is an offset from the region start. In overview mode it is scaled to the
        // component width; in detail mode it is multiplied by the charWidth measured by the most
        // recent paintGraph. In both modes it is capped at the drawable width.
        int pos = 0;
        if (!controller.drawDetails()) {
            int regionSize = controller.getRegionLength();
            // Example: a width of 800, a region of 1000 and an offset of 250 give 800 * 0.25 =
            // 200.
            pos = Math.min(getWidth(), (int)(getWidth() * ((double)coordiante / regionSize)));
        }
        else {
            pos = Math.min(readWidth(), (int)(charWidth * coordiante));
        }
        // A reversed view mirrors the position and subtracts the left inset. The 200 from the
        // example above becomes 800 - 200 - 2 = 598, so callers swap their start and end
        // afterwards to keep start on the left.
        if (controller.isReverse()) {
            if (!controller.drawDetails())
                pos = getWidth()-pos-LEFT_START;
            else
                pos = readWidth()-pos-LEFT_START;
        }
        return pos;
    }

    /**
     * Draws some string in shadowed style.
     * @param g the graphics handle
     * @param text the given string
     * @param x the x-coordinate
     * @param y the y-coordinate
     */
    private void drawShadowedString (Graphics g, String text, int x, int y) {
        // Semi-transparent white drawn one pixel down and right, under the black text, so labels
        // stay readable on colored exon blocks.
        Color shadow = new Color(255,255,255,150);
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1);
        g.setColor(Color.black);
        g.drawString(text, x, y);
    }

    @Override
    public void geneUpdated() {
        // Takes the gene from the controller at call time and dereferences it at once, so the
        // controller must have a gene selected here.
        activeGene = controller.getSelectedGene();
        int transcripts = 0;
        // Only visible transcripts get a row; for example, 3 visible out of 5 give a height of 3 *
        // 15 = 45 pixels.
        for (int i = 0; i<activeGene.getTranscripts(); i++) {
            if (activeGene.getTranscript(i).isVisible())
                transcripts++;
        }
        // Maximum, minimum and preferred height all get the same value so a layout cannot stretch
        // or squash the rows.
        setMaximumSize(new Dimension(10000, transcripts * TRANS_HEIGHT));
        setMinimumSize(new Dimension(getWidth(), transcripts * TRANS_HEIGHT));
        setPreferredSize(new Dimension(getWidth(), transcripts * TRANS_HEIGHT));
        setGraphHeight(transcripts*TRANS_HEIGHT);
        repaint();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Integer division turns the pixel y into a row number; y = 37 falls in row 2 (30 to 44).
        int line = e.getY()/ TRANS_HEIGHT;

        if (activeGene != null) {
            // Only rows that map to a visible transcript (index 0 or more) are tracked; a pointer
            // below the last row leaves the previous hover unchanged.
            int transcriptIndex = activeGene.getVisibleIndex(line);
            if (transcriptIndex >= 0) {
                Transcript transcript = activeGene.getTranscript(transcriptIndex);
                int start = transcript.getStart();
                int end = transcript.getStop();

                start = Math.max(0, start - controller.getRegionStart());
                end = end - controller.getRegionStart();
                start = coordinates(start) + LEFT_START;
                end = coordinates(end) - LEFT_START;
                if (controller.isReverse()) {
                    int temp = start;
                    start = end;
                    end = temp;
                }

                // Repaints only when the hovered row changes, so movement within one row costs no
                // redraw.
                if (selectedTranscript != line) {
                    selectedTranscript = line;
                    repaint();
                }
            }
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // Clears the hover so the red outline drawn at the end of paintGraph disappears when the
        // pointer leaves.
        selectedTranscript = -1;
        repaint();
    }


    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only the right button (BUTTON3) opens the menu. The transcript entries appear only when
        // a row is hovered; the two gene-wide entries are always added.
        if (e.getButton() == MouseEvent.BUTTON3) {
            JPopupMenu menu = new JPopupMenu();
            if (selectedTranscript != -1) {
                Gene gene = controller.getSelectedGene();
                Transcript transcript = gene.getTranscript(gene.getVisibleIndex(selectedTranscript));
                // A transcript with an empty id shows no menu at all, not even the gene-wide
                // entries.
                if (transcript.getId().isEmpty())
                    return;
                JMenuItem idItem = new JMenuItem (details);
                idItem.setText(HtmlTools.getHtmlLink(transcript.getName()));
                menu.add(idItem);
                String type = transcript.getType().getName();
                if (!type.isEmpty()) {
                    if (transcript.getStatus() != Transcript.Status.Known) {
                        type += " ("+transcript.getStatus()+")";
                    }
                    JMenuItem typeItem = new JMenuItem(HtmlTools.createCursiveText(type));
                    typeItem.setEnabled(false);
                    menu.add(typeItem);
                }

                // The transcript index is stored in the shared coverage action, so it travels to
                // actionPerformed through the action's value map.
                coverage.putValue("Transcript", gene.getVisibleIndex(selectedTranscript));
                menu.add(new JMenuItem(coverage));

                // "Select transcript" is offered only when the hovered transcript is not already
                // the gene's selected one.
                if (gene.getVisibleIndex(selectedTranscript) != activeGene.getSelectedTranscript())
                    menu.add(new JMenuItem(selectTranscript));
                menu.add(new JMenuItem(jumpToExon));
                menu.addSeparator();
                // The hovered row is copied at menu time because moving the pointer onto the popup
                // can change or clear selectedTranscript before an entry is clicked.
                selectedTranscriptMenu = selectedTranscript;
            }
            menu.add(new JMenuItem(unselectGene));
            menu.add(new JMenuItem(visibleTranscripts));
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    @Override
    protected void paintGraph(Graphics2D g) {

        if (activeGene == null) return;
        int line = 0;
        // Measures the width of one monospaced character at the current zoom; coordinates depends
        // on this charWidth in detail mode, so it must be set before any position is mapped.
        g.setFont(new Font("Monospaced", Font.PLAIN, Config.getFontSize(getGraphics(), controller.getZoomLevel())));
        charWidth = g.getFont().getStringBounds("A", g.getFontRenderContext()).getWidth();
        // Labels use a separate bold 11-point font, matching the 11-pixel exon block height below.
        g.setFont(new Font("SansSerif", Font.BOLD, 11));
        int height = 11;
        int heightOffset = 2;

        //draw gene structure
        for (int i = 0; i<activeGene.getTranscripts(); i++) {
            Transcript transcript = activeGene.getTranscript(i);
            if (!transcript.isVisible())
                continue;
            //background of the selected transcript
            if (i == activeGene.getSelectedTranscript()) {
                g.setColor(SELECTED_BACKGROUND);
                // The selected transcript's row gets a light gray fill first, so everything after
                // it is drawn on top.
                g.fillRect(0, TRANS_HEIGHT * line, getWidth(), TRANS_HEIGHT);
            }

            int start = transcript.getStart();
            int end = transcript.getStop();

            // Each row's drawing starts 2 pixels below its top; line counts only visible
            // transcripts, so it can differ from i.
            final int baseY = TRANS_HEIGHT * line + heightOffset;
            // The connecting line is drawn only when the transcript overlaps the displayed region;
            // the start is clamped to the region and the end is not.
            if (Utils.isOverlapping(start, end, controller.getRegionStart(), controller.getRegionStart()+controller.getRegionLength())) {
                start = Math.max(0, transcript.getStart() - controller.getRegionStart());
                end = transcript.getStop() - controller.getRegionStart();
                // Adds the left inset on top of the coordinate and then adjusts it by the inset
                // again, so the line runs slightly inside the mapped span on the start side.
                int drawStart = LEFT_START+coordinates(start)+LEFT_START;
                int drawEnd = LEFT_START+coordinates(end)-LEFT_START;
                if (controller.isReverse()) {
                    int temp = drawStart;
                    drawStart = drawEnd;
                    drawEnd = temp;
                }

                //line in the middle as far as transcript region is defined
                g.setColor(TRANSCRIPT_LINE_COLOR);
                g.drawLine(drawStart, baseY+height/2, drawEnd, baseY+height/2);

            }
            // Exons are drawn for every visible transcript, even one whose span misses the region;
            // each exon runs its own overlap test.
            for (int loop = 0; loop<transcript.getExons(); loop++) {
                Exon exon = transcript.getExon(loop);
                int startExon = exon.getStart();
                int endExon = exon.getStop();
                if (Utils.isOverlapping(startExon, endExon, controller.getRegionStart(), controller.getRegionStart()+controller.getRegionLength())) {
                    startExon = Math.max(0, startExon - controller.getRegionStart());
                    // The +1 makes the stop position inclusive, so an exon from 100 to 100 still
                    // covers one base.
                    endExon = endExon + 1 - controller.getRegionStart();
                    int drawStart = coordinates(startExon);
                    int drawStop = coordinates(endExon);
                    if (controller.isReverse()) {
                        int temp = drawStart;
                        drawStart = drawStop;
                        drawStop = temp;
                    }

                    // exon block is at least one pixel wide
                    drawStop = Math.max(drawStart+1, drawStop);
                    // The exon color comes from the transcript's type.
                    g.setColor (transcript.getType().getColor());

                    String label = "";

                    //Arrows!
                    if (drawStop - drawStart > ARROW_LENGTH + 3) {
                        // True when the transcript strand and the view direction differ, so the
                        // arrow points left; otherwise it points right. A reverse transcript in a
                        // reversed view therefore points right.
                        if ((transcript.isReverse() && !controller.isReverse()) || (!transcript.isReverse() && controller.isReverse())) {
                            // The block start moves right by the arrow length, and the triangle
                            // fills the 10 pixels it frees; only blocks wider than 13 pixels get
                            // an arrow.
                            drawStart += ARROW_LENGTH; //leave room for the arrow
                            Polygon poly = new Polygon();
                            poly.addPoint(LEFT_START + drawStart, baseY);
                            poly.addPoint(LEFT_START + (drawStart - ARROW_LENGTH), baseY + height / 2);
                            poly.addPoint(LEFT_START + drawStart, baseY + height);
                            g.fillPolygon(poly);
                            g.drawLine(LEFT_START + (drawStart - ARROW_LENGTH), baseY, LEFT_START + (drawStart - ARROW_LENGTH), baseY + height);
                        } else {
                            // Mirror case: the block end moves left and the triangle points right
                            // into the freed space.
                            drawStop -= ARROW_LENGTH;
                            Polygon poly = new Polygon();
                            poly.addPoint(LEFT_START + drawStop, baseY);
                            poly.addPoint(LEFT_START + (drawStop + ARROW_LENGTH), baseY + height / 2);
                            poly.addPoint(LEFT_START + drawStop, baseY + height);
                            g.fillPolygon(poly);
                            g.drawLine(LEFT_START + (drawStop + ARROW_LENGTH), baseY, LEFT_START + (drawStop + ARROW_LENGTH), baseY + height);
                        }
                    }
                    // The color is set again because the arrow branch may have changed it.
                    g.setColor (transcript.getType().getColor());
                    // drawStart and drawStop already exclude any arrow, so the rectangle fills
                    // only the rest of the block.
                    g.fillRect(LEFT_START+drawStart, baseY, drawStop-drawStart, height);

                    //UTR
                    if (exon.getUtr5Start()>=0) {
                        // UTR bounds pass through the same clamping, +1 inclusive stop and mapping
                        // as the exon; drawUtr swaps them itself in a reversed view.
                        int utrStart = coordinates(Math.max (0, exon.getUtr5Start()-controller.getRegionStart()));
                        int utrStop = coordinates(exon.getUtr5Stop()+1-controller.getRegionStart());
                        drawUtr (g, height, baseY, transcript, drawStart, drawStop, utrStart, utrStop);
                        label += "5' UTR";
                    }
                    if (exon.getUtr3Start()>=0) {
                        int utrStart = coordinates(Math.max (0, exon.getUtr3Start()-controller.getRegionStart()));
                        int utrStop = coordinates(exon.getUtr3Stop()+1-controller.getRegionStart());
                        drawUtr(g, height, baseY, transcript, drawStart, drawStop, utrStart, utrStop);
                        label += "3' UTR";
                    }


                    //CDS
                    if (exon.getCodingStart()>=0) {

                        // Coding bounds are mapped like the exon's and swapped in a reversed view
                        // to keep start on the left.
                        int cdsStart= coordinates(Math.max(0, exon.getCodingStart()-controller.getRegionStart()));
                        int cdsStop = coordinates(exon.getCodingStop()+1-controller.getRegionStart());
                        if (controller.isReverse()) {
                            int temp = cdsStart;
                            cdsStart = cdsStop;
                            cdsStop = temp;
                        }

                        // With a height of 11, cdsMargin is ceil(11 / 3) = 4, so the band is 4
                        // pixels tall, starting 3 pixels below the block top and centred in it.
                        int cdsMargin = (int)Math.ceil((double)height / 3);
                        PaintTools.paintTopDownABAGradientRectangle(g, LEFT_START + cdsStart, baseY + cdsMargin - 1, cdsStop - cdsStart, cdsMargin, new Color(255, 0, 0, 60), Color.red);
                    }


                    //Show exon number and UTR label
                    if ((label.isEmpty() && drawStop-drawStart>30) || (!label.isEmpty() && drawStop-drawStart>70)) {
                        // Exon numbers run in transcript direction: on a reverse transcript with 5
                        // exons the first exon in the list, loop 0, is labeled 5 - 1 + 1 = 5.
                        int exonNumber = loop+1;
                        if (transcript.isReverse())
                            exonNumber =  transcript.getExons()-exonNumber+1;
                        String name = "Ex "+exonNumber;
                        if (!label.isEmpty())
                            name += " / "+label;
                        // A label is drawn only where it fits: the block must be over 30 pixels
                        // wide for a plain number, or over 70 pixels when a UTR label is added.
                        drawShadowedString(g, name, drawStart+5, baseY + height-1);
                    }
                }
            }
            // The outline is drawn after the exons so they do not cover it.
            if (i == activeGene.getSelectedTranscript()) {
                g.setColor(SELECTED_OUTLINE);
                g.drawRect(0, TRANS_HEIGHT * line, getWidth()-1, TRANS_HEIGHT);
            }


            // Advances only for visible transcripts, keeping row positions in line with
            // geneUpdated and mouseMoved.
            line++;
        }

        // The hovered row gets a red box around its transcript's mapped span, drawn after all rows
        // so it sits on top.
        if (selectedTranscript != -1) {
            Transcript transcript = activeGene.getTranscript(activeGene.getVisibleIndex(selectedTranscript));
            int start = transcript.getStart();
            int end = transcript.getStop();
            // Same clamping as for the connecting line: the start is limited to the region and the
            // end is not.
            if (Utils.isOverlapping(start, end, controller.getRegionStart(), controller.getRegionStart()+controller.getRegionLength())) {
                start = Math.max(0, start - controller.getRegionStart());
                end = end - controller.getRegionStart();
                int drawStart = coordinates(start)+LEFT_START;
                int drawEnd = coordinates(end)+LEFT_START;
                if (controller.isReverse()) {
                    int temp = drawStart;
                    drawStart = drawEnd;
                    drawEnd = temp;
                }
                g.setColor(Color.red);
                // The box uses the hovered row number for its y position, which matches the row
                // layout because both count only visible transcripts.
                g.drawRect(drawStart, TRANS_HEIGHT*selectedTranscript+heightOffset, drawEnd-drawStart, height);
            }
        }
    }

    /**
     * Draws UTR
     * @param g graphics object
     * @param height height of the exon block (11 pixels at the moment)
     * @param baseY current baseline y-position
     * @param transcript the transcript object
     * @param drawStart start of exon block
     * @param drawStop end of exon block
     * @param utrStart start of UTR block
     * @param utrStop end of UTR block
     */
    private void drawUtr(Graphics2D g, int height, int baseY, Transcript transcript, int drawStart, int drawStop, int utrStart, int utrStop) {
        // The UTR bounds are swapped here while the exon bounds arrive already swapped, so both
        // share the left-to-right order.
        if (controller.isReverse()) {
            int temp = utrStart;
            utrStart = utrStop;
            utrStop = temp;
        }
        // The bar is inset 2 pixels at a side where it meets the exon block's edge, and touches
        // its end where it begins more than 2 pixels inside the block. Example: block 100 to 200
        // and UTR 100 to 140 give a left inset of 2 and a right inset of 0.
        int marginLeft = LEFT_START;
        if (drawStart <= utrStart && utrStart - drawStart > LEFT_START)
            marginLeft = 0;
        // On the right side the same rule compares the UTR stop with the block stop.
        int marginRight = LEFT_START;
        if (drawStop >= utrStop && drawStop - utrStop > LEFT_START)
            marginRight = 0;
        g.setColor(Colors.createLighterColor(transcript.getType()
                .getColor()));
        // Same strand-against-view test as the exon arrows.
        boolean reverse = (transcript.isReverse() && !controller.isReverse()) || (!transcript.isReverse() && controller.isReverse());

        // An arrow is drawn only for UTR bars wider than 13 pixels and only on an inset side, the
        // block's edge. It then takes over that side's margin, which is set to zero.
        if (utrStop-utrStart > ARROW_LENGTH + 3) {
            if (reverse && marginLeft == LEFT_START) {
                utrStart += ARROW_LENGTH;
                Polygon poly = new Polygon();
                poly.addPoint(LEFT_START + utrStart, baseY + 1);
                poly.addPoint(LEFT_START + (utrStart - ARROW_LENGTH + marginLeft), baseY + height / 2);
                poly.addPoint(LEFT_START + utrStart, baseY + height - 1);
                g.fillPolygon(poly);
                marginLeft = 0;
            } else if (!reverse && marginRight == LEFT_START) {
                utrStop -= ARROW_LENGTH;
                Polygon poly = new Polygon();
                poly.addPoint(LEFT_START + utrStop, baseY + 1);
                poly.addPoint(LEFT_START + (utrStop + ARROW_LENGTH - marginRight), baseY + height / 2);
                poly.addPoint(LEFT_START + utrStop, baseY + height - 1);
                g.fillPolygon(poly);
                marginRight = 0;
            }
        }
        // Continuing the example, with no arrow the length is 40 - (0 + 2) = 38 and the bar starts
        // at x = 2 + 100 + 2 = 104, one pixel lower and two shorter than the block.
        int length = utrStop - utrStart - (marginRight + marginLeft);
        g.fillRect(LEFT_START + utrStart + marginLeft, baseY + 1, length, height - 2);
    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public String getGraphName () {
        // Named after the gene the controller currently has selected, read at call time.
        return controller.getSelectedGene().getName();
    }

    @Override
    public void mouseReleased (MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    protected int getRegionLength() {
        // The graph spans the controller's whole region, the same length coordinates scales
        // against.
        return controller.getRegionLength();
    }

    @Override
    public boolean isVisibleByDefault() { return true; }

    @Override
    public boolean isAvailable() { return true; }

    @Override
    public String getUniqueGraphId() {
        // Fixed id under which this graph is identified among the viewer's graphs.
        return "Gene";
    }
}
