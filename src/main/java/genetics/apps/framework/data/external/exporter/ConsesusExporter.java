/*
 * Exports the consensus of a region of one alignment as a FASTA file: a header line, then the
 * sequence returned by getRegionReadSequence(0), wrapped at 70 characters. Progress follows the
 * share of characters written, and an IOException fails the job.
 */
package genetics.apps.framework.data.external.exporter;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.tools.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ConsesusExporter extends AbstractJob {

	private final File output;
	private final ReferenceAlignment alignment;
	private final int start;
	private final int stop;

	/**
	 * Create a new consensus exporter
	 * @param alignment
	 * @param start
	 * @param stop
	 * @param output
	 */
	public ConsesusExporter(ReferenceAlignment alignment,long start,long stop,File output){
		this.output=output;
		this.alignment=alignment;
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
			// The header is ">chromosome|gene|start-stop", and the gene part is left out when it
			// is empty, for example ">chr7|100-200".
			String name=">"+alignment.getReferenceChromosomeName();
			if(!alignment.getReferenceGene().isEmpty())
				name=name+"|"+alignment.getReferenceGene();
			name=name+"|"+start+"-"+stop;
			writer.write(name+"\n");
			// Blank positions in the consensus are written as N.
			String consensus=bam.getRegionReadSequence(0).replaceAll(" ", "N");
			// A 150-character consensus is written as lines of 70, 70 and 10 characters, and
			// progress before the second line is 70/150, which gives 46.
			for(int i=0;i<consensus.length();i+=70){
				int percent=(int)(((double)i/consensus.length())*100);
				setProgress(percent);
				writer.write(consensus.substring(i,Math.min(consensus.length(),i+70))+"\n");				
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
		return alignment.getRawAlignment().getRawData().getPatient().getName();
	}

}
