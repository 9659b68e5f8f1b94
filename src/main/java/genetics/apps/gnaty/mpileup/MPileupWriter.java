/*
 * Pairs an output Writer with a queue of MPileupPosition batches, as a Runnable meant for its own
 * thread. run has an empty body, so running it writes nothing.
 */
package genetics.apps.gnaty.mpileup;

import java.io.Writer;
import java.util.concurrent.BlockingQueue;

public class MPileupWriter implements Runnable {
	private final Writer out;
	private final BlockingQueue<MPileupPosition[]> in;
	
	public MPileupWriter(Writer out, BlockingQueue<MPileupPosition[]> in){
		this.in = in;
		this.out = out;
	}
	
	@Override
	public void run() {
	}

}
