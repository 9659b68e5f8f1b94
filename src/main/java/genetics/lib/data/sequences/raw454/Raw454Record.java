/*
 * Extends FastqRecord with a flag that Raw454Reader sets when an exception cut an entry short.
 */
package genetics.lib.data.sequences.raw454;

import genetics.lib.data.sequences.fastq.FastqRecord;

public class Raw454Record extends FastqRecord {

	private boolean incomplete = false;

	public boolean isIncomplete() {
		return incomplete;
	}

	public void setIncomplete(boolean incomplete) {
		this.incomplete = incomplete;
	}
}
