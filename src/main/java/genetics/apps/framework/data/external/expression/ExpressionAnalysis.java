/*
 * Runs an expression analysis for each reference alignment in turn. It loads gene details for the
 * alignment's reference chromosome, picks an unused .ges output name, runs Transcriptomics over
 * the BAM, and records the new result file and its missed count on the alignment. The loop checks
 * the inherited stop flag before each alignment. Any I/O failure marks the job failed and ends it
 * without processing the later alignments.
 */
package genetics.apps.framework.data.external.expression;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.algos.rna.Transcriptomics;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ExpressionAnalysis extends AbstractJob {
	private final List<ReferenceAlignment> alignments;

	public ExpressionAnalysis(List<ReferenceAlignment> alignments) {
		this.alignments = alignments;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public void runJob() {
		setProgress(0);
		for (int i = 0; i < alignments.size() && !stop; i++) {
			startProcessStep();
			ReferenceAlignment alignment = alignments.get(i);
			File bam = new File(alignment.getRawAlignment().getAlignmentFile());
			String alignmentFile = bam.getName();
			Patient patient = alignment.getRawAlignment().getRawData().getPatient();
			Chromosome chromosome = alignment.getReferenceChromosome();

			Genes genes = GenesFactory.createGeneSource(chromosome);
			genes.loadAllGeneDetails();

			String expressionFile;
			try {
				// The name is built from the BAM file name plus "_chr" and the chromosome name,
				// e.g. sample.bam_chr7. FileTools is given the patient's data folder and the BAM's
				// own directory to place it.
				expressionFile = FileTools.findUniqueFile(Arrays.asList(patient.getDataFolder(), bam.getParent()
						+ File.separatorChar), alignmentFile + "_chr" + alignment.getReferenceChromosomeName(), ".ges");
			} catch (IOException e1) {
				Utils.logException(e1);
				failed("Could not create output");
				return;
			}

			try {
				long missed= Transcriptomics.analyzeAlignment(genes, bam, new File(expressionFile));
				// An earlier result at a different path is deleted before the new one is stored,
				// so only the latest file is kept on disk. An equal path is left alone because it
				// was just written.
				if (!alignment.getExpressionAnalysis().isEmpty() && !expressionFile.equals(alignment.getExpressionAnalysis())) {
					// remove old expression analysis
					new File(alignment.getExpressionAnalysis()).delete();
				}
				alignment.setExpressionAnalysis(expressionFile, missed);
			} catch (FileNotFoundException e) {
				failed(e.getMessage());
				Utils.logException(e);
				return;
			} catch (IOException e) {
				failed(e.getMessage());
				Utils.logException(e);
				return;
			}

			// Progress uses the index before this step is counted. With 4 alignments it reports 0,
			// 25, 50 and 75, and finished() follows the loop.
			setProgress((int)(((double)i/alignments.size())*100));
			endProcessStep();
		}
		finished();
	};

	@Override
	public String getName() {
		return "Expression analysis";
	}

	@Override
	public String getContextName() {
		Patient common = ReferenceAlignment.getCommonPatient(alignments);
		if (common != null) {
			return common.getName();
		}
		return "";
	}
}
