/*
 * Computes coverage for each given reference alignment in turn and stores the resulting .cov path
 * and its max, average, median and mode values on the alignment. runJob divides the 0–100 progress
 * range into one equal part per alignment. The plugin listens to each inner CoverageCalculator, so
 * the calculator's progress is mapped into the current part through index and part. The static
 * helpers scan an int array from index 3 and return an array index or a sum of counts.
 */
package genetics.apps.framework.data.external.coverage;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.gnaty.coverage.CoverageCalculator;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.ReferenceFactory;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CoverageCalculatorPlugin extends AbstractJob implements ProgressListener<FrameWorkPlugin>{

	private final List<ReferenceAlignment> alignments;
	private double part;
	private int index=0;
	public static String NAME="Coverage tool";
	/**
	 * Stays 0 unless a "-qual" option is given; it is handed to every calculator.
	 */
	private int minQuality=0;
	
	public CoverageCalculatorPlugin(List<ReferenceAlignment> alignments,List<ConfigOption>options){
		this.alignments=alignments;
		parseOptions(options);
	}
	
	private void parseOptions(List<ConfigOption>options){
		for(ConfigOption o:options){
			// The "-qual" value must be an Integer, otherwise the cast throws ClassCastException.
			if(o.getOption().equals("-qual"))minQuality=(Integer) o.getValue();
		}
	}
	
	public static List<ConfigOption> getOptions(boolean advanced){
		List<ConfigOption>result=new ArrayList<ConfigOption>();
		result.add(new ConfigOption("Minimum alignment quality (phred)", "-qual",
				ConfigOption.Type.INTEGER,0,!advanced));
		return result;		
	}


	@Override
	public void runJob() {
		setProgress(0);
		// Failing on an empty list also keeps part from being a division by zero.
		if(alignments.size()==0){
			failed("No alignments specified");
			return;
		}
		// With 4 alignments, part is 25.0, so each alignment covers 25 points of progress.
		part=100.0/alignments.size();		
		try {
			for(ReferenceAlignment alignment:alignments){
				calculateCoverage(alignment);
				index++;
				// index is incremented before the progress update, so after the first of 4
				// alignments the progress is 25.
				setProgress((int)(index*part));
			}
		} catch (Exception e) {
			Utils.logException(e);
			failed(e.getMessage());
			return;
		}
		appendLog("coverage finished");
		finished();
	}
	
	private void calculateCoverage(ReferenceAlignment alignment) throws Exception{
		String source=alignment.getRawAlignment().getAlignmentFile();
		String folder=alignment.getRawAlignment().getRawData().getPatient().getDataFolder();
		// A patient that got no imported files yet has no data folder.
		new File(folder).mkdirs();
		// The base name is the data folder string followed by the hash code of the reference plus
		// the chromosome name, and findUniqueFile picks a free name ending in .cov.
		String dest=FileTools.findUniqueFile(folder+(alignment.getReference()+alignment.getReferenceChromosomeName()).hashCode(),".cov");
		Chromosome chromosome=alignment.getReferenceChromosome();
		int offset=alignment.getReferenceOffset();		
		String gene=alignment.getReferenceGene();
		Reference ref=ReferenceFactory.createReference(
				alignment.getReference(),
				alignment.getReferenceChromosomeName(),
				gene,
				offset);
		// The reference is opened only to read its length and is closed right away.
		int referenceLength=ref.getLength();
		ref.close();
		CoverageCalculator calculator=new CoverageCalculator(source,
				alignment.getReferenceChromosomeName(),
				dest,chromosome, offset, referenceLength, gene);
		calculator.setMinQuality(minQuality);
		calculator.addJobProgressListener(this);
		// Coverage is reset to an empty path and -1 values first, so an alignment whose
		// calculation fails is left without stale coverage.
		alignment.setCoverage("",-1,-1, -1,-1);
		calculator.runJob();
		// A non-empty fail message becomes an exception, so runJob fails the whole job and skips
		// the remaining alignments.
		if(calculator.getFailMessage()!=null&&!calculator.getFailMessage().isEmpty())throw new Exception(calculator.getFailMessage());
		int absoluteMedian=calculator.getFastMedian();
		int mode=calculator.getMode();
		int max=calculator.getMaxCoverage();
		int average=calculator.getAverage();
		alignment.setCoverage(dest, max, average, absoluteMedian,mode);
	}

	public static int getCoverageTotalCounter(int[]coverage){
		int result=0;
		// Sums from index 3 up to the second-to-last index; for a length of 6, only indices 3 and
		// 4 are added.
		for(int i=3;i<coverage.length-1;i++)result+=coverage[i];
		return result;
	}
	
	public static int calculateMode(int[]coverage){
		int mode=0;
		int max=0;
		// The strict > keeps the lowest index on ties, and an array whose counts from index 3 are
		// all zero gives 0.
		for(int i=3;i<coverage.length-1;i++){
			if(coverage[i]>max){
				max=coverage[i];
				mode=i;
			}
		}
		return mode;
	}
	
	/**
	 * Subtracts each count from counterTotal, starting at index 3, until the remainder reaches
	 * half of the original total, and returns -1 if it never does. For example, counts
	 * {0,0,0,1,0,3} with total 4 (middle 2) give 3 at i=3, 3 at i=4 and 0 at i=5, so the result is
	 * (5+3)/2 = 4. Unlike the other helpers, this loop includes the last index.
	 */
	public static int calculateFastMedian(int[]coverage,int counterTotal){
		int median=-1;
		int middle=counterTotal/2;
		int lastIndex=1;
		for(int i=3;median==-1&&i<coverage.length;i++){
			counterTotal-=coverage[i];
			if(counterTotal==middle){
				median=i;
			} else if(counterTotal<middle){
				median = (i+lastIndex)/2;
			}			
			if(coverage[i]!=0){
				lastIndex=i;
			}
			
		}
		return median;
	}
	

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void jobFinished(FrameWorkPlugin source) {
		//nothing to do
	}

	@Override
	public void jobFailed(FrameWorkPlugin source, String message) {
		//nothing to do
	}

	@Override
	public void progressChanged(FrameWorkPlugin source, int progress) {
		// With index 1, part 25 and inner progress 40, the overall progress is 25 + 10 = 35.
		double delta=progress/100.0;
		setProgress((int)(index*part+part*delta));
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public String getContextName() {
		// The context name is the name of the patient shared by all alignments, or "" when there
		// is no common patient.
		Patient patient=ReferenceAlignment.getCommonPatient(alignments);
		return patient!=null?patient.getName():"";
	}

}
