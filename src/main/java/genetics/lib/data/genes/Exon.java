/*
 * Region for one exon that also holds optional 5' UTR, 3' UTR, coding and CDS boundaries, each set
 * on its own through plain setters.
 */
package genetics.lib.data.genes;

import genetics.lib.data.roi.Region;

public class Exon extends Region {

	public Exon(int start, int end) {
		super(start, end);
	}

	/**
	 * Every boundary starts at -1, meaning not set.
	 */
	private int utr5Start = -1;
	private int utr5Stop = -1;
	private int utr3Start = -1;
	private int utr3Stop = -1;
	private int codingStart = -1;
	private int codingStop = -1;
	private int cdsStart = -1;
	private int cdsStop = -1;

	public int getUtr5Start() {
		return utr5Start;
	}

	public void setUtr5Start(int utr5Start) {
		this.utr5Start = utr5Start;
	}

	public int getUtr5Stop() {
		return utr5Stop;
	}

	public void setUtr5Stop(int utr5Stop) {
		this.utr5Stop = utr5Stop;
	}

	/**
	 * True once either UTR start is set to zero or more; the stop fields play no part.
	 */
	public boolean isUtr() {
		return utr3Start >= 0 || utr5Start >= 0;
	}

	public int getUtr3Start() {
		return utr3Start;
	}

	public void setUtr3Start(int utr3Start) {
		this.utr3Start = utr3Start;
	}

	public int getUtr3Stop() {
		return utr3Stop;
	}

	public void setUtr3Stop(int utr3Stop) {
		this.utr3Stop = utr3Stop;
	}

	public int getCodingStart() {
		return codingStart;
	}

	public void setCodingStart(int codingStart) {
		this.codingStart = codingStart;
	}

	public int getCodingStop() {
		return codingStop;
	}

	public void setCodingStop(int codingStop) {
		this.codingStop = codingStop;
	}

	public int getCdsStart() {
		return cdsStart;
	}

	public void setCdsStart(int cdsStart) {
		this.cdsStart = cdsStart;
	}

	public int getCdsStop() {
		return cdsStop;
	}

	public void setCdsStop(int cdsStop) {
		this.cdsStop = cdsStop;
	}

}
