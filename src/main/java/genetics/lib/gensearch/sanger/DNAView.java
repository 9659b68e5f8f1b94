/*
 * Builds the Swing panel that shows one Sanger trace file as a chromatogram image and reports the
 * mouse position over it. getDNAView runs loadImage. loadImage plots the trace with PlotFromTrace
 * and aligns the trace's called sequence by Smith-Waterman against the reference and against
 * ReverseSequence.reverseBase of it. It then hands the better-scoring aligned reference to the
 * plot and places default markers around the middle of the reference. Scale, sense and colour
 * settings from the setters are only stored, and take effect at the next getDNAView call.
 */
package genetics.lib.gensearch.sanger;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;

public class DNAView {

    private String name;
    private String path;
    /**
     * Marker positions in trace coordinates; null means loadImage fills in five around the variant
     * base, and x[0] decides where the plot is resized from.
     */
    private int[] x;
    private boolean forwardSense;

    /**
     * Holds the chromatogram as an icon; it sits in viewport, which fills panel through the
     * one-cell GridLayout.
     */
    private JLabel label;
    /** part of the image as shown in the viewport */
    private BufferedImage subImage;
    private JViewport viewport;
    private JPanel panel;
    /**
     * Width and height of imgIcon; they stay 0 until a loadImage call gets that far, which
     * DNAViewer checks when sizing its scroll range.
     */
    private int imgWidth;
    private int imgHeight;

    private final DNAViewerInterface viewer;
    /**
     * Trace positions of the reference bases, read back from PlotFromTrace after createImage; null
     * until an image has been built.
     */
    private int[] referencePosition;
    private String reference;
    private String polyFirstBase;
    private int[] polyFirstBasePosition;

    private static final double WIDTHSCALEDEFAULT = 2.0;
    private static final int HEIGHTSCALEDEFAULT = 200;
    private double widthScale = WIDTHSCALEDEFAULT;
    private int heightScale = HEIGHTSCALEDEFAULT;
    private static final double XMAGNIFICATION = 0.9;
    private double xMagnification = XMAGNIFICATION;
    public ImageIcon imgIcon;
    /**
     * Passed to PlotFromTrace so it can colour the reference base calls; read only when the image
     * is next loaded.
     */
    private boolean colorReference;

    /**
     * Only stores the inputs and creates empty components; no trace is read until getDNAView.
     */
    public DNAView(String path, String reference, DNAViewerInterface viewer) {
        this.name = "";
        this.path = path;
        this.x = null;
        this.viewer = viewer;
        this.forwardSense = true;
        this.reference = reference;
        initVars();
    }

    /**
     * Reloads the image with the current settings and wires the components. Each call re-adds the
     * label and viewport and attaches another pair of mouse listeners. It returns the same panel
     * object every time, so callers can call it again after changing settings and keep their
     * reference.
     */
    public JPanel getDNAView() {
        loadImage();
        label.setBackground(Color.WHITE);
        label.setForeground(Color.WHITE);
        panel.setBackground(Color.WHITE);
        panel.setForeground(Color.WHITE);
        viewport.setBackground(Color.WHITE);
        viewport.setForeground(Color.WHITE);
        viewport.add(label);
        viewport.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        viewport.addMouseMotionListener(new MouseMotionAdapter() {

            public void mouseMoved(MouseEvent e) {
                // Flips y so it grows upward from the viewport's vertical middle, then adds 55:
                // with a 300-pixel viewport, y=100 gives -(100-150)+55 = 105. Exceptions from the
                // host are swallowed so mouse moves cannot break the view.
                int tempY = -(e.getY() - (viewport.getSize().height/2)) + 55;
                try {
                    viewer.setCoords(e.getX(), tempY);
                } catch (Exception e1) { }

            }

        });

        viewport.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                int tempY = -(e.getY() - (viewport.getSize().height/2)) + 55;

            }

        });

        panel.add(viewport);

        return panel;
    }

    /**
     * Shifts the label by a relative amount, e.g. -30 moves the image 30 pixels left. The label
     * must already have a ComponentListener or index 0 throws; that listener is detached while
     * updateUI runs and attached again afterwards.
     */
    public void moveImageLabel(int pixels) {
        int newX = (int)label.getLocation().getX() + pixels;
        int newY = (int)label.getLocation().getY();
        label.setLocation(newX, newY);
        ComponentListener cl = label.getComponentListeners()[0];
        label.removeComponentListener(cl);
        label.updateUI();
        label.addComponentListener(cl);
        panel.setIgnoreRepaint(true);
        panel.updateUI();
        label.setIgnoreRepaint(true);
    }

    /**
     * Like moveImageLabel but sets x directly, and does not refresh the panel.
     */
    public void moveImageLabelAbsolute(int pixels) {
        int newY = (int)label.getLocation().getY();
        label.setLocation(pixels, newY);
        ComponentListener cl = label.getComponentListeners()[0];
        label.removeComponentListener(cl);
        label.updateUI();
        label.addComponentListener(cl);
        panel.setIgnoreRepaint(true);
        label.setIgnoreRepaint(true);
    }

    public void resetImageLabelPosition() {
        label.setLocation(0, (int)label.getLocation().getY());
    }

    public String getName() {
        return name;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public JLabel getImageLabel() {
        return label;
    }

    public String getPolyFirstBase() {
        return polyFirstBase;
    }

    public int[] getPolyFirstBasePosition() {
        return polyFirstBasePosition;
    }

    public double getWidthScale() {
        return widthScale;
    }

    public boolean getForwardSense() {
        return forwardSense;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setForwardSense(boolean forwardSense) {
        this.forwardSense = forwardSense;
    }

    public void setXMagnification(double xMagnification){
        this.xMagnification = xMagnification;
    }

    public void setHeightScale(int heightScale) {
        this.heightScale = heightScale;
    }

    /** set all 3 setScale parameters
     */
    public void setScale(double widthScale, int heightScale, double xMagnification) {
        this.widthScale = widthScale;
        this.heightScale = heightScale;
        this.xMagnification = xMagnification;
    }

    /**
     * Unlike the three-argument form, this resets xMagnification to 1.0, not to the 0.9 default.
     */
    public void setScale(double widthScale, int heightScale) {
        this.widthScale = widthScale;
        this.heightScale = heightScale;
        this.xMagnification = 1.0;
    }

    /**
     * Replaces the trace path and marker positions; a new image is drawn only at the next
     * getDNAView.
     */
    public void setValues(String path, int[] x) {
        this.path = path;
        this.x = x;
    }

    public void setWidthScale(double widthScale) {
        this.widthScale = widthScale;
    }

    public void setX(int[] x) {
        this.x = x;
    }

    private void initVars() {
        label = new JLabel();
        viewport = new JViewport();
        panel = new JPanel(new GridLayout(1, 1));
    }

    /**
     * Builds the chromatogram and fills imgIcon, subImage, referencePosition, the size fields and
     * the label. Every step is in one try block. Any failure, including an out-of-range marker
     * index, leaves the fields from the last successful load in place and ends in an error dialog.
     */
    private void loadImage() {
        try {
            PlotFromTrace plotFromTrace;

            plotFromTrace = new PlotFromTrace(path, heightScale, 300, widthScale, x, forwardSense, false, xMagnification, colorReference);

            String patientSequence = plotFromTrace.getTrace().getSequence();

            int[] sequencePosition = plotFromTrace.getTrace().getSequencePosition();
            // Starts the reference positions as the trace's base-call positions; createImage may
            // change them, so they are read back afterwards.
            plotFromTrace.setReferencePosition(sequencePosition);

            String modifiedReferenceSequence = "";
            SmithWaterman smithWaterman;
            SmithWaterman smithWaterman1;

            // Aligning in both orientations lets the higher score decide which orientation of the
            // reference is drawn.
            smithWaterman = new SmithWaterman(patientSequence, reference);
            double forwardAlignmentScore = smithWaterman.getAlignmentScore();
            System.out.println("\nThe maximum alignment score in forward is: "+forwardAlignmentScore);
            smithWaterman.printAlignments();
            System.out.println(smithWaterman.getModifiedPatientSequence());
            System.out.println(smithWaterman.getModifiedReferenceSequence());


            smithWaterman1 = new SmithWaterman(patientSequence, ReverseSequence.reverseBase(reference));
            double reverseAlignmentScore = smithWaterman1.getAlignmentScore();
            System.out.println("\nThe maximum alignment score in reverse is: "+reverseAlignmentScore);
            smithWaterman1.printAlignments();
            System.out.println(smithWaterman1.getModifiedPatientSequence());
            System.out.println(smithWaterman1.getModifiedReferenceSequence());

            // A tie goes to the reverse alignment, since the test is strict.
            if(forwardAlignmentScore > reverseAlignmentScore){
                modifiedReferenceSequence = smithWaterman.getModifiedReferenceSequence();
            }else{
                modifiedReferenceSequence = smithWaterman1.getModifiedReferenceSequence();
            }


            // Index of the first reference base in the aligned reference: one past the last space,
            // or 0 when there is none. It serves as the offset of the reference start within the
            // trace sequence. The variant is base length/2 of the reference and base
            // (length - 1)/2 of its reverse complement, so lengthOfReference is one less when the
            // reverse alignment won.
            int firstNonBlank = modifiedReferenceSequence.lastIndexOf(" ") + 1;
            int lengthOfReference = reference.length() - (forwardAlignmentScore > reverseAlignmentScore ? 0 : 1);

            // The aligned reference keeps its leading spaces, so the plot receives the reference
            // offset together with the bases.
            plotFromTrace.setReference(modifiedReferenceSequence);

            plotFromTrace.createImage();
            referencePosition = plotFromTrace.getReferencePosition();
            System.out.println("DNAView[735] referencePosition is null: "+(referencePosition == null) +"  firstNonBlank:"+firstNonBlank);
            BufferedImage buffer = plotFromTrace.getBufferedImage();
            imgIcon = new ImageIcon(buffer);
            plotFromTrace.setImageSize(500,195);

            if (x == null) {
                x = new int[5];
                // With no marker positions set, five markers are placed at -8, -5, 0, +5 and +8
                // around the trace position of the variant base. For example, with firstNonBlank 12
                // and a 50-base reference they sit around sequencePosition[37], or [36] when the
                // reverse complement won.
                // An index past the array ends in the catch below.
                x[0] = sequencePosition[firstNonBlank + lengthOfReference/2] - 8;
                x[1] = sequencePosition[firstNonBlank + lengthOfReference/2] - 5;
                x[2] = sequencePosition[firstNonBlank + lengthOfReference/2] ;
                x[3] = sequencePosition[firstNonBlank + lengthOfReference/2] + 5;
                x[4] = sequencePosition[firstNonBlank + lengthOfReference/2] + 8;
            }

            // In reverse sense the start is mirrored against the trace length: with 10000
            // positions and x[0] at 3000, resizing starts at 7000.
            if (forwardSense) {
                plotFromTrace.resize(x[0]);
            } else {
                plotFromTrace.resize(plotFromTrace.getTraceLength() - x[0]);
            }

            // Taken after resize, whereas imgIcon and the size fields below come from the buffer
            // read before it.
            subImage = plotFromTrace.getBufferedImage();

            imgHeight = imgIcon.getIconHeight();
            imgWidth = imgIcon.getIconWidth();

            if (label != null) {
                label.setText("");
                label.setIcon(imgIcon);
            }
            polyFirstBase = plotFromTrace.getTrace().getSequence();

        } catch (Exception e) {
            System.out.println("[DNAView:loadImage] Exception: " + e.toString());
            e.printStackTrace();
            JOptionPane.showMessageDialog(panel, "Could not load image!", "Error Message " + e.toString(), JOptionPane.ERROR_MESSAGE);
        }
    }

    public int[] getReferencePosition() {
        return referencePosition;
    }

    /** Returns the part of the image shown in the viewport
     */
    public BufferedImage getSubImage() {
        return subImage;
    }

    public void setColorReference(boolean colorReference) {
        this.colorReference = colorReference;

    }



}
