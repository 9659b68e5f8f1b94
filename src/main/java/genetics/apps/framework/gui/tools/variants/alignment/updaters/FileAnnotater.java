/*
 * Copies IDs, clinical significance and population frequency from the records of a variant file
 * onto the variants already held in the alignment model's groups. run collects the distinct
 * chromosomes of the groups and streams the file through a reader. For each record on one of those
 * chromosomes, it finds that chromosome's group and hands both to the static annotate, which
 * matches by position and alleles and changes the group's variants in place. Progress goes to the
 * optional listener as the reader's fraction. As a ProgressListener of VariantCollectionCompact it
 * also maps load progress for the full-load path.
 */
package genetics.apps.framework.gui.tools.variants.alignment.updaters;

import genetics.apps.framework.gui.tools.variants.alignment.AlignmentVariantsModel;
import genetics.lib.data.variants.VariantReader;
import genetics.lib.data.variants.Variants;
import genetics.lib.data.variants.VariantsReaderFactory;
import genetics.lib.data.variants.optimized.VariantCollectionCompact;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Annotates a variant file to variants located inside alignments
 */
public class FileAnnotater implements Runnable, ProgressListener<VariantCollectionCompact> {

	private final AlignmentVariantsModel model; 
	private final File file;
	/**
	 * May be null; every use in run, annotateIncremental and progressChanged checks for that
	 * first.
	 */
	private final ProgressListener<Object> listener; 
	
	public FileAnnotater(AlignmentVariantsModel model, File file, ProgressListener<Object> listener) {
		this.model= model;
		this.file= file;
		this.listener= listener;
	}

	@Override
	public void run() {
		long start= System.currentTimeMillis();
		
		// The set collapses groups that share a chromosome, so each chromosome is listed once; the
		// list then serves contains and get(0).
		HashSet<Chromosome> chromosomes= new HashSet<Chromosome>();
		for(int i=0; i<model.getGroups(); i++)
			chromosomes.add(model.getGroupChromosome(i));
		List<Chromosome> chrList= new ArrayList<Chromosome>(chromosomes);

		try {
			//Annotate known variants incrementally
			annotateIncremental(chrList);
		}
		catch(IOException e) {
			// When reading fails, the table is refreshed with what was annotated and the listener
			// gets jobFailed.
			Utils.logException(e);
			model.fireTableDataChanged();
			if(listener != null)
				listener.jobFailed(this, e.getMessage());
			return;
		}
	
		// annotate changes variants in place without firing events, so the whole table is
		// refreshed once all records are read.
		model.fireTableDataChanged();
		
		if(listener != null)
			listener.jobFinished(this);
		
		System.out.println("File Annotator finished in "+(System.currentTimeMillis()-start)+" ms");
	}
	
	/**
	 * Returns early when there are no groups, because the species is taken from the first
	 * chromosome. Every record's chromosome name is resolved against that species' default
	 * version.
	 */
	private void annotateIncremental(List<Chromosome> chrList) throws IOException {
		if(chrList.size() == 0)
			return ;

		VariantReader reader= VariantsReaderFactory.createReader(file);
		Species species= chrList.get(0).getSpecies();
		
		Variants temp= null;
		int tested= 0;
		int candidatesCount= 0;
		while(reader.hasNext()) {
			VariantGensearch variant= reader.next();
			// A name that resolves to no chromosome held by the model fails the contains check,
			// and the record is skipped.
			Chromosome chr= species.getChromosome(variant.getChromosomeName(), species.getDefaultVersion());
			
			if(chrList.contains(chr)) {
				// The group is cached, so consecutive records on one chromosome reuse it; the scan
				// reruns only when the chromosome id changes, and only the first group with that
				// id is annotated.
				if(temp == null || temp.getChromosome().getId() != chr.getId()) {
					//Load new set
					for(int i=0; i<model.getGroups(); i++) {
						if(model.getGroupChromosome(i).getId() == chr.getId()){
							temp= model.getGroup(i);
							break;
						}
					}
				}
				
				if(temp != null) {
					tested++;
					annotate(variant, temp);
				}
			}
			// Reported for every record, skipped ones too; a reader progress of 0.374 gives 37.
			if(listener != null)
				listener.progressChanged(this, (int)(100*reader.getProgress()));
		}
		reader.close();
		System.out.println("Tested "+tested+" variants from vcf, on "+candidatesCount+" potential candidates");
	}
	
	
	/**
	 * Looks up candidates covering the record's single position (start equals end). Records with a
	 * null or empty ID transfer nothing. Each matching candidate is annotated, either on equal
	 * alleles or on a partial match: for file ref "AT", alt "AGT" against candidate ref "A", alt
	 * "AG", both startsWith tests pass.
	 */
	public static void annotate(VariantGensearch variant, Variants source) {
		List<VariantGensearch> candidates= source.getRegion(variant.getPosition(), variant.getPosition());
		for(VariantGensearch candidate : candidates) {
			if(variant.getID() == null || variant.getID().isEmpty()) {
				//we want only known ids to be transfered
			}
			else if(VariantTools.isEqual(variant.getReality(), candidate.getReality()) &&
					VariantTools.isEqual(variant.getReference(), candidate.getReference())) {
				//Full overlap
				annotate(candidate, variant);			
			}
			else if(!variant.getReference().equals(candidate.getReference()) && 
					variant.getReference().startsWith(candidate.getReference()) &&
					variant.getReality().startsWith(candidate.getReality())) {
				//Partial overlapping, when our vcf contains insertions...
				//we assume this still belongs to this variant
				annotate(candidate, variant);
			}
		}
	}
	
	/**
	 * The first argument is the target. Its ID is overwritten, it keeps the worse of both clinical
	 * significances and the larger frequency, so repeated matches never lower the frequency.
	 */
	private static void annotate(VariantGensearch variant, VariantGensearch source) {
		//Annotate local
		variant.setID(source.getID());
				
		variant.setClinicalSignificance(ClinicalSignificance.getWorst(
				source.getClinicalSignificance(), 
				variant.getClinicalSignificance()));
		
		variant.setPopulationFrequency(Math.max(
				variant.getPopulationFrequency(), 
				source.getPopulationFrequency()));
	}
	
	/**
	 * Loads the whole file into a compact collection limited to chrList, with this object as load
	 * listener. It then annotates each group's variants and reports progress after each group.
	 */
	private void annotateFullLoad(List<Chromosome> chrList) throws IOException {
		VariantCollectionCompact variants= new VariantCollectionCompact(file, chrList);
		System.out.println("Load VCF file");
		variants.load(this);
		System.out.println("VCF file loaded");
		for(int i=0; i<model.getGroups(); i++) {
			Chromosome chr= model.getGroupChromosome(i);
			variants.annotate(chr, model.getGroup(i).getAll());
			listener.progressChanged(this, 50+(int)((i+1.0)/model.getGroups()*100));
		}
	}

	/**
	 * Completion and failure of the load are not passed on; the caller of load goes on after it
	 * returns.
	 */
	@Override
	public void jobFinished(VariantCollectionCompact source) { }

	@Override
	public void jobFailed(VariantCollectionCompact source, String error) { }

	/**
	 * Halves the load progress, so a load at 80 is shown as 40.
	 */
	@Override
	public void progressChanged(VariantCollectionCompact source, int progress) {
		if(listener != null) {
			//is the load part of the job
			listener.progressChanged(this, (int)(0.5*progress));
		}
	}

}
