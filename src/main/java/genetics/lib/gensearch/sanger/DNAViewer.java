/*
 * Shows one trace in a window made of a DNAView panel inside a scroll pane, a north bar and an
 * east height slider. The north bar holds a reverse-and-complement checkbox, a copy button and a
 * width slider. The constructor builds the view, sizes the horizontal scroll bar from the image
 * width, creates the controls, positions the scroll bar and scales the image, and only then shows
 * the window. scaleImage is the common path for resizes and released sliders: it derives the scale
 * from both sliders and the window height, passes it through setScale and reloads the view. The
 * view calls setCoords while the mouse moves. The copy button or a right click puts the visible
 * part of the graph, labelled with the path and date, on the system clipboard.
 */
package genetics.lib.gensearch.sanger;

import genetics.lib.gui.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DNAViewer extends GensearchAbstractWindow implements DNAViewerInterface, ComponentListener {

    private Container c;
    private JLabel xCoord = new JLabel(), basePosition = new JLabel(), yCoord = new JLabel(), relativeArea1 = new JLabel(), relativeArea2 = new JLabel(), memoX = new JLabel(), memoY = new JLabel(), memoBasePosition = new JLabel();
    private JScrollPane scrollpane;
    private JPanel panel, buttonPanel, eastPanel;
    private JCheckBox reverse, colorReference;
    private JSlider heightSlider, widthSlider, filterSlider;
    /**
     * Starts at 0.1, but scaleImage overwrites it with a tenth of the width slider, e.g. slider 10
     * gives 1.0.
     */
    private double widthScale = 100d/1000d;

    private double filterCutOff = 0;
    private String comments = "", comments2 = "";

    private String path;
    /**
     * Marker position in pixels that moveScrollbar centres on; while null the scroll bar is aimed
     * at minus half the window width.
     */
    private int[] mutationPositionArrayInPixels;
    /**
     * 1 for forward, 0 for reverse; the constructor turns it into forwardSense.
     */
    private  int sense = 1;
    private  boolean forwardSense = true, forwardSequenced = true;

    /** number of pixels to move the scroll bar */
    private int moveScrollBarTo;

    private DNAView graph;
    private ActionListener listener;

    @Override
	public void componentHidden(ComponentEvent e) { }
    @Override
    public void componentMoved(ComponentEvent e) { }
    @Override
    public void componentResized(ComponentEvent e) { scaleImage(); }
    @Override
    public void componentShown(ComponentEvent e) { }

    public DNAViewer(String path, String reference) {

        super("GensearchNGS, chromatogram viewer: " +path, 850, 330, 100, 100);

        this.path = path;

        if (this.sense == 1) { this.forwardSense = true; }
        if (this.sense == 0) { this.forwardSense = false; }

        c = getContentPane();

        c.setLayout(new BorderLayout());
        panel = new JPanel();

        System.out.println("DNAVIewer122, path: "+ path);
        graph = new DNAView(this.path, reference,  this);

        // Replaces the empty JPanel created above with the view's own panel, which already holds
        // the loaded image.
        panel = graph.getDNAView();

        panel.updateUI();

        scrollpane = new JScrollPane(panel);

        int maxBar = graph.getImgWidth();
        // A width below 1 means loadImage failed before setting the size, so a 1000-pixel range is
        // used instead.
        if (maxBar < 1) { maxBar = 1000; }

        // Value 0, visible extent 10, range 0 to maxBar.
        scrollpane.setHorizontalScrollBar(new JScrollBar(JScrollBar.HORIZONTAL , 0, 10, 0, maxBar));
        scrollpane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        scrollpane.getHorizontalScrollBar().setBlockIncrement(200);
        scrollpane.getHorizontalScrollBar().setUnitIncrement(30);
        scrollpane.updateUI();
        c.add(scrollpane, BorderLayout.CENTER);

        // initPanel must follow getDNAView because it only reaches components already in the
        // panel. Both slider panels must exist before scaleImage runs and before the component
        // listener is added, since scaleImage reads both sliders.
        initPanel();
        loadNorthPanel();

        moveScrollbar();
        this.loadEastPanel();

        scaleImage();
        addComponentListener(this);

        this.setVisible(true);

        scrollpane.updateUI();

        setIconImage(Icons.getFrameworkIcon().getImage());
    }

    /**
     * Gives each component currently in the panel a listener that copies the graph to the
     * clipboard on a right click (BUTTON3).
     */
    private void initPanel() {
        panel.setFocusable(true);

        for (int i = 0; i < panel.getComponentCount(); i++) {
            panel.getComponent(i).addMouseListener(new MouseListener() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        copyToClipBoard(comments, comments2);
                    }
                }

                @Override
                public void mouseEntered(MouseEvent arg0) { }
                @Override
                public void mouseExited(MouseEvent arg0) { }
                @Override
                public void mousePressed(MouseEvent arg0) { }
                @Override
                public void mouseReleased(MouseEvent arg0) { }

            });
        }
    }

    private String getPositionInFile(int x) {
        return "-";
    }

    /**
     * Shifts y by the height slider minus 20, e.g. y 50 with the slider at its start value 10
     * gives 40. The slider must exist, so this only works after loadEastPanel.
     */
    private int getYPosition(int y) {
        return y + (this.heightSlider.getValue() - 20);
    }

    /** magnifier's method that shows the cursor's position in the coordinate labels
     */
    @Override
    public void setCoords(int x, int y) {
        // Called from DNAView's mouse-move listener. Values at or below -99999 show "--", and the
        // base label shows "--" once the adjusted y is -60 or lower.
        String basePos = "";



        if (x > 0) {
            basePos = "";
        }

        // check whether x is valid
        if (x > - 99999 ) {
            xCoord.setText("Position in file: " + getPositionInFile(x));
        } else {
            xCoord.setText("Position in file: --");
        }
        if (getYPosition(y) > -60) {
            basePosition.setText("Base: " + basePos);
        } else {
            basePosition.setText("Base: --");
        }
        relativeArea1.setText("-");
        relativeArea2.setText("-");
        // check for valid Y
        if (y > - 99999 ) {
            yCoord.setText("Y: " + getYPosition(y));
        } else {
            yCoord.setText("Y: --");
        }
    }

    /** magnifier's method that sets the last clicked (x,y) and base
     * in the memory labels
     */
    @Override
    public void setMemoCoords(int x, int y) {

        // Same scheme as setCoords for the memory labels, but the base label switches to "--" from
        // an adjusted y of -1 instead of -60.
        String basePos = "";

        if (x > 0) {
            basePos = "";
        }

        if (x > - 99999 ) {
            memoX.setText("Position in file: " + getPositionInFile(x));
        } else {
            memoX.setText("Position in file: --");
        }

        if (getYPosition(y) > -1) {
            memoBasePosition.setText("Base: " + basePos);
        } else {
            memoBasePosition.setText("Base: --");
        }

        if (y > - 99999) {
            memoY.setText("Y: " + getYPosition(y));
        } else {
            memoY.setText("Y: --");
        }
    }

    /**
     * Sizes and reloads the graph. The graph height is the window height minus 150 when the window
     * is taller than 300, else 200: a 500-pixel window gives 350. The height slider sets
     * xMagnification as a tenth of its value, so 10 gives 1.0.
     */
    private void scaleImage() {
        double verticalSize = 150;
        double xMagnification = 1;

        widthScale = widthSlider.getValue() * .1;
        verticalSize = getSize().getHeight();
        xMagnification = .1 * heightSlider.getValue();

        if (verticalSize > 300) {
            verticalSize = verticalSize - 150;
        } else{
            verticalSize = 200;
        }

        graph.setScale(widthScale, (int)verticalSize, xMagnification);

        // getDNAView hands back the view's single panel again, so the scroll pane keeps showing
        // the same component after the reload.
        panel = graph.getDNAView();

        panel.updateUI();

    }

    /**
     * Aims the scroll bar so the marker lands mid-window. Forward: a marker at 5000 pixels scaled
     * by 0.1 gives 500, minus half of an 850-pixel window gives 75. Reverse measures from the
     * right edge of the image. A negative target is clamped to 0 by the scroll bar's model.
     */
    private void moveScrollbar() {

        JScrollBar scrollbar = scrollpane.getHorizontalScrollBar();
        double scale = 1.0 * 1d/10d ;

        if (forwardSense) {
            if (mutationPositionArrayInPixels != null) {
                moveScrollBarTo = (int)(scale * mutationPositionArrayInPixels[0]) - (int) Math.floor(getWidth() / 2);
            } else {
                moveScrollBarTo = - (getWidth() / 2);
            }
        } else {
            if (mutationPositionArrayInPixels != null) {
                moveScrollBarTo = graph.getImgWidth() - (int)(scale * mutationPositionArrayInPixels[0]) - (int) Math.floor(getWidth() / 2);
            } else {
                moveScrollBarTo = - (getWidth() / 2);
            }
        }

        scrollbar.setValue(moveScrollBarTo);

    }


    private void loadEastPanel() {

        eastPanel = new JPanel();

        heightSlider = new JSlider(JSlider.VERTICAL, 5, 50, 10);
        heightSlider.setToolTipText("move to change vertical scale of graph");
        heightSlider.setMajorTickSpacing(10);
        heightSlider.setMinorTickSpacing(5);
        heightSlider.setPaintTicks(true);
        heightSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // Reloads only once the knob is released, not on every intermediate value while
                // dragging.
                if (!heightSlider.getValueIsAdjusting()) {
                    scaleImage();
                }
            }

        });

        eastPanel.add(heightSlider);

        c.add(eastPanel, BorderLayout.EAST);
    }

    private void loadNorthPanel() {

        // Shared by both checkboxes: each click re-reads both boxes, sets sense and colour on the
        // view and reloads it.
        listener = new ActionListener() {

            public void componentResized(ComponentEvent event) {
                scaleImage();
            }

            @Override
            public void actionPerformed(ActionEvent event) {
                forwardSense = !reverse.isSelected();
                graph.setForwardSense(forwardSense);

                graph.setColorReference(colorReference.isSelected());
                panel = graph.getDNAView();
            }

        };

        widthSlider = new JSlider(JSlider.HORIZONTAL, 5, 50, 10);
        widthSlider.setToolTipText("move to change horizontal scale of graph");
        widthSlider.setMajorTickSpacing(10);
        widthSlider.setMinorTickSpacing(5);
        widthSlider.setPaintTicks(true);
        widthSlider.setPreferredSize(new Dimension(100, 28));
        widthSlider.setMaximumSize(new Dimension(150, 28));

        widthSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (!widthSlider.getValueIsAdjusting()) {
                    scaleImage();
                }
            }

        });

        buttonPanel = new JPanel();

        // Ticked when the window starts in reverse sense, so the box and forwardSense agree.
        reverse = new UCheckBox("R&C", new Font("Arial", Font.PLAIN, 12));
        reverse.setToolTipText("Reverse & Complement graph");
        reverse.setSelected(!forwardSense);
        reverse.addActionListener(listener);

        colorReference = new UCheckBox("Color ref", new Font("Arial", Font.PLAIN, 12));
        colorReference.setToolTipText("Color reference sequence base calls");
        colorReference.addActionListener(listener);

        UButton copyBtn = new UButton("Graph", new Font("Arial", Font.PLAIN, 12));
        copyBtn.setToolTipText("Copy visible part of graph into system clipboard");
        copyBtn.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        copyToClipBoard(comments, comments2);
                    }
                });

        buttonPanel.add(reverse);
        buttonPanel.add(copyBtn);
        buttonPanel.add(widthSlider);

        c.add(buttonPanel, BorderLayout.NORTH);

    }

    @Override
    public JPanel[] getCmdPanels() {
        // No command panels; callers of getCmdPanels receive null.
        return null;
    }

    @Override
    protected void okBtnPressed() {
    }

    @Override
    protected void cancelBtnPressed() {
        this.dispose();
    }

    /** copies the visible part of the graph to the system clipboard
     */
    private void copyToClipBoard(String text, String text2) {

        Image imageToCopy = graph.imgIcon.getImage();
        Graphics2D g2;

        Rectangle visibleRect = scrollpane.getVisibleRect();

        // The slice starts at the scroll bar's value, which matches the image's x offset while the
        // label sits at 0.
        visibleRect.x = scrollpane.getHorizontalScrollBar().getValue();
        visibleRect.width -= scrollpane.getVerticalScrollBar().getWidth();
        visibleRect.height -= scrollpane.getHorizontalScrollBar().getHeight();

        // The height is then replaced by the image height plus 40, leaving 20 pixels above for the
        // path and room below for the captions. A 195-pixel image gives a 235-pixel picture, with
        // text baselines at y 16, 215 and 233.
        visibleRect.height = imageToCopy.getHeight(null) + 40;

        Color black = Color.black;

        Font font = new Font("Arial", Font.PLAIN, 11);

        BufferedImage buffer;
        // TYPE_BYTE_INDEXED uses Java's default 256-colour palette, so the copy's colours are
        // reduced to that set.
        buffer = new BufferedImage(visibleRect.width, visibleRect.height, BufferedImage.TYPE_BYTE_INDEXED);
        g2 = buffer.createGraphics();
        g2.setBackground(Color.white);
        g2.clearRect(0, 0, visibleRect.width, visibleRect.height);
        buffer.getGraphics().drawImage(imageToCopy, 0, 20, visibleRect.width, visibleRect.height + 20,
                visibleRect.x, visibleRect.y,
                visibleRect.x + visibleRect.width,
                visibleRect.y + visibleRect.height,
                Color.WHITE, null);

        g2.setFont(font);
        g2.setColor(black);
        g2.drawString(path, 10, 16);

        imageToCopy = buffer;

        g2.drawString(text2, 10, visibleRect.height - 20);
        g2.drawString("Printed on: " +
                new Date(System.currentTimeMillis()).toString()   ,  10, visibleRect.height - 2);

        DTPicture pic = new DTPicture(imageToCopy);
        pic.setTransferHandler(new PictureTransferHandler());

        // Any failure while filling the clipboard is caught and only logged.
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable t = ((PictureTransferHandler) pic.getTransferHandler()).createTransferable(pic);
            cb.setContents(t, null);
        } catch (Exception e) {
            System.out.println("[DNAViewer:copyToClipBoard] error while filling clipBoard!");
        }

    }

    /**
     * Returns the view's resized image from the last successful load, or null if there was none.
     */
    public BufferedImage getImage() {
        return graph.getSubImage();
    }

    /**
     * Stores the scale and sets a fixed height of 100 and magnification 1.0 on the view without
     * reloading it; the next scaleImage replaces all three from the sliders and window height.
     */
    public void setWidthScale(double widthScale) {
        this.widthScale = widthScale;
        this.graph.setScale(widthScale, 100, 1.0);
    }
}
