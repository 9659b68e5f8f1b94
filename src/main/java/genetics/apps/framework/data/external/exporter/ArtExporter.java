/*
 * Writes one tab-separated text line per entry of the region quality list that SequenceBAM loads
 * for a region of one alignment. Each line holds four values read from a Quality object, and an
 * IOException fails the job with "Failed to export".
 */
package genetics.apps.framework.data.external.exporter;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.alignments.Quality;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.tools.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ArtExporter extends AbstractJob {

	private final File output;
	private final ReferenceAlignment alignment;
	private final int start;
	private final int stop;

	/**
	 * Create a new art exporter
	 * @param alignment
	 * @param start
	 * @param stop
	 * @param output
	 */
	public ArtExporter(ReferenceAlignment alignment,long start,long stop,File output){
		this.output=output;
		this.alignment=alignment;
		// The long bounds are narrowed to int, so values outside the int range wrap.
		this.start=(int) start;
		this.stop=(int) stop;
	}
	
	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public void runJob() {
		setProgress(0);
		try {
			BufferedWriter writer=new BufferedWriter(new FileWriter(output));
			SequenceBAM bam=new SequenceBAM(
					alignment.getRawAlignment().getAlignmentFile(),
					null, alignment.getReferenceChromosomeName(), 
					alignment.getReferenceGene(), alignment.getReferenceOffset());
			bam.loadRegion(start-1, stop+1);
			for(Quality q:bam.getRegionQuality()){
				// Each line holds getBase(k, 0) for k from 0 to 3, and each value, the last
				// included, is followed by a tab before the newline.
				writer.write(q.getBase(0, 0)+"\t"+
							 q.getBase(1, 0)+"\t"+
							 q.getBase(2, 0)+"\t"+
							 q.getBase(3, 0)+"\t"+"\n");				
			}
			writer.close();
		} catch (IOException e) {
			Utils.logException(e);
			failed("Failed to export");
			return;
		}
		finished();		
	}

	@Override
	public String getName() {
		return "Consensus exporter";
	}

	@Override
	public String getContextName() {
		// The context name is the name of the patient who owns the alignment's raw data.
		return alignment.getRawAlignment().getRawData().getPatient().getName();
	}

}
