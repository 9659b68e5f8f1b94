/*
 * Takes batches of aligned reads from the input queue and adds per-position Quality counts to a
 * circular buffer addressed by reference position. For each read, moveBuffer either emits the
 * whole window and restarts it at the read, slides the window up to the read's mapped start while
 * emitting the positions passed over, or only grows it, and it always grows the window to cover
 * the read's mapped stop. processRead then adds the read's bases, deletions and insertions to the
 * Quality at each position, subject to trimming and a minimum base quality. Emitted ranges become
 * ReferenceStepContainer blocks, which are batched into arrays of up to 300 for the output queue.
 */
package genetics.apps.gnaty.common;

import genetics.apps.gnaty.caller.ReferenceStepContainer;
import genetics.lib.algos.CircularRegionBuffer;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.Quality;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class SequentialReadCollector implements Runnable {

	/**
	 * Initial capacity given to the circular buffer; expand() enlarges the window as reads need
	 * it.
	 */
	private static final int INITIAL_BUFFER_SIZE = 500;
	/**
	 * Number of blocks collected before one array is put on the output queue.
	 */
	private static final int OUTPUT_BUFFER_SIZE = 300;

	private final BlockingQueue<AlignedRead[]> in;
	private final BlockingQueue<ReferenceStepContainer[]> out;
	private final CircularRegionBuffer<Quality> buffer;
	private int trim = 0;
	private final int referenceLength;
	private ProgressListener<SequentialReadCollector> listener;

	private int minCoverage = 0;
	private double minBaseQuality = 0d;
	private boolean varscan2Emulation = false;

	private int lastBlockEnd = Integer.MIN_VALUE;

	private final List<ReferenceStepContainer> containerBuffer = new ArrayList<ReferenceStepContainer>(
			OUTPUT_BUFFER_SIZE);

	/**
	 * bamLength is only used as the denominator of the progress percentage.
	 */
	public SequentialReadCollector(BlockingQueue<AlignedRead[]> in,
			BlockingQueue<ReferenceStepContainer[]> out, int offset,
			int referenceOffset, int bamLength, Chromosome chromosome
	) throws IOException {
		this.in = in;
		this.out = out;
		this.buffer = new CircularRegionBuffer<Quality>(INITIAL_BUFFER_SIZE,
				referenceOffset);

		this.referenceLength = bamLength;
	}

	public void setProgressListener(
			ProgressListener<SequentialReadCollector> listener) {
		this.listener = listener;
	}

	public void setTrim(int trim) {
		this.trim = trim;
	}

	public void setMinCoverage(int minCoverage) {
		this.minCoverage = minCoverage;
	}

	/**
	 * Stores the probability returned by Utils.phredProbability, and every later quality check
	 * compares against that converted value, not the raw score.
	 */
	public void setMinQuality(int phred) {
		minBaseQuality = Utils.phredProbability(phred);
	}

	/**
	 * @param varscan2
	 *            the varscan2Emulation to set
	 */
	public void setVarscan2Emulation(boolean varscan2) {
		this.varscan2Emulation = varscan2;
	}

	@Override
	public void run() {
		boolean poisonPill = false;
		boolean error = false;
		long sequences = 0;
		long lastProgress = 0;
		int regionStart = 0;
		AlignedRead[] reads;

		while (poisonPill == false && error == false
				&& Thread.currentThread().isInterrupted() == false) {
			try {
				reads = in.take();
				if (reads.length == 0 || reads.length == 1 && reads[0] == null) {
					// poison pill (empty array) or end of a block (single null)
					detectVariants(buffer.getStartPosition(),
							buffer.getEndPosition());
					if (reads.length == 0) {
						poisonPill = true;
					} else {
						buffer.reset();
					}
				} else {
					processReads(reads);
					sequences += reads.length;
					// Progress is measured by the start of the first read in the most recent
					// batch.
					regionStart = reads[0].getStart();
				}
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				e1.printStackTrace();
			}

			// report progress
			if (listener != null && sequences - lastProgress > 500 * 16) {
				// Fires once more than 8000 reads have arrived since the last report; for example,
				// regionStart 25000 over length 100000 reports 25.
				listener.progressChanged(
						this,
						(int) ((double) regionStart
								/ (double) this.referenceLength * 100d));
				lastProgress = sequences;
			}
		}

		// sendContainer(null) flushes pending blocks, even fewer than 300, before the empty
		// terminator array is put.
		if (Thread.currentThread().isInterrupted() == false) {
			try {
				sendContainer(null);
				out.put(new ReferenceStepContainer[0]);
			} catch (InterruptedException e) {
			}
		}
	}

	private void processReads(AlignedRead[] reads) throws InterruptedException {
		AlignedRead read;
		for (int i = 0; i < reads.length; i++) {
			read = reads[i];
			moveBuffer(read);
			processRead(read);
		}
	}

	/**
	 * Cases by mapped start: at or past the window end the whole window is emitted and restarted
	 * at the read; before the window start only the end may grow; otherwise the window slides
	 * forward.
	 */
	private void moveBuffer(AlignedRead read) throws InterruptedException {
		if (read.getMappedStart() >= buffer.getEndPosition()) {
			resetBuffer(read);
		} else if (read.getMappedStart() < buffer.getStartPosition()) {
			updateBuffer(read);
		} else {
			moveBufferNormal(read);
		}
	}

	public void updateBuffer(AlignedRead read) {
		int oldStop;

		// A read that ends before the window changes nothing here, and processRead skips its
		// positions below the buffer start.
		if (read.getMappedStop() < buffer.getStartPosition()) {
			return;
		} else if (read.getMappedStop() >= buffer.getEndPosition()) { // expand
																		// buffer
			oldStop = buffer.getEndPosition();
			// For example, with the end at 1000 and a mapped stop of 1004, expand is 5, which
			// covers 1000 to 1004 inclusive.
			final int expand = read.getMappedStop() - buffer.getEndPosition()
					+ 1;
			buffer.expand(expand);

			// initialize new slots
			for (int i = oldStop; i < buffer.getEndPosition(); i++) {
				buffer.set(i, null);
			}
		}
	}

	public void moveBufferNormal(AlignedRead read) throws InterruptedException {
		// Emits positions from the window start up to but excluding the mapped start, then drops
		// them; with a window start of 200 and a read at 250, 50 positions are emitted and
		// removed.
		detectVariants(buffer.getStartPosition(), read.getMappedStart());

		final int movingLength = read.getMappedStart()
				- buffer.getStartPosition();
		buffer.remove(movingLength);

		int oldStop;
		int end = buffer.getEndPosition();
		if (read.getMappedStop() >= end) { // expand buffer
			oldStop = end;
			final int expand = read.getMappedStop() - end + 1;
			buffer.expand(expand);
			end = buffer.getEndPosition();

			// initialize new slots
			for (int i = oldStop; i < end; i++) {
				buffer.set(i, null);
			}
		}
	}

	public void resetBuffer(AlignedRead read) throws InterruptedException {
		// empty buffer
		detectVariants(buffer.getStartPosition(), buffer.getEndPosition());

		// reset buffer
		buffer.reset(read.getMappedStart());
		// The window becomes exactly the read's mapped span, for example 500 to 549 for a read
		// mapped over 50 positions.
		buffer.expand(read.getMappedStop() - read.getMappedStart() + 1);

		// initialize buffer
		for (int i = buffer.getStartPosition(); i < buffer.getEndPosition(); i++) {
			buffer.set(i, null);
		}
	}

	/**
	 * Byte values matched in the base switch; '-' marks a deleted position and ' ' a spliced one.
	 */
	private final byte A = (byte) 'A';
	private final byte C = (byte) 'C';
	private final byte T = (byte) 'T';
	private final byte G = (byte) 'G';

	private final byte D = (byte) '-';
	private final byte S = (byte) ' ';

	/**
	 * index runs over the aligned sequence from the mapped start's offset within the read, and
	 * readStart + index is the reference position it updates.
	 */
	private void processRead(AlignedRead read) {
		final byte[] alignedSequence = read.getAlignedSequenceArray();
		final double sequenceQuality = Utils.phredProbability(read
				.getSequenceQuality());
		final int length = (read.getMappedStop() - read.getMappedStart()) + 1;
		final int start = read.getMappedStart() - read.getStart();
		final int readStart = read.getStart();
		final int readStop = read.getStop();

		byte base;
		boolean hasInserts = read.getInserts() > 0;

		final int bufferStart = buffer.getStartPosition();

		for (int index = start; index < start + length; index++) {

			// With trim 5, the first 5 aligned positions and those within 5 of the read stop are
			// skipped, as are positions below the buffer start that were already emitted.
			if (index < trim || readStart + index > readStop - trim
					|| readStart + index < bufferStart) {
				continue; // skip trimmed regions of this read
			}

			// determine base call
			int type;
			base = alignedSequence[index];
			int deletionLength = 0;
			// Types 0 to 3 are A, C, T, G, 4 is a deletion and 5 is any other byte; 6 is used
			// later for insertions.
			switch (base) {
							case A :
								type = 0;
								break;
							case C :
								type = 1;
								break;
							case T :
								type = 2;
								break;
							case G :
								type = 3;
								break;

							case D :
								type = 4;

								// check if this a the first base of a deletion
								if (index > 0) {
									if (alignedSequence[index - 1] != D) {
										// first base of deletion
										// -> find out deletion length
										int tempIndex = 0;
										// Counts the run of '-' from here, so only the first
										// position of a deletion carries its length (for example
										// '--A' gives 2) while the following '-' positions keep 0.
										while (index + tempIndex < alignedSequence.length
												&& alignedSequence[index
														+ tempIndex] == D) {
											deletionLength++;
											tempIndex++;
										}
									}
								}

								break;
							case S :

								// A space marks a splice: index jumps so that the loop increment
								// lands just past it, and the position adds no counts.
								final int spliceLength = read
										.getSpliceLength(index);
								if (spliceLength > 0) {
									index += read.getSpliceLength(index) - 1; // jump
																				// to
																				// end
																				// of
																				// splice
								}

								continue; // skip splice
							default :
								type = 5;
			}
			final double qualityBase = Utils.phredProbability(read
					.getQuality(index));

			// handling of reads from +/- strand and deletions

			// 1 = forward strand, 2 = reverse strand
			final int direction = read.isForward() ? 1 : 2;
			// Slots hold null until first touched, and a Quality is created the first time a
			// position is touched.
			Quality q = buffer.get(readStart + index);
			if (q == null) {
				q = new Quality();
				buffer.set(readStart + index, q);
			}

			if (q == null) {
				throw new RuntimeException("Position " + (readStart + index)
						+ " not correctly initialized");
			}

			// The insertion is looked up at the next aligned index, so it is added to the Quality
			// of the base just before it.
			if (hasInserts && index + 1 <= alignedSequence.length) {
				handleInsertion(read, sequenceQuality, index, qualityBase,
						direction, q);
			}

			// no deletions counterted when counted from bases (4 = deletion, 6 = insertion)
			if (qualityBase >= this.minBaseQuality && type != 4
					&& type != 6) {
				q.addOneBase(type, direction, sequenceQuality * qualityBase);
			}

			// deletions are handled as single bases
			if (type == 4) {
				handleDeletion(read, sequenceQuality, index, type,
						deletionLength, qualityBase, direction, q,
						deletionLength > 0, readStart);
			}
		}
	}

	/**
	 * In VarScan 2 mode the deletion length is added to the preceding position, and at a
	 * deletion's first position only if the base before it passes the minimum; otherwise it is
	 * added to the current position when that position's quality passes. Every deletion position
	 * that passes the minimum also counts once as type 4 with its weighted quality.
	 */
	public void handleDeletion(AlignedRead read, double sequenceQuality,
			int index, int type, int deletionLength, double qualityBase,
			int direction, Quality q, boolean first, int readStart) {
		if (varscan2Emulation) {
			if (index > 0
					&& (first == false
							|| Utils.phredProbability(read.getQuality(index - 1)) >= this.minBaseQuality)) {

				if (deletionLength > 0) {
					// VarScan counts the deletion at the preceding base
					Quality q2 = buffer.get(readStart + index - 1);
					if (q2 == null) {
						q2 = new Quality();
						buffer.set(readStart + index - 1, q2);
					}
					q2.addDeletion(deletionLength, sequenceQuality
							* qualityBase, read.isForward());
				}
			}
		} else {
			if (qualityBase >= this.minBaseQuality && deletionLength > 0) {
				// GNATY counts deletion to the CURRENT base position
				q.addDeletion(deletionLength, sequenceQuality * qualityBase,
						read.isForward());
			}
		}

		if (qualityBase >= this.minBaseQuality) {
			q.addToBase(type, direction, 1);
			q.addToQuality(type, direction, sequenceQuality
					* qualityBase);
		}
	}

	/**
	 * A negative index means no insertion follows this position. The inserted bases' scores are
	 * averaged with integer division (30, 31, 33 gives 31) before conversion. VarScan 2 mode
	 * checks the anchoring base's quality; otherwise the insertion's own quality must reach the
	 * minimum.
	 */
	public void handleInsertion(AlignedRead read, double sequenceQuality,
			int index, double qualityBase, int direction, Quality q) {
		int i = read.getInsertionAtPosIndex(index + 1);
		if (i >= 0) {
			if (varscan2Emulation == false || qualityBase >= this.minBaseQuality) {

				// mean quality of the inserted bases
				int quality = 0;
				final List<Integer> qual = read.getInsertQuality(i);
				for (int temp : qual) {
					quality += temp;
				}
				quality /= qual.size();

				final double insertionQuality = Utils
						.phredProbability(quality);

				if (varscan2Emulation == true
						|| insertionQuality >= this.minBaseQuality) {

					q.addInsert(read.getInsertString(i), sequenceQuality
							* insertionQuality, read.isForward());

					// 6 = insertion
					q.addToBase(6, direction, 1);
					q.addToQuality(6, direction, sequenceQuality
							* insertionQuality);
				}
			}
		}
	}

	/**
	 * Copies buffer slots start to end-1 into a block, nulls included, and sends it only if the
	 * highest coverage reaches minCoverage; with minCoverage 0 every non-empty range is sent, and
	 * equal bounds send nothing.
	 */
	private void detectVariants(final int start, final int end)
			throws InterruptedException {
		if (start == end) {
			return;
		}

		final Quality[] qualities = new Quality[end - start];

		int i = 0;
		int maxCoverage = 0;
		for (int j = start; j < end; j++) {
			final Quality q = buffer.get(j);
			qualities[i++] = q;
			if (minCoverage > 0 && q != null) {
				maxCoverage = Math.max(maxCoverage, q.getCoverage(0));
			}
		}

		if (maxCoverage >= minCoverage) {
			sendContainer(new ReferenceStepContainer(qualities, start, end));
		}

		if (maxCoverage >= minCoverage) {

			this.lastBlockEnd = end;
		}
	}

	/**
	 * Passing null forces a flush; if nothing is pending, that flush puts an empty array.
	 */
	private void sendContainer(ReferenceStepContainer container)
			throws InterruptedException {
		if (container != null) {
			containerBuffer.add(container);
		}

		if (containerBuffer.size() >= OUTPUT_BUFFER_SIZE || container == null) {

			// One array holds all buffered blocks in the order they were emitted.
			out.put(containerBuffer.toArray(new ReferenceStepContainer[0]));
			containerBuffer.clear();
		}
	}

}
