/*
 * Defines a framework job meant to build an mpileup for one contig of a BAM file. It also listens
 * for progress from a SequentialReadCollector. The full constructor stores the BAM path, contig,
 * output path, chromosome, offset and gene, and marks the job valid. runJob then opens a
 * SequentialAlignmentReader that fills a bounded queue of read batches.
 */
package genetics.apps.gnaty.mpileup;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.gnaty.GNATYTools;
import genetics.apps.gnaty.common.SequentialAlignmentReader;
import genetics.apps.gnaty.common.SequentialReadCollector;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.genome.Chromosome;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class MPileupGenerator extends AbstractJob implements
		ProgressListener<SequentialReadCollector> {

	private final String bam, contigName, output;
	private final Chromosome chromosome;
	private final int offset;
	private final String gene;
	
	/**
	 * Set only inside runJob; it stays null if opening the reader throws.
	 */
	private SequentialAlignmentReader reader;
	
	/**
	 * Leaves every field null or zero and does not set the valid flag, unlike the full
	 * constructor.
	 */
	public MPileupGenerator(){
		bam = null;
		offset = 0;
		chromosome = null;
		gene = null;
		output = null;
		contigName = null;
	}
	
	public MPileupGenerator(String bam, String contigName, String output, Chromosome chromosome, int offset, String gene){
		this.bam = bam;
		this.chromosome = chromosome;
		this.offset = offset;
		this.gene = gene;
		this.output = output;
		this.contigName = contigName;
		// Marks the job as runnable for the framework once all inputs are stored.
		super.valid = true;
	}
	
	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public void jobFinished(SequentialReadCollector source) {
	}

	@Override
	public void jobFailed(SequentialReadCollector source, String error) {
	}

	@Override
	public void progressChanged(SequentialReadCollector source, int progress) {
	}

	@Override
	public void runJob() {
		super.setProgress(1);
		// The capacity comes from GNATYTools.BAM_INPUT_BUFFER, so the reader blocks when that many
		// batches are waiting. The false argument makes the queue non-fair.
		BlockingQueue<AlignedRead[]> in = new ArrayBlockingQueue<AlignedRead[]>(GNATYTools.BAM_INPUT_BUFFER, false);
		try {
			// The reader receives the same queue, so batches it reads arrive in `in`.
			reader = new SequentialAlignmentReader(bam, contigName, gene, offset, in, false, null);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getName() {
		return "MPileup generator";
	}

	@Override
	public String getContextName() {
		return "";
	}
}
