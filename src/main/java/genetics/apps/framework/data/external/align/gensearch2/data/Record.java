/*
 * Pairs an id with one or two raw reads. A null second read makes the record single-end, which is
 * what isPairedEnd checks.
 */
package genetics.apps.framework.data.external.align.gensearch2.data;

public class Record {
	
	private final int id;
	
	private final RawRead first;
	private final RawRead second;

	public Record(int id, RawRead first, RawRead second) {
		this.id = id;
		
		this.first = first;
		this.second = second;
	}

	public RawRead getFirst() {
		return first;
	}

	public RawRead getSecond() {
		return second;
	}

	public int getId() {
		return id;
	}
	
	public boolean isPairedEnd() {
		return second != null;
	}
	
}
