/*
 * Draws the reads of an alignment as rows of bases under the controller's current region, in a
 * Swing panel that reacts to region and selection changes, scrolling, dragging, clicks and the
 * mouse wheel. Each paint packs the visible reads into rows with a first-fit search. freeSpace and
 * reservedLine track how far each row is occupied, cachedLine remembers each read's row across
 * paints, and snippetsPlacement lists the reads of each row for hit testing. regionUpdated must
 * clear these caches whenever the read list changes, because reads are identified by their index
 * in it. When both strands are shown, a read reserves its row up to its mate's start so that the
 * mate lands on the same row, joined by a drawn mate line. Drawing goes to an offscreen image that
 * is then copied onto the panel.
 */
package genetics.apps.visualization.viewer.gui.widgets;

import genetics.apps.visualization.viewer.ViewerUtils;
import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.RegionChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.apps.visualization.viewer.gui.tools.VariantPopup;
import genetics.lib.algos.methylation.MethylationTools;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.Sequence;
import genetics.lib.data.roi.Region;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.HtmlTools;
import genetics.lib.gui.Icons;
import genetics.lib.gui.PaintTools;
import genetics.lib.gui.SwingTools;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Config;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * Class to display a number of snippets from an alignment
 */
public class AlignedReadsViewer extends JPanel implements RegionChangeListener, SelectionChangeListener, AdjustmentListener, MouseWheelListener, FocusListener {
    // main storage
    private ViewerController controller;

    /**
     * Taken from the controller once in the constructor; reads are fetched from it by index, and
     * that index is the id stored in snippetsPlacement, cachedLine and selectedReadIndex.
     */
    private Sequence alignment;

    /**
     * Picks the background in drawReadBackground: Selected for the read the user clicked,
     * Duplicate for other reads with the same start, stop and strand as it, Normal otherwise.
     */
    private enum ReadDrawType {Normal, Selected, Duplicate}

    // Shown region
    private int start = 0;
    /**
     * Column of the selected base counted from the region start, or -1 for none; in a mirrored
     * view it is counted from the right, e.g. region start 1000, length 100, base 1010 gives 10,
     * or 89 when mirrored.
     */
    private int selected = -1;
    // character dimensions
    private double charWidth = 10.0;
    /**
     * Both are overwritten on every detailed paint from the measured monospaced font, so these
     * starting values only matter for mouse handling before the first such paint.
     */
    private int charHeight = 10;
    // margins
    private static final int LEFT_START = 2;
    /**
     * Baseline of the first row in pixels; rows are spaced charHeight + 3 apart, and hit testing
     * in getSnippetAt uses the same spacing.
     */
    private static final int TOP_START = 15;

    // placement caches for faster drawing
    private int minimumFreeSpace = -1;
    /**
     * Together with minimumFreeSpace this caches the smallest row end seen so far; -1 means
     * unknown. getFreeLine skips its scan and opens a new row when the cached minimum already
     * exceeds a read's start.
     */
    private int minimumFreeLineId = -1;
    /**
     * Per row, the last reference position it occupies, which is a read's stop or, for a read with
     * a mate further right, the mate's start. A read fits into a row only if its start is greater
     * than this value.
     */
    private final List<Integer> freeSpace = new ArrayList<Integer>();
    /**
     * Per row, whether its last occupant was a read waiting for a mate further right; getFreeLine
     * only reuses a row whose flag equals the new read's flag.
     */
    private final List<Boolean> reservedLine = new ArrayList<Boolean>();
    /**
     * Read indexes placed in each row during the current paint; it is cleared at the start of
     * every paint and read by getSnippetAt to find the read under the mouse.
     */
    private final List<ArrayList<Integer>> snippetsPlacement = new ArrayList<ArrayList<Integer>>();
    /**
     * Row of each read, indexed by its position in getAllRegionReads, with -1 for reads that are
     * null, off screen or filtered out; it survives repaints so the layout stays stable until
     * regionUpdated clears it.
     */
    private final List<Integer> cachedLine = new ArrayList<Integer>();

    // scrolling
    private JScrollBar scroll;
    /**
     * Index of the read last found under the mouse by getSnippetAt, or -1; selectedReadRaw holds
     * the same read so selectionUpdated can check by identity that the controller's selection is
     * still this read.
     */
    private int selectedReadIndex = -1;
    private AlignedRead selectedReadRaw = null;
    /**
     * First row drawn at the top, or at the bottom when rows are flipped; it comes from the
     * scrollbar and is reset to 0 on region change.
     */
    private int lineStart = 0;

    // hide bases which match the reference
    private boolean removeCorrects = true;

    /**
     * Lets the anonymous mouse handler pass this panel as the popup owner and read its screen
     * location.
     */
    private final AlignedReadsViewer me = this;
    /**
     * Insert popup currently shown, or null; it is hidden on clicks, wheel movement, loss of focus
     * to another component and region changes.
     */
    private Popup popup = null;
    /**
     * Kept so focusLost can tell that focus moved into the popup itself and leave it open.
     */
    private JLabel popupContent;

    /**
     * One of the DIRECTION constants. Besides hiding reads of the other strand, any value other
     * than DIRECTION_BOTH also turns off mate reservation, mate pairing and mate lines.
     */
    private int directionFilter = DIRECTION_BOTH;

    /**
     * Used for reads whose displayed start or stop differs from their mapped start or stop; the
     * mapped part is then repainted over it in the normal read color.
     */
    private static final Color SKIPPED_BACKGROUND = Colors.LIGHT_RED;
    /**
     * Values accepted for the direction parameter of the constructor.
     */
    public static final int DIRECTION_FORWARD = 0;
    public static final int DIRECTION_BACKWARD = 1;
    public static final int DIRECTION_BOTH = 2;
    /**
     * Flips rows vertically so the first row is drawn at the bottom; this is separate from
     * controller.isReverse(), which mirrors positions horizontally.
     */
    private boolean reverse = false;

    /**
     * Ways to color the drawn bases
     */
    public enum BaseColor {
        /**
         * Each constant carries a display name and a numeric id; paintSequence compares the chosen
         * constant directly.
         */
        QualityColor("Quality", 0), ConsequenceColor("Consequence", 1), Methylation("Methylation", 2);
        private final int id;
        private final String name;

        BaseColor(final String name, final int id) {
            this.name = name;
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * The display name is returned, so the constant shows as readable text wherever it is
         * turned into a string.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Chosen by setColorType; decides how paintSequence colors each drawn base.
     */
    protected BaseColor colorType = BaseColor.QualityColor;
    private static final Color SELECTED_BACKGROUND = new Color(0x6C5252);
    private static final Color SELECTED_BORDER = Color.red;
    private static final Color DUPLICATE_BACKGROUND = new Color(0x2C3A59);
    private static final Color BOTTOM_BACKGROUND = new Color(0xD6F4FF);
    /**
     * Translucent default color for bases in methylation mode that none of the methylation rules
     * recolor.
     */
    private static final Color METHYLATION_BASE = new Color(0, 255, 0, 20);

    /**
     * Ways of choosing a read's background color, evaluated in getReadBackgroundColor.
     */
    public enum ReadBackgroundType {
        AlignmentQuality("Alignment quality"), Direction("Direction"), PairDistance("Mate pair distance"), MethylationAmount("Methylation percentage");
        private final String name;

        ReadBackgroundType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * AlignmentQuality and Direction are always offered, PairDistance never, and
         * MethylationAmount only for DNA_Meth data; the final return covers the switch's
         * fall-through.
         */
        public boolean isAvailable(final SequencingType type) {
            switch (this) {
                case AlignmentQuality:
                    return true;
                case Direction:
                    return true;
                case PairDistance:
                    return false;
                case MethylationAmount:
                    return type == SequencingType.DNA_Meth;
            }
            return false;
        }
    }

    /**
     * Current choice from setReadColoring.
     */
    private ReadBackgroundType backgroundColor = ReadBackgroundType.AlignmentQuality;

    /**
     * Standard constructor
     *
     * @param viewerController controller to communicate with other GUI elements
     */
    public AlignedReadsViewer(final ViewerController viewerController) {
        // Shows both strands with rows running top-down.
        this(viewerController, DIRECTION_BOTH, false);
    }

    /**
     * Registers the panel with the controller for region and selection events and builds the
     * vertical scrollbar, whose range is set during painting once the number of rows is known.
     */
    public AlignedReadsViewer(final ViewerController viewerController, final int direction, final boolean reverse) {
        this.alignment = viewerController.getSequence();
        this.reverse = reverse;

        // Focus events let focusLost hide the insert popup when focus leaves for another
        // component.
        addFocusListener(this);

        this.controller = viewerController;
        this.directionFilter = direction;

        controller.addRegionChangeListener(this);
        controller.addSelectionChangeListener(this);

        setLayout(new BorderLayout());
        scroll = new JScrollBar(JScrollBar.VERTICAL);
        scroll.addAdjustmentListener(this);
        // The range starts empty and is raised in paintComponent to the number of rows used.
        scroll.setMaximum(0);
        scroll.setMinimumSize(new Dimension(0, 0));
        add(scroll, BorderLayout.EAST);

        setBackground(Colors.BACKGROUND);

        // The panel must accept focus for requestFocus in mouseClicked to work and for focusLost
        // to be delivered.
        setFocusable(true);
        setRequestFocusEnabled(true);

        addMouseWheelListener(this);

        // A single adapter handles press, drag and click; it is registered as both mouse and
        // motion listener below, since drag events only reach motion listeners.
        final MouseAdapter mouseAdapter = new MouseAdapter() {
            // Press point and region start at the press; each drag step is measured from these so
            // panning does not accumulate rounding errors.
            private Point dragStart = new Point(0, 0);
            private int dragReferenceStart = 0;

            /**
             * Convert pixel location to read position
             *
             * @param x
             * @param snippetStart
             * @return
             */
            private double adaptPosition(final int x, final int snippetStart) {
                // Returns the click's offset in bases from the read's start, as a fraction.
                // Example, not mirrored: charWidth 10, x 52 gives (52 - 2) / 10 = 5.0, and a read
                // starting 3 bases after the region start gives 2.0. Insert positions are then
                // matched within half a base.
                if (controller.isReverse()) {
                    return (realWidth() - x - LEFT_START) / charWidth - (snippetStart - controller.getRegionStart());
                } else {
                    return (x - LEFT_START) / charWidth - (snippetStart - controller.getRegionStart());
                }
            }

            /**
             * Create a html popup to show the insert with quality score
             *
             * @param insert
             * @param quality
             * @return
             */
            private String createHtmlPopup(String insert, final List<Integer> quality) {
                // Builds HTML with each insert base colored by its own quality; the quality list
                // is read at the same index as the string, so it must be at least as long. In a
                // mirrored view the bases are reverse-complemented first.
                String text = "<html>";

                if (controller.isReverse()) {
                    insert = Utils.reverseComplement(insert);
                }
                for (int loop = 0; loop < insert.length(); loop++) {
                    final Color c = Colors.getQualityColor(controller.getConfig().getColorGood(), controller.getConfig().getColorBad(), quality.get(loop), 30, 255);
                    text += "<font color=" + HtmlTools.htmlColor(c) + " style='font-size: " + Config.getFontSize(getGraphics(), controller.getZoomLevel()) + "px'>" + insert.charAt(loop) + "</font>";
                }

                text += "</html>";
                return text;
            }

            @Override
            public void mousePressed(final MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // Only the left button pans.
                    dragStart = e.getPoint();
                    dragReferenceStart = controller.getRegionStart();
                }
            }

            @Override
            public void mouseDragged(final MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    final double distance = e.getPoint().getX() - dragStart.getX();
                    // The pixel distance is truncated to whole bases, e.g. 20 px at charWidth 8 is
                    // 2 bases. Dragging right lowers the region start, or raises it when the view
                    // is mirrored, and each pan clears the selection.
                    final int baseDistance = (int) (distance / charWidth);

                    if (baseDistance != 0) {
                        int newPos = dragReferenceStart - baseDistance;
                        if (controller.isReverse()) {
                            newPos = dragReferenceStart + baseDistance;
                        }
                        controller.loadRegion(newPos);
                        controller.setSelected(null, -1);
                    }
                }
            }

            @Override
            public void mouseClicked(final MouseEvent e) {
                requestFocus();

                // A popup from an earlier click is closed before the new click is handled.
                if (popup != null) {
                    popup.hide();
                    popup = null;
                }
                // Only left and right clicks in detailed mode select anything; every other click
                // clears the selection.
                if ((e.getButton() == MouseEvent.BUTTON1 || e.getButton() == MouseEvent.BUTTON3) && controller.drawDetails()) {
                    // Besides returning the read, getSnippetAt records it in selectedReadIndex and
                    // selectedReadRaw, which selectionUpdated relies on when the controller echoes
                    // the selection.
                    final AlignedRead read = getSnippetAt(e.getX(), e.getY());

                    if (read != null) {
                        final double pos = adaptPosition(e.getX(), read.getStart());
                        boolean popupShown = false;

                        // show insert
                        if (e.getButton() == MouseEvent.BUTTON1) {
                            // Each grouped insert within half a base of the click opens a popup at
                            // the mouse position.
                            for (int i = 0; i < read.getInsertsGrouped(); i++) {
                                if (Math.abs(read.getInsertPos(i) - pos) <= 0.5) {
                                    final PopupFactory factory = PopupFactory.getSharedInstance();
                                    popupContent = new JLabel();
                                    String text = createHtmlPopup(read.getInsertString(i), read.getInsertQuality(i));
                                    popupContent.setText(text);
                                    // The popup background depends only on the quality of the
                                    // first inserted base: below 21 it is light gray, otherwise
                                    // gray.
                                    if (read.getInsertQuality(i).get(0) < 21.0) {
                                        popupContent.setBackground(Color.lightGray);
                                    } else {
                                        popupContent.setBackground(Color.gray);
                                    }
                                    popupContent.setOpaque(true);
                                    popup = factory.getPopup(me, popupContent, (int) me.getLocationOnScreen().getX() + e.getX(), (int) me.getLocationOnScreen().getY() + e.getY());
                                    popup.show();
                                    popupShown = true;
                                }
                            }
                        }

                        // A click on an insert selects the read without a base; otherwise the
                        // clicked column is turned into a reference position.
                        if (popupShown) {
                            controller.setSelected(read, -1);
                        } else {
                            // In a mirrored view the column is counted from the right, e.g. region
                            // length 100 and column 10 give 89, before the region start is added.
                            int s = (int) ((e.getX() - LEFT_START) / charWidth);
                            if (controller.isReverse()) {
                                s = controller.getRegionLength() - s - 1;
                            }

                            controller.setSelected(read, controller.getRegionStart() + s);

                            // Show variant menu
                            if (e.getButton() == MouseEvent.BUTTON3) {
                                // A right click opens the variant menu, extended with an action
                                // that opens the browser with a query containing the read's raw
                                // sequence.
                                final VariantPopup variantPopup = new VariantPopup();
                                final JPopupMenu menu = variantPopup.getPopup(controller);
                                // Blast read to NCBI
                                menu.add(new JSeparator());
                                menu.add(new AbstractAction("Blast read", Icons.getSmallNCBI()) {
                                    @Override
                                    public void actionPerformed(final ActionEvent event) {
                                        SwingTools.openBrowser("http://blast.ncbi.nlm.nih.gov/Blast.cgi?PROGRAM=blastn&BLAST_PROGRAMS=megaBlast&PAGE_TYPE=BlastSearch&SHOW_DEFAULTS=on&BLAST_SPEC=OGP__9606__9558&LINK_LOC=blasttab&QUERY=" + read.getRawRead());
                                    }
                                });
                                menu.show(e.getComponent(), e.getX(), e.getY());
                            }
                        }
                    } else {
                        // A click on empty space clears the selection.
                        controller.setSelected(null, -1);
                    }
                } else {
                    controller.setSelected(null, -1);
                }
            }
        };
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);
    }

    /**
     * Convert to screen width
     *
     * @return
     */
    private int realWidth() {
        // Pixel width of the whole region plus the left margin, e.g. 100 bases at 8 px gives 802.
        // Mirrored coordinates are computed as realWidth minus the normal coordinate.
        return (int) (controller.getRegionLength() * charWidth + LEFT_START);
    }

    /**
     * Get snippet at provided location
     *
     * @param x
     * @param y
     * @return
     */
    private AlignedRead getSnippetAt(final int x, int y) {
        // Turns y into a row number. Without flipping, charHeight is added because rows are drawn
        // with their text baseline at TOP_START, so the glyphs lie above it. Example: charHeight
        // 12, y 30 gives 30 - 15 + 12 = 27, then 27 / 15 = row 1 before adding lineStart. With
        // flipping, y is measured up from the bottom.
        if (reverse) {
            y = getHeight() - TOP_START - y;
        } else {
            y -= TOP_START;
            y += charHeight;
        }

        final int line = y / (charHeight + 3);
        // Rows beyond those placed in the last paint, and negative rows, hit nothing.
        if (snippetsPlacement.size() > line + lineStart && line >= 0) {
            int column = 0;
            if (controller.isReverse()) {
                // In a mirrored view the column is measured leftward from the region's right edge.
                column = (int) ((realWidth() - x) / charWidth);
            } else {
                column = (int) ((x - LEFT_START) / charWidth);
            }
            final ArrayList<Integer> temp = snippetsPlacement.get(line + lineStart);
            for (final int id : temp) {
                final AlignedRead snippet = alignment.getRead(id);
                // Columns are relative to start, the region start recorded in regionUpdated, and a
                // read covers its stop column inclusively.
                if (snippet.getStart() - start <= column && snippet.getStop() - start >= column) {
                    selectedReadIndex = id;
                    selectedReadRaw = snippet;
                    return snippet;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Find free line to place mate pair in
     *
     * @param start
     * @return
     */
    private List<Integer> getFreeLineMate(final int start) {
        // Collects the rows that still wait for a mate starting exactly at the given position,
        // i.e. reserved rows whose end equals it.
        final List<Integer> list = new ArrayList<Integer>();

        final int freeSpaces = freeSpace.size();
        for (int i = 0; i < freeSpaces; i++) {
            if (reservedLine.get(i) && freeSpace.get(i) == start) {
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Reserve line for a placed read
     *
     * @param line
     * @param end
     * @param paired
     */
    private void reserveLine(final int line, final int end, final boolean paired) {
        // Callers pass either an existing row or exactly freeSpace.size(), in which case a new row
        // is appended. Overwriting the row that holds the cached minimum resets the minimum to -1,
        // so the next getFreeLine scan recomputes it.
        if (freeSpace.size() <= line) {
            freeSpace.add(end);
            reservedLine.add(paired);

            if (minimumFreeSpace == -1 || end < minimumFreeSpace) {
                minimumFreeSpace = end;
                minimumFreeLineId = line;
            }
        } else {
            freeSpace.set(line, end);
            reservedLine.set(line, paired);

            // Reset minimum free space
            if (minimumFreeLineId == line) {
                minimumFreeSpace = -1;
                minimumFreeLineId = -1;
            }
        }
    }

    /**
     * Search a free line for the sequence
     *
     * @param start start of the sequence
     * @param end end of the sequence
     * @param paired whether this is a paired read
     * @param searchStart minimum line to start the search for (should be lowest number of free lines found)
     * @return free line
     */
    private int getFreeLine(final int start, final int end, final boolean paired, final int searchStart) {
        // First-fit search from searchStart upward: a row fits when its end lies before the read's
        // start and its paired flag matches. The scan also lowers the cached minimum. If no row
        // fits, a new row is opened at index length. Example: ends [120, 95], start 100, unpaired
        // flags on both: row 0 is skipped, row 1 is taken and its end set to the read's end.
        final int length = reservedLine.size();

        if (minimumFreeSpace <= start) {
            for (int i = searchStart; i < length; i++) {
                final int freeSpaceEnd = freeSpace.get(i);

                if (minimumFreeSpace == -1 || minimumFreeSpace > freeSpaceEnd) {
                    minimumFreeLineId = i;
                    minimumFreeSpace = freeSpaceEnd;
                }

                // If free space, place it
                if (freeSpaceEnd < start && reservedLine.get(i) == paired) {
                    reserveLine(i, end, paired);
                    return i;
                }
            }
        }
        reserveLine(length, end, paired);

        return length;
    }

    /**
     * Place snippet in line
     *
     * @param id
     * @param line
     */
    private void placeSnippet(final int id, final int line) {
        // Pads with empty rows, so rows left empty in this paint still keep their index.
        while (snippetsPlacement.size() <= line) {
            snippetsPlacement.add(new ArrayList<Integer>());
        }
        snippetsPlacement.get(line).add(id);
    }

    /**
     * Get line in which a certain snippet is drawn
     *
     * @param id
     * @return
     */
    private int getSnippetLine(final int id) {
        // Returns -1 for reads whose row has not been assigned yet.
        if (id < cachedLine.size()) {
            return cachedLine.get(id);
        }
        return -1;
    }

    /**
     * Draw insert in the alignment between two bases
     *
     * @param g
     * @param snippet
     * @param x
     * @param y
     * @param height
     * @param offset
     * @param background
     */
    private void drawInserts(final Graphics2D g, final AlignedRead snippet, int x, int y, int height, final int offset, final Color background) {
        // Draws a marker for each insert, centered on the boundary before base pos; height is
        // reduced by one so the marker stays inside the read background. Example: charWidth 10
        // gives w 5, so with x 2 and pos 3 the marker spans 27 to 37 around the boundary at 32.
        height--;
        final int w = (int) (charWidth / 2.0);
        // add inserts, if needed
        for (int loop = 0; loop < snippet.getInsertsGrouped(); loop++) {
            final int pos = snippet.getInsertPos(loop) - offset;

            // offset is the number of read bases cut off at the region's left edge, so pos is
            // relative to the first drawn base.
            if (offset >= 0) {
                // get quality
                final List<Integer> qual = snippet.getInsertQuality(loop);
                // The marker color uses the integer mean of the inserted bases' qualities.
                int quality = 0;
                for (final int q : qual) {
                    quality += q;
                }
                quality /= qual.size();

                final Color insertColor = Colors.getQualityGrayScaleInverted(quality, 30);

                int xInsert = x + (int) ((pos - 1) * charWidth) + w;
                if (controller.isReverse()) {
                    // Mirrors the marker, subtracting its width so it still covers the same
                    // boundary.
                    xInsert = realWidth() - xInsert - 2 * w + LEFT_START;
                }
                // Below 2 px width a single vertical line replaces the gradient.
                if (w > 1) {
                    PaintTools.paintLeftRightABAGradientRectangle(g, xInsert, y, 2 * w, height + 1, background, insertColor);
                } else {
                    g.setColor(insertColor);
                    g.drawLine(xInsert, y, xInsert, y + height);
                }

                final int insertLength = snippet.getInsertString(loop).length();

                // Draw insert squares on big reads
                if (insertLength > 1) {
                    // Longer inserts get small horizontal ticks spaced at least 2 px apart.
                    // Example: height 13 and 4 inserted bases give spacing 3.25 and (int)(13 /
                    // 5.25) = 2 ticks.
                    final double insertHintSpace = Math.max(2, height / (double) insertLength);

                    xInsert = x + (int) ((pos - 1) * charWidth) + w;
                    if (controller.isReverse()) {
                        xInsert = realWidth() - xInsert - 2 * w + LEFT_START;
                    }
                    final int total = (int) (height / (insertHintSpace + 2.0));

                    for (int i = 0; i < total; i++) {
                        final int hintY = (int) (y + (i + 1) * insertHintSpace + i * 2);
                        g.setColor(background);
                        g.fillRect(xInsert, hintY, 2 * w, 2);
                        final int hintWidth = Math.max(1, 2 * w - 4);
                        PaintTools.paintLeftRightABAGradientRectangle(g, xInsert + Math.max((2 * w - hintWidth) / 2, 2), hintY, hintWidth, 2, background, insertColor);
                    }
                }
            }
        }
    }

    /**
     * Draw a rectangle in the background of this alignment part
     *
     * @param g
     * @param snippet
     * @param x
     * @param y
     * @param type
     * @param startPos
     */
    private void drawReadBackground(final Graphics g, final AlignedRead snippet, final int x, final int y, final ReadDrawType type, final int startPos) {
        // edge of square to fill up
        final int width = Math.min((int) ((snippet.getAlignedSequenceArray().length - startPos) * charWidth) + 1, realWidth() - x);
        // The background spans from the first drawn base to the read's end, clipped at the
        // region's right edge, and from one pixel below the top of the glyphs to two pixels below
        // the baseline, so the text sits inside it.
        final int height = g.getFont().getSize() + 2;
        final int myY = y - g.getFont().getSize() + 1;
        Color backgroundColor = null;

        // draw actual square on the screen
        switch (type) {
            // Reads whose displayed span equals their mapped span get the user's chosen color.
            // Others get the skipped color, and the mapped part is painted over it further down.
            case Normal: {
                if (snippet.getStart() == snippet.getMappedStart() && snippet.getStop() == snippet.getMappedStop()) {
                    backgroundColor = getReadBackgroundColor(snippet);
                } else {
                    backgroundColor = SKIPPED_BACKGROUND;
                }
            }
            break;
            case Selected:
                backgroundColor = SELECTED_BACKGROUND;
                break;
            case Duplicate:
                backgroundColor = DUPLICATE_BACKGROUND;
                break;
        }
        g.setColor(backgroundColor);

        int paintX = x;
        if (controller.isReverse()) {
            // Mirrors the box, so its right edge maps to the left.
            paintX = realWidth() - (x + width) + LEFT_START;
        }
        // Rounded corners are only used when the box is at least 8 px high.
        if (height >= 8) {
            g.fillRoundRect(paintX + 1, myY, width - 2, height, 2, 2);
        } else {
            g.fillRect(paintX, myY, width, height);
        }

        // Color any alignment skipped part to show it was skipped during realignment
        if (type == ReadDrawType.Normal && (snippet.getStart() != snippet.getMappedStart() || snippet.getStop() != snippet.getMappedStop())) {
            // Pixel length and offset of the mapped part, reduced by any bases cut off at the
            // left. Example: start 100, mapped 105 to 130 and startPos 0 give 26 bases at an
            // offset of 5; with startPos 8 the length drops by 3 to 23 and the offset becomes 0.
            int length = snippet.getMappedStop() - snippet.getMappedStart() + 1;
            // skip to position
            length -= Math.max(0, startPos - (snippet.getMappedStart() - snippet.getStart()));
            // adjust to real length
            length *= charWidth;

            int mappedX = x + (int) (Math.max(0, snippet.getMappedStart() - snippet.getStart() - startPos) * charWidth);
            if (controller.isReverse()) {
                mappedX = realWidth() - mappedX - length + LEFT_START;
            }

            // retrieve color
            switch (type) {
                case Normal:
                    backgroundColor = getReadBackgroundColor(snippet);
                    break;
                case Selected:
                    backgroundColor = SELECTED_BACKGROUND;
                    break;
                case Duplicate:
                    backgroundColor = DUPLICATE_BACKGROUND;
                    break;
            }
            // The inserts below are blended against this color, so they match the part they sit
            // on.
            g.setColor(backgroundColor);

            if (height >= 8) {
                g.fillRoundRect(mappedX, myY, length, height, 2, 2);
            } else {
                g.fillRect(mappedX, myY, length, height);
            }
        }

        // + insert background
        drawInserts((Graphics2D) g, snippet, x, myY, height, startPos, backgroundColor);

        // selected extra border
        if (type == ReadDrawType.Selected) {
            // The selected read also gets a red outline drawn on top of its inserts.
            g.setColor(SELECTED_BORDER);
            g.drawRoundRect(paintX, myY, width, height, 2, 2);
        }
    }

    /**
     * Get color for read based on user choice
     *
     * @param read
     * @return
     */
    private Color getReadBackgroundColor(final AlignedRead read) {
        // AlignmentQuality shades by the read's sequence quality on a scale of 30, PairDistance by
        // mate distance on a scale of 500, and Direction picks one of two fixed colors by strand.
        // MethylationAmount scales the fraction by 1000, e.g. 0.42 becomes 420 out of 1000.
        switch (backgroundColor) {
            case AlignmentQuality:
                return Colors.getQualityGrayScale(read.getSequenceQuality(), 30);
            case Direction:
                return read.isForward() ? new Color(0x3771C8) : new Color(0xFF6C13);
            case PairDistance:
                return Colors.getQualityGrayScale(read.getMateDistance(), 500);
            case MethylationAmount: {
                // The methylation status is recomputed from the reference for each read every time
                // its background is drawn.
                final MethylationTools.MethylationInfoBean meth = MethylationTools.getMethylationStatus(controller.getReference(), read, controller.isReverse());
                final double percentage = meth.getMethylationPercentage();
                return Colors.getQualityGrayScale((int) (percentage * 1000.0), 1000);
            }
        }
        return Color.black;
    }

    /**
     * Paint a certain part from an alignment
     *
     * @param g
     * @param baseSequence
     * @param snippet
     * @param i
     * @param selected
     * @param x
     * @param y
     */
    private void paintSequence(final Graphics2D g, final String baseSequence, final AlignedRead snippet, int i, final int selected, int x, int y) {
        // Draws the read from its base i onward; i is nonzero when the read starts left of the
        // region. Here selected is the read's index passed by paintComponent, not the field.
        // Example: read start 995, region start 1000 and i 5 give baseIndex 0. The complement, not
        // the reverse, is used because order is handled by mirroring x.
        String sequence = new String(snippet.getAlignedSequenceArray());
        if (controller.isReverse()) {
            sequence = Utils.complement(sequence);
        }
        final int baseLength = baseSequence.length();
        int baseIndex = snippet.getStart() - controller.getRegionStart() + i;
        y++;
        int left = 0;
        int index = 0;
        // One shadow color per read, derived from its overall sequence quality.
        final Color shadow = Colors.getShadowColor(Colors.getQualityGrayScale(snippet.getSequenceQuality(), 30));

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

        // loop over data from alignment
        for (; i >= 0 && i < sequence.length(); i++) {
            // protect boundaries
            if (baseIndex < baseLength && baseIndex >= 0) {
                final char toDraw = sequence.charAt(i);
                final char ref = baseSequence.charAt(baseIndex);
                int tempX = (int) (x + index * charWidth);
                if (controller.isReverse()) {
                    // index + 1 is used because in a mirrored view a base's right edge becomes its
                    // left.
                    tempX = (int) (realWidth() - x - (index + 1) * charWidth) + LEFT_START;
                }

                // detect methylation direction
                boolean forwardMethylated = true;
                // forwardMethylated becomes false when the read's bisulfite strand runs against
                // the view's orientation; the methylation rules then examine reference G instead
                // of C.
                if (snippet.getBisulfiteMode() != AlignedRead.BisulfiteMode.Unknown) {
                    if (snippet.getBisulfiteMode() == AlignedRead.BisulfiteMode.Forward && controller.isReverse() || snippet.getBisulfiteMode() == AlignedRead.BisulfiteMode.Reverse && !controller.isReverse()) {
                        forwardMethylated = false;
                    }
                }

                // print if it is selected or does not match reference
                if (selectedReadIndex == selected || !removeCorrects || baseIndex >= baseLength || toDraw != ref || (colorType == BaseColor.Methylation && (forwardMethylated && (ref == 'C') || (!forwardMethylated && ref == 'G')))) {
                    if (baseIndex < baseLength) {
                        // draw character underneath
                        if (charHeight >= 8) {
                            g.setColor(shadow);
                            g.drawString("" + toDraw, tempX + 1, y + 1);
                        }

                        // bending colors
                        if (colorType == BaseColor.QualityColor) {
                            g.setColor(Colors.getQualityColor(controller.getConfig().getColorGood(), controller.getConfig().getColorBad(), snippet.getQuality(i), 30, 255));
                        } else if (colorType == BaseColor.ConsequenceColor) {
                            // With no transcripts, and for bases that match the reference, the
                            // color is green. A mismatch becomes a one-base variant at the
                            // absolute position, colored by its worst consequence, which is the
                            // smallest type value. UNKNOWN gives blue, and no consequences at all
                            // give green.
                            if (controller.getSelectedGene().getTranscripts() == 0) {
                                g.setColor(Color.green);
                            } else {
                                if (toDraw == ref) {
                                    g.setColor(Color.green);
                                } else {
                                    final VariantGensearch temp = new VariantGensearch(controller.getRegionStart() + baseIndex);
                                    temp.setReality(toDraw + "");
                                    final Consequence[] consequences = VariantTools.getVisibleConsequences(controller.getReference(), controller.getSelectedGene(), temp);
                                    if (consequences.length > 0) {
                                        // return worst consequence
                                        VariantTools.ConsequenceType min = VariantTools.ConsequenceType.NO_CONSEQUENCE;
                                        for (final Consequence cons : consequences) {
                                            min = VariantTools.ConsequenceType.getConsequence(Math.min(min.type, cons.getType().type));
                                        }
                                        if (min != VariantTools.ConsequenceType.UNKNOWN) {
                                            g.setColor(Colors.getQualityColor(controller.getConfig().getColorGood(), controller.getConfig().getColorBad(), min.type, VariantTools.ConsequenceType.NO_CONSEQUENCE.type, 255));
                                        } else {
                                            g.setColor(Color.blue);
                                        }
                                    } else {
                                        // region not within a gene, so unknown
                                        g.setColor(Color.green);
                                    }
                                }
                            }
                        } else if (colorType == BaseColor.Methylation) {
                            // draw based on methylation
                            g.setColor(METHYLATION_BASE);
                            // Yellow where the read keeps the reference C (G on the opposite
                            // strand); green where it shows T (A) and the next reference base is G
                            // (C); red for any other mismatch. The translucent default stays
                            // otherwise, e.g. for a T whose next reference base is not G.
                            char nextRef = ' ';
                            if (baseIndex + 1 < baseSequence.length()) {
                                nextRef = baseSequence.charAt(baseIndex + 1);
                            }
                            if (!forwardMethylated) {
                                if (ref == 'G') {
                                    if (toDraw == 'G') {
                                        g.setColor(Color.yellow);
                                    } else if (toDraw == 'A') {
                                        if (nextRef == 'C') {
                                            g.setColor(Color.GREEN);
                                        }
                                    } else {
                                        g.setColor(Color.RED);
                                    }
                                } else if (ref != toDraw) {
                                    g.setColor(Color.RED);
                                }
                            } else {
                                if (ref == 'C') {
                                    if (toDraw == 'C') {
                                        g.setColor(Color.yellow);
                                    } else if (toDraw == 'T') {
                                        if (nextRef == 'G') {
                                            g.setColor(Color.GREEN);
                                        }
                                    } else {
                                        g.setColor(Color.RED);
                                    }
                                } else if (ref != toDraw) {
                                    g.setColor(Color.RED);
                                }
                            }
                        }

                        // actually draw character
                        if (toDraw != ' ') {
                            if (charWidth > 2) {
                                g.drawString("" + toDraw, tempX, y);
                            } else {
                                g.fillRect(tempX, y - g.getFont().getSize(), (int) charWidth, g.getFont().getSize() + 2);
                            }
                        } else {
                            // white background
                            g.setColor(Color.white);
                            // For the selected read the white box starts one pixel lower and ends
                            // one pixel higher.
                            if (selectedReadIndex == selected) {
                                g.fillRect(tempX, y - (g.getFont().getSize() - 1), (int) charWidth, g.getFont().getSize() + 1);
                            } else {
                                g.fillRect(tempX, y - g.getFont().getSize(), (int) charWidth, g.getFont().getSize() + 2);
                            }

                            // draw deletion lines
                            g.setColor(Colors.LIGHT_BLUE);
                            final int y2 = y - g.getFont().getSize() / 2;
                            final int x2 = tempX;
                            g.drawLine(x2, y2, (int) (x2 + charWidth / 4.0), y2);
                            g.drawLine((int) (x2 + charWidth / 2.0), y2, (int) (x2 + charWidth * 3.0 / 4.0), y2);
                        }
                    }
                }
            }
            baseIndex++;
            index++;
        }
        // Text antialiasing is switched off again, since the same Graphics goes on to draw the
        // next read.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /**
     * Compare on start to allow binary search afterwards
     */
    private static class StartComparator implements Comparator<AlignedRead> {
        /**
         * Orders reads by mapped start; the binary search in reserveLineForSequence assumes the
         * region reads are already sorted this way.
         */
        @Override
        public int compare(final AlignedRead o1, final AlignedRead o2) {
            return o1.getMappedStart() - o2.getMappedStart();
        }
    }

    /**
     * Shared because the comparator has no state.
     */
    private static final StartComparator COMPARATOR = new StartComparator();

    /**
     * Main paint function, on request paint all visible parts
     */
    @Override
    public void paintComponent(final Graphics parentG) {
        // Detailed mode lays out and draws every visible read; otherwise only the selected-base
        // marker is drawn.
        super.paintComponent(parentG);

        // A fresh image the size of the panel is drawn into and copied onto the real Graphics at
        // the end.
        final BufferedImage buffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = (Graphics2D) buffer.getGraphics();

        // In overview mode only a red vertical line marks the selected base, placed proportionally
        // by getZoomedPosition, and only when no read is selected.
        if (!controller.drawDetails()) {
            if (selected > -1 && selectedReadIndex <= -1) {
                g.setColor(Color.red);
                final int x = getZoomedPosition(g, controller.getRegionStart() + selected);
                g.drawLine(x, 0, x, getHeight());
                final Graphics2D g2 = (Graphics2D) parentG;
                g2.drawImage(buffer, null, 0, 0);
            }
            return;
        }

        // basic text drawing settings
        g.setFont(new Font("Monospaced", Font.PLAIN, Config.getFontSize(getGraphics(), controller.getZoomLevel())));
        // Column width is the measured width of one monospaced letter, so every pixel conversion
        // in the panel follows the zoom level's font size.
        charWidth = g.getFont().getStringBounds("A", g.getFontRenderContext()).getWidth();
        charHeight = g.getFont().getSize();

        // Row membership is rebuilt on every paint, while cachedLine and freeSpace keep the rows
        // themselves stable.
        snippetsPlacement.clear();

        // determine which lines are actually used
        String baseSequence = controller.getReferenceSequence();
        // The reference is complemented along with the reads in a mirrored view, so base
        // comparisons in paintSequence stay valid.
        if (controller.isReverse()) {
            baseSequence = Utils.complement(baseSequence);
        }
        AlignedRead selectedRead = null;

        // Find selected read
        if (selectedReadIndex > -1 && selectedReadIndex < alignment.getRegionReads()) {
            // The selected read is looked up by index, only if that index is still within the
            // region's reads.
            selectedRead = alignment.getRead(selectedReadIndex);
        }

        // When consecutive reads share a start, the next search begins at the row found for the
        // previous unpaired one, since the rows below it were already found full for that start.
        int lastStart = -1;
        int lastLine = 0;
        // A read's position in this list is its id throughout the panel.
        final List<AlignedRead> reads = alignment.getAllRegionReads();
        for (int index = 0; index < reads.size(); index++) {
            final AlignedRead read = reads.get(index);
            if (read == null) {
                cachedLine.add(-1);
            } else {

                final int snippetStart = read.getStart();
                final int snippetStop = read.getStop();

                // fast check if snippet is visible
                if (!Utils.isOverlapping(snippetStart, snippetStop, alignment.getRegionStart(), alignment.getRegionEnd())) {
                    // Reads outside the loaded region get row -1 and are neither placed nor drawn.
                    cachedLine.add(-1);
                } // check directionality
                else if ((directionFilter == DIRECTION_BACKWARD && read.isForward()) || (directionFilter == DIRECTION_FORWARD && !read.isForward())) {
                    // Reads of the hidden strand are left out the same way.
                    cachedLine.add(-1);
                } else {
                    // If the mate starts to the right and both strands are shown, the row is
                    // reserved up to the mate's start. Example: read 100–150 with mate at 300 sets
                    // the row's end to 300 and marks it paired, so the mate can claim it later.
                    int friendStart = read.getFriendStart();
                    int endPosition = snippetStop;
                    if (friendStart > snippetStop && directionFilter == DIRECTION_BOTH) {
                        endPosition = friendStart;
                    }

                    // if second sequence has same start, start search at lowest found line
                    if (lastStart != snippetStart) {
                        lastStart = -1;
                        lastLine = 0;
                    }

                    int line = -1;
                    // A row from an earlier paint is reused, so reads do not jump between rows
                    // while scrolling.
                    if (cachedLine.size() > index) {
                        line = cachedLine.get(index);
                    }

                    // check if we have found first or pairing sequence
                    if (line == -1 && friendStart < snippetStart && directionFilter == DIRECTION_BOTH && friendStart != -1) {
                        line = reserveLineForSequence(reads, read, snippetStop, friendStart, line);
                    }

                    // find new free space if it couldnot be found
                    if (line == -1) {
                        // Reads reserving a row for a mate never continue a run of equal starts,
                        // so lastLine is reset for them.
                        final boolean paired = friendStart > snippetStop;
                        line = getFreeLine(snippetStart, endPosition, paired, lastLine);
                        if (!paired) {
                            lastStart = snippetStart;
                            lastLine = line;
                        } else {
                            lastLine = 0;
                            lastStart = -1;
                        }
                    }
                    // Every placed read joins its row's list even when scrolled out of view, so
                    // hit testing matches the layout.
                    placeSnippet(index, line);
                    if (cachedLine.size() <= index) {
                        cachedLine.add(line);
                    }

                    // draw this line
                    int y = (line - lineStart) * (charHeight + 3) + TOP_START;
                    if (y <= getHeight() && line >= lineStart) {
                        if (reverse) {
                            y = getHeight() - y;
                        }

                        // determine correct position
                        int x = LEFT_START;
                        // Reads starting left of the region skip their first -position bases;
                        // others shift right. Example: region start 1000 and read start 995 give i
                        // 5 and x 2; read start 1004 at charWidth 8 gives x 34.
                        final int position = snippetStart - start;
                        int i = 0;
                        if (position < 0) {
                            i = position * -1;
                        } else if (position > 0) {
                            x += position * charWidth;
                        }
                        // The mate line is drawn only by the left read of a pair, before the
                        // background, so the read is painted over its end.
                        if (friendStart > snippetStart && friendStart > snippetStop && directionFilter == DIRECTION_BOTH) {
                            final int width = friendStart - snippetStop;
                            drawMateLine(g, read, width, y, x, position);
                        }

                        // Draw background for read
                        ReadDrawType type = ReadDrawType.Normal;
                        if (selectedReadIndex == index) {
                            type = ReadDrawType.Selected;
                        } else if (selectedRead != null && read.getStart() == selectedRead.getStart() && read.getStop() == selectedRead.getStop() && read.isForward() == selectedRead.isForward()) {
                            type = ReadDrawType.Duplicate;
                        }
                        drawReadBackground(g, read, x, y, type, i);

                        // Paint read sequence
                        paintSequence(g, baseSequence, read, i, index, x, y);
                    }
                }
            }
        }

        // Selected highlight
        if (controller.drawDetails() && selected > -1 && selectedReadIndex <= -1) {
            // With a base but no read selected, the whole column is outlined in red.
            g.setColor(Color.red);
            g.drawRect((int) (selected * charWidth) + LEFT_START - 1, 0, (int) charWidth + 1, getHeight() - 1);
        }

        // add highlight around selected base
        if (controller.drawDetails() && selectedReadIndex > -1 && selected > -1) {
            // With both a read and a base selected, a white box marks that base on the read's row.
            final int line = getSnippetLine(selectedReadIndex) - lineStart;
            if (line != -1) {
                int y = line * (charHeight + 3) + TOP_START;
                if (reverse) {
                    y = getHeight() - y;
                }

                y = y - g.getFont().getSize() + 1;
                final int x = (int) (selected * charWidth) + LEFT_START - 1;
                g.setColor(Color.white);
                g.drawRect(x, y, (int) charWidth + 1, charHeight + 2);
            }
        }

        // The scrollbar counts rows: its range is the number of rows used and its visible amount
        // the rows that fit. With flipping, its value is moved to the end, so lineStart computes
        // to 0 and the first rows are shown at the bottom.
        final int visibleLines = getHeight() / (charHeight + 3);
        if (scroll.getVisibleAmount() != visibleLines) {
            scroll.setVisibleAmount(visibleLines);
        }
        if (scroll.getMaximum() != freeSpace.size()) {
            scroll.setMaximum(freeSpace.size());
            if (reverse) {
                scroll.setValue(freeSpace.size() - visibleLines);
            }
        }
        final Graphics2D g2 = (Graphics2D) parentG;
        g2.drawImage(buffer, null, 0, 0);
    }

    /**
     * Reserve Y location for sequence
     *
     * @return
     */
    public int reserveLineForSequence(final List<AlignedRead> reads, final AlignedRead snippet, final int snippetStop, final int friendStart, int line) {
        // Finds this read's mate by binary search on mapped start, using a dummy read that only
        // carries friendStart. The search then steps back across equal starts and checks each read
        // starting there. The mate must have a row whose end still equals this read's mapped start
        // and must name this read's start as its friend. The row is then taken and closed at
        // snippetStop; otherwise the given line is returned unchanged.
        final AlignedRead temp = new AlignedRead();
        temp.setMappedStart(friendStart);
        int indexPair = Collections.binarySearch(reads, temp, COMPARATOR);
        if (indexPair >= 0) {
            // ensure we are at desired start
            while (indexPair > 0 && reads.get(indexPair).getMappedStart() == friendStart) {
                indexPair--;
            }

            // find potential matches
            for (int i = indexPair; i < reads.size(); i++) {
                final AlignedRead read = reads.get(i);

                if (read.getMappedStart() >= friendStart) {
                    if (read.getMappedStart() > friendStart) {
                        break;
                    }

                    if (cachedLine.size() > i) {
                        final int potentialLine = cachedLine.get(i);
                        if (potentialLine >= 0 && freeSpace.get(potentialLine) == snippet.getMappedStart()) {
                            if (read.getMappedStart() == friendStart && read.getFriendStart() == snippet.getMappedStart()) {
                                line = potentialLine;
                                reserveLine(line, snippetStop, false);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return line;
    }

    /**
     * Draw line for paired sequences
     *
     * @param g
     * @param snippet
     * @param width
     * @param y
     * @param x
     * @param position
     */
    private void drawMateLine(final Graphics2D g, final AlignedRead snippet, int width, final int y, int x, final int position) {
        // Draws a two-segment line from the read's last drawn base to its mate's start, rising to
        // a peak midway. Example: read 100–149, region start 90 and charWidth 10 give x 102 and
        // myX 602; a mate at 200 gives width 50, a peak at 852 and an end at 1102.
        width--;

        int firstLength = snippet.getStop() - snippet.getStart();
        if (position < 0) {
            firstLength = snippet.getStop() - start;
        }
        firstLength++;

        final int height = g.getFont().getSize() + 2;
        final int myY = y - g.getFont().getSize() + 1;
        int myX = x + (int) (firstLength * charWidth);
        int middleX = (int) (myX + width * charWidth / 2.0);
        int endX = (int) (myX + width * charWidth);

        g.setColor(Color.black);

        // reverse position if needed
        if (controller.isReverse()) {
            final int temp = myX;
            myX = realWidth() - endX + LEFT_START;
            middleX = realWidth() - middleX + LEFT_START;
            endX = realWidth() - temp + LEFT_START;
        }

        // draw fancy mate lines
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final Stroke strokeOld = g.getStroke();
        g.setStroke(new BasicStroke(1.5f));
        // Each half is drawn only if it overlaps the panel. A half cut at the panel edge ends
        // there at a lower height, instead of at the peak.
        final Region screenRegion = new Region(0, getWidth());

        // left part of pairing
        if (screenRegion.isOverlapping(myX, middleX)) {
            int lineEndX = middleX;
            // Segments run from 4/5 of the row height up to 1/5.
            final int lineStartY = myY + height - height / 5;
            int lineEndY = myY + height / 5;
            if (lineEndX > getWidth()) {
                lineEndX = getWidth();
                lineEndY = myY + 3 * height / 5;
            }
            g.drawLine(myX, lineStartY, lineEndX, lineEndY);
        }

        // right part of pairing
        if (screenRegion.isOverlapping(middleX, endX)) {
            int lineStartX = middleX;
            int lineStartY = myY + height / 5;
            if (lineStartX < 0) {
                lineStartX = 0;
                lineStartY = myY + 3 * height / 5;
            }
            g.drawLine(lineStartX, lineStartY, endX, myY + height - height / 5);
        }
        // The stroke and antialiasing are restored, because later reads are drawn with the same
        // Graphics.
        g.setStroke(strokeOld);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /**
     * Get pixel for n-th nucleotide
     *
     * @param g
     * @param index
     * @return
     */
    protected int getZoomedPosition(final Graphics g, final int index) {
        // Maps a reference position proportionally onto the panel width, e.g. 250 bases into a
        // region of 1000 on an 800 px panel gives pixel 200.
        final int pos = index - controller.getRegionStart();
        return (int) ((pos / (double) controller.getRegionLength()) * getWidth());
    }

    /**
     * Set method to color read backgrounds
     *
     * @param color
     */
    public void setReadColoring(final ReadBackgroundType color) {
        // Takes effect on the repaint requested here.
        backgroundColor = color;
        repaint();
    }

    /**
     * Retrieve way to color read backgrounds
     *
     * @return
     */
    public ReadBackgroundType getReadColor() {
        return backgroundColor;
    }

    /**
     * remove data that is the same as reference
     *
     * @param remove
     */
    public void setRemoveCorrects(final boolean remove) {
        // When false, every base is drawn, including those matching the reference.
        removeCorrects = remove;
        repaint();
    }

    @Override
    public void regionUpdated() {
        // A region change replaces the read list, so every row cache keyed by read index is
        // cleared and scrolling returns to the first row.
        start = alignment.getRegionStart();

        cachedLine.clear();
        freeSpace.clear();
        reservedLine.clear();
        minimumFreeSpace = -1;
        minimumFreeLineId = -1;
        lineStart = 0;
        if (popup != null) {
            popup.hide();
        }
        setSelectedPos(controller.getSelectedBase());
        repaint();
    }

    private void setSelectedPos(final int selection) {
        // Converts an absolute position into a column, e.g. region start 1000 and base 1010 give
        // 10, or 89 in a mirrored view of length 100; a selection of -1 yields a column outside
        // the region.
        selected = selection - controller.getRegionStart();
        if (controller.isReverse()) {
            selected = controller.getRegionLength() - selected - 1;
        }
    }

    @Override
    public void selectionUpdated(final AlignedRead snippet, final int selection) {
        // The panel's read selection is kept only if the controller reports the very object that
        // the last click found; any other or null read clears it.
        setSelectedPos(selection);
        if (snippet == null || selectedReadRaw != snippet) {
            selectedReadIndex = -1;
            selectedReadRaw = null;
        }
        repaint();
    }

    @Override
    public void adjustmentValueChanged(final AdjustmentEvent event) {
        // With flipping, rows count from the bottom, e.g. range 40, visible 10 and value 30 give
        // lineStart 0.
        if (reverse) {
            lineStart = scroll.getMaximum() - event.getValue() - scroll.getVisibleAmount();
        } else {
            lineStart = event.getValue();
        }
        repaint();
    }

    @Override
    public void mouseWheelMoved(final MouseWheelEvent e) {
        if (popup != null) {
            popup.hide();
            popup = null;
        }

        // With Ctrl held, the wheel changes the zoom level by its rotation, clamped to 0–100;
        // otherwise it scrolls by the rotation in rows.
        if (e.isControlDown()) {
            // Zoom request on region, zoom level kept between 0 and 100
            int zoomLevel = controller.getZoomLevel();
            zoomLevel += e.getWheelRotation();
            zoomLevel = Math.min(100, zoomLevel);
            zoomLevel = Math.max(0, zoomLevel);
            ViewerUtils.zoom(controller, zoomLevel, getWidth(), getGraphics());
        } else {
            // scroll request, default
            scroll.setValue(scroll.getValue() + e.getWheelRotation());
        }
    }

    @Override
    public void focusGained(final FocusEvent event) {
    }

    @Override
    public void focusLost(final FocusEvent event) {
        // Focus moving into the popup's label or back to this panel keeps the popup open.
        if (popup != null && event.getOppositeComponent() != popupContent && event.getOppositeComponent() != this) {
            popup.hide();
            popup = null;
        }
    }

    /**
     * Set the letter coloring
     *
     * @param colortype
     */
    public void setColorType(final BaseColor colortype) {
        // Takes effect on the repaint requested here.
        this.colorType = colortype;
        repaint();
    }
}
