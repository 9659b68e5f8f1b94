/*
 * Draws two rows of coloured codon boxes, reference above and read below, for the coding parts of
 * the selected transcript's exons that fall in the visible region, and shows a popup describing a
 * codon when one is clicked. Each paint rebuilds the reference and read arrays with one codon
 * string per region column, and mouseClicked reads those arrays back, so a click reflects the last
 * paint. Codons split across an exon boundary are completed with bases from the neighbouring exon
 * before lookup. The popup is hidden on each new click, on selection or region updates and on
 * focus loss.
 */
package genetics.apps.visualization.viewer.gui.graphs;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.GeneChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.PaintTools;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.ProteinTools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

public class ProteinGraph extends Graph implements GeneChangeListener, SelectionChangeListener, FocusListener {

	/**
	 * Row height in pixels; paintGraph sets it to a quarter of the panel height when details are
	 * drawn, and mouseClicked and drawText use the value set last.
	 */
	private int lineHeight = 10;
	/**
	 * Codon string covering each region column of the reference row, indexed from the region
	 * start; rebuilt on every paint.
	 */
	private String reference[];
	/**
	 * Read-row codon strings; always allocated together with reference at the same length, which
	 * is why both save methods bound by read.length.
	 */
	private String read[];
	private Popup popup;
	/**
	 * Picks the mitochondrial codon table, fixed at construction from the chromosome name reported
	 * then.
	 */
	private final boolean isMt;

	public ProteinGraph(ViewerController controller) {
		super(controller);
		controller.addSelectionChangeListener(this);
		controller.addGeneChangeListener(this);
		addFocusListener(this);
		isMt = ProteinTools.isChromosomeMT(controller.getMetaData().getChromosomeName());
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// An earlier popup is hidden first, even for non-left clicks, so this graph keeps at most
		// one open.
		if (popup != null) {
			popup.hide();
		}
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		// Taking focus lets focusLost hide the popup once the user moves elsewhere.
		requestFocusInWindow();
		int refY = getReferenceBottom();
		int readY = getReadBottom();

		// Ignores clicks outside both row bands, each spanning lineHeight pixels above its bottom
		// edge; with a height of 80, lineHeight is 20, so the bands are y 12 to 32 and 50 to 70.
		if ((refY < e.getY() || refY - lineHeight > e.getY()) && (readY < e.getY() || readY - lineHeight > e.getY())) {
			return;
		}

		// Converts the pixel to a region column, undoing the 2-pixel margin used by drawCodon; a
		// reversed view counts columns from the right edge.
		int pos = (int) ((e.getX() - 2) / charWidth);
		if (controller.isReverse()) {
			pos = (int) ((realWidth() - e.getX()) / charWidth);
		}

		Gene gene = controller.getSelectedGene();
		// The name "-" is treated as no gene, and columns outside the arrays from the last paint
		// are ignored.
		if (pos < 0 || pos >= reference.length || gene.getName().equals("-")) {
			return;
		}

		Transcript transcript = gene.getTranscript(gene.getSelectedTranscript());

		String codon = "";
		// The band test above already limited y to one row, so the panel half picks which row.
		if (getHeight() / 2 > e.getY()) {
			codon = reference[pos];
		} else {
			codon = read[pos];
		}

		if (codon == null || codon.isEmpty()) {
			return;
		}

		// Stored codons are in genome order, so a reverse-strand transcript needs the reverse
		// complement before lookup, as in drawCodon.
		if (transcript.isReverse()) {
			codon = Utils.reverseComplement(codon);
		}

		int codonID;
		if (isMt) {
			codonID = ProteinTools.getCodonIdMT(codon);
		} else {
			codonID = ProteinTools.getCodonId(codon);
		}

		int codonType = ProteinTools.getCodonType(codonID);

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Name: " + ProteinTools.getCodonName(codonID))));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Codon: " + codon)));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Type: " + ProteinTools.getCodonTypeName(codonType))));

		popup = PopupFactory.getSharedInstance().getPopup(this, content, (int) getLocationOnScreen().getX() + e.getX(),
				(int) getLocationOnScreen().getY() + e.getY());
		popup.show();
	}

	/**
	 * Swaps the character at genomic position selected for replacement when selected lies in
	 * [start, stop), else returns base unchanged; for "ACG", start 100, stop 103, selected 101 and
	 * 'T' the result is "ATG".
	 */
	private String replace(String base, int start, int stop, int selected, char replacement) {
		if (selected >= start && selected < stop) {
			char[] temp = base.toCharArray();
			temp[selected - start] = replacement;
			return new String(temp);
		}
		return base;
	}

	/**
	 * Stores codon in each column from start up to stop, skipping columns outside the array, so a
	 * codon partly left of the region is kept only for its visible columns.
	 */
	private void saveReferenceCodon(int start, int stop, String codon) {
		while (start < stop) {
			if (start >= 0 && start < read.length) {
				reference[start] = codon;
			}
			start++;
		}
	}

	private void saveReadCodon(int start, int stop, String codon) {
		while (start < stop) {
			if (start >= 0 && start < read.length) {
				read[start] = codon;
			}
			start++;
		}
	}

	/**
	 * A quarter of the height plus half a row plus 2, so the reference row sits around the first
	 * quarter line.
	 */
	private int getReferenceBottom() {
		return getHeight() / 4 + lineHeight / 2 + 2;
	}

	/**
	 * Centres the read row on the three-quarter line in the same way, without the 2-pixel shift.
	 */
	private int getReadBottom() {
		return 3 * getHeight() / 4 + lineHeight / 2;
	}

	/* Draws the sequence part of the panel.
	 */
	@Override
	protected void paintGraph(Graphics2D g) {
		if (controller.drawDetails()) {
			lineHeight = getHeight() / 4;
			int fontSize = Math.min(getFontSize(), lineHeight);
			g.setFont(new Font("Monospaced", Font.PLAIN, fontSize));

			Gene gene = controller.getSelectedGene();

			if (gene != null && gene.isValid() && gene.getTranscripts() > 0) {
				// Fresh arrays each paint, so columns outside coding exons stay null and clicks
				// there show nothing.
				reference = new String[controller.getRegionLength()];
				read = new String[controller.getRegionLength()];

				Transcript transcript = gene.getTranscript(gene.getSelectedTranscript());
				int selected = controller.getSelectedBase();
				// With a selection, the read row shows the reference with only the selected base
				// substituted instead of fetched read sequence.
				boolean useSelected = controller.getSelectedRead() != null && selected > 0;
				char selectedBase = ' ';
				if (useSelected) {
					int selectedPos = selected - controller.getSelectedRead().getStart();
					// The selected base stays a space when the selection lies outside the read.
					if (selectedPos >= 0 && selectedPos < controller.getSelectedRead().getAlignedSequenceArray().length)
						selectedBase = (char) controller.getSelectedRead().getAlignedSequenceArray()[selectedPos];
				}

				// Fetch the relevant part of the genome
				int start = controller.getRegionStart();
				int stop = start + controller.getRegionLength();
				int refY = getReferenceBottom();
				int readY = getReadBottom();
				for (int exonIndex = 0; exonIndex < transcript.getExons(); exonIndex++) {
					Exon exon = transcript.getExon(exonIndex);
					// x and end give the coding range relative to the region start, end exclusive
					// because the coding stop is counted as inclusive.
					if (exon.getStart() < stop && exon.getStop() > start && exon.getCodingStart() >= 0) {
						int x = exon.getCodingStart() - start;
						int end = exon.getCodingStop() - start + 1;

						// Counts the bases opening this exon that finish a codon begun in the
						// previous exon: cdsStart 7 gives (3 - 1) % 3 = 2, cdsStart 9 gives 0.
						int startBase = (3 - exon.getCdsStart() % 3) % 3;
						if (transcript.isReverse()) {
							startBase = (exon.getCdsStop() + 1) % 3;
						}

						if (startBase > 0 && x > -3) {

							int startPos = start + x;
							int endPos = start + x + startBase;

							String codonRef = controller.getReference().getSequence(startPos, endPos);
							String codonRead = controller.getSequence().getRegionRead(startPos, endPos, 0);
							// A missing read sequence falls back to the reference, so that stretch
							// draws as matching.
							if (codonRead == null || codonRead.isEmpty()) {
								codonRead = codonRef;
							}

							// Link codons between exons.
							Exon exonPrevious = transcript.getExon(exonIndex - 1);
							if (exonPrevious != null) {
								int exonStart = exonPrevious.getStop() - (3 - startBase) + 1;
								int exonStop = exonPrevious.getStop() + 1;
								String refTemp = controller.getReference().getSequence(exonStart, exonStop);
								String tempRead = controller.getSequence().getRegionRead(exonStart, exonStop, 0);
								if (tempRead == null || tempRead.isEmpty()) {
									tempRead = refTemp;
								}
								if (useSelected) {
									tempRead = replace(refTemp, exonStart, exonStop, selected, selectedBase);
									codonRead = tempRead + replace(codonRef, startPos, endPos, selected, selectedBase);
								} else {
									codonRead = tempRead + codonRead;
								}
								codonRef = refTemp + codonRef;
							}

							// The first codon of the exon does not start at the exon start.
							saveReferenceCodon(x, x + startBase, codonRef);
							saveReadCodon(x, x + startBase, codonRead);
							drawCodon(g, fontSize, codonRef, x, refY, startBase, transcript.isReverse(), true);
							drawCodon(g, fontSize, codonRead, x, readY, startBase, transcript.isReverse(),
									codonRef.equals(codonRead));
						}

						// x now sits on the exon's first whole codon.
						x += startBase;

						// Steps through whole codons until fewer than three coding bases remain or
						// x passes the region's right edge; codons starting three or more columns
						// left of the region are skipped.
						while (x + 3 <= end && x < controller.getRegionLength()) {
							if (x > -3) {
								// Fetch a codon from the reference and show it.
								int startPos = start + x;
								int endPos = start + x + 3;
								String codonRef = controller.getReference().getSequence(startPos, endPos);
								saveReferenceCodon(x, x + 3, codonRef);
								drawCodon(g, fontSize, codonRef, x, refY, 3, transcript.isReverse(), true);

								// Fetch a codon from the read and show it.
								String codonRead = null;
								// Without a selection a null read result leaves the read row blank
								// for this codon, with no reference fallback.
								if (useSelected) {
									codonRead = replace(codonRef, startPos, endPos, selected, selectedBase);
								} else {
									codonRead = controller.getSequence().getRegionRead(startPos, endPos, 0);
								}
								if (codonRead != null) {
									saveReadCodon(x, x + 3, codonRead);
									drawCodon(g, fontSize, codonRead, x, readY, 3, transcript.isReverse(), codonRead.equals(codonRef));
								}
							}
							x += 3;
						}
						// One or two leftover bases form a codon that ends in the next exon.
						if (x > -3 && x < end && x < controller.getRegionLength()) {
							// The last codon of the exon does not end at the exon end.
							int startPos = start + x;
							int endPos = start + end;
							String codonRef = controller.getReference().getSequence(startPos, endPos);
							String codonRead = controller.getSequence().getRegionRead(startPos, endPos, 0);
							if (codonRead == null || codonRead.isEmpty()) {
								codonRead = codonRef;
							}
							if (useSelected) {
								codonRead = replace(codonRef, startPos, endPos, selected, selectedBase);
							}

							// Link codons between exons.
							Exon exonNext = transcript.getExon(exonIndex + 1);
							if (exonNext != null) {
								int exonStart = exonNext.getStart();
								int exonStop = exonNext.getStart() + (3 - (end - x));
								String refTemp = controller.getReference().getSequence(exonStart, exonStop);
								codonRef = codonRef + refTemp;

								if (useSelected) {
									codonRead = codonRead + refTemp;
								} else {
									String readTemp = controller.getSequence().getRegionRead(exonStart, exonStop, 0);
									if (readTemp == null || readTemp.isEmpty()) {
										readTemp = refTemp;
									}
									codonRead = codonRead + readTemp;
								}
							}
							// Only the leftover columns are filled and drawn, though the strings
							// hold the full codon.
							saveReferenceCodon(x, end, codonRef);
							saveReadCodon(x, end, codonRead);
							drawCodon(g, fontSize, codonRef, x, refY, end - x, transcript.isReverse(), true);
							drawCodon(g, fontSize, codonRead, x, readY, end - x, transcript.isReverse(),
									codonRef.equals(codonRead));
						}
					}
				}
			} else {
				// Empty arrays make mouseClicked reject every click until the next detailed paint.
				reference = new String[0];
				read = new String[0];
			}
		} else {
			reference = new String[0];
			read = new String[0];
		}
		drawText(g);
	}

	private void drawText(Graphics2D g) {
		int refY = getReferenceBottom() - lineHeight - 1;
		int readY = getReadBottom() - lineHeight - 1;

		g.setColor(Color.black);
		g.setFont(new Font("Monospaced", Font.PLAIN, 9));
		g.drawString("Reference", 4, refY);
		g.drawString("Read", 4, readY);
	}

	/**
	 * Paints one box spanning size columns from column x, coloured by codon type, with the short
	 * amino-acid label; correct tells whether the read codon equals the reference, and reference
	 * rows always pass true.
	 */
	private void drawCodon(Graphics2D g, int fontSize, String codon, int x, int bottom, int size, boolean reverse,
			boolean correct) {

		// In a reversed view the box is mirrored; for x 10, charWidth 8 and size 3 with
		// realWidth() 400, 82 becomes 400 - 82 - 24 + 2 = 296.
		int coordiante = (int) (x * charWidth) + 2;
		if (controller.isReverse()) {
			coordiante = realWidth() - coordiante - (int) (size * charWidth) + 2;
		}

		int top = bottom - lineHeight;

		if (reverse)
			codon = Utils.reverseComplement(codon);

		int codonID;
		if (isMt)
			codonID = ProteinTools.getCodonIdMT(codon);
		else
			codonID = ProteinTools.getCodonId(codon);

		int codonType = ProteinTools.getCodonType(codonID);
		Color codonColor = ProteinTools.getCodonTypeColor(codonType);
		// Lightened twice to give the gradient its pale band.
		Color codonColorLight = Colors.createLighterColor(Colors.createLighterColor(codonColor));

		PaintTools.paintTopDownABAGradientRectangle(g, coordiante, top, (int) (size * charWidth), lineHeight + 1,
				codonColorLight, codonColor);

		g.setColor(Color.black);
		g.drawLine(coordiante, top, coordiante, bottom);

		int stringY = bottom - lineHeight + (int) (lineHeight / 2.0 + fontSize / 2.0) - 2 + 1;
		// Centres the label over the span's middle column; reverse-strand labels move half a
		// column left, and a reversed view mirrors the position.
		int stringX = (int) ((x + (size - 1) / 2.0) * charWidth + 2.0) - 1 + 2;
		if (reverse) {
			stringX -= charWidth / 2.0;
		}
		if (controller.isReverse()) {
			stringX = (int) (realWidth() - stringX - charWidth);
		}

		String string = ProteinTools.getCodonVeryShort(codonID);

		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

		Color textColor;
		// Text is red when the codon differs from the reference or when its type is STOP, but never
		// for ID 0.
		if (codonID == ProteinTools.UNKNOWN || (codonType != ProteinTools.STOP && correct)) {
			textColor = Color.black;
		} else {
			textColor = Color.red;
		}

		Color shadowColor;
		// A black shadow marks only a known non-stop codon that differs from the reference; all
		// others get light grey.
		if (correct || codonType == ProteinTools.STOP || codonID == ProteinTools.UNKNOWN) {
			shadowColor = new Color(200, 200, 200);
		} else {
			shadowColor = Color.black;
		}

		// Codons that differ from the reference are drawn bold.
		if (correct) {
			g.setFont(g.getFont().deriveFont(Font.PLAIN));
		} else {
			g.setFont(g.getFont().deriveFont(Font.BOLD));
		}

		g.setColor(shadowColor);
		g.drawString(string, stringX + 1, stringY + 1);
		g.setColor(textColor);
		g.drawString(string, stringX, stringY);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	}

	@Override
	public String getGraphName() {
		return "Protein";
	}

	@Override
	public void geneUpdated() {
		// Redraw this component to the new position.
		repaint();
	}

	@Override
	public void selectionUpdated(AlignedRead read, int selectedPosition) {
		if (popup != null) {
			popup.hide();
		}
		super.selectionUpdated(read, selectedPosition);
		repaint();
	}

	@Override
	public void regionUpdated() {
		super.regionUpdated();
		// Moving the region shifts columns, so the open popup no longer matches and is hidden.
		if (popup != null) {
			popup.hide();
		}
		repaint();
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (popup != null) {
			popup.hide();
		}
	}

	@Override
	protected int getRegionLength() {
		return controller.getRegionLength();
	}

	/**
	 * This graph is not shown by default.
	 */
	@Override
	public boolean isVisibleByDefault() {
		return false;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getUniqueGraphId() {
		return "Prot";
	}
}
