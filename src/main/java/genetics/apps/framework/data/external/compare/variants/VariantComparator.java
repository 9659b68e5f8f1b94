/*
 * Takes the variant list at smallestIndex as a base and narrows it against every other alignment's
 * list. Each of those lists is marked, through its group's present flag, as one the variant must
 * appear in or must be absent from. analyse filters the base, runs a fast and then a slow merge
 * against each other list, and records per-alignment reads and coverage. It then adds gene,
 * consequence, known-status and region-of-interest annotations. Where a kept variant shows zero
 * coverage for an alignment, it reads that alignment's BAM file to measure it directly. The shared
 * base field is replaced by each filtering step, and getFiltered exposes the final list.
 */
package genetics.apps.framework.data.external.compare.variants;

import genetics.apps.framework.data.external.compare.VariantComparatorPlugin;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.alignments.Quality;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.Variants;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantFilter;
import genetics.lib.tools.variants.VariantTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VariantComparator extends VariantComparatorBase {
	private boolean consequence = false;
	private boolean knownStatus;
	/**
	 * Remains null until analyse builds it; getFiltered turns null into an empty list.
	 */
	private List<AgregatedVariant> base = null;




	public VariantComparator(VariantComparatorPlugin parent, KnownVariants knownVariants) {
		super(parent, knownVariants);
	}

	public void setCalculateConsequence(boolean consequence) {this.consequence = consequence;}
	public void setCheckKnownStatus(boolean known) {knownStatus=known;}
	public boolean getCheckKnownStatus() {return knownStatus;}

	/**
	 * Progress runs from 0 to 0.40 while loading the base, 0.40 to 0.70 while filtering, 0.70 to
	 * 0.80 for consequences and 0.80 to 1.0 for known status. Clearing run stops most loops early.
	 */
	@SuppressWarnings("boxing")
	public void analyse() {
		long start = System.currentTimeMillis();

		parent.setWorkerProgress(0.0);

		// Without a base list nothing is built, and base stays null.
		if (smallestIndex<0) return;
		int baseGroup = group.get(smallestIndex);
		Utils.info("Filter the smallest list");
		List<VariantFilter> filter = filters.get(baseGroup);
		variants.get(smallestIndex).setFilters(filter);
		variants.get(smallestIndex).load();
		List<VariantGensearch> baseVariants = variants.get(smallestIndex).getAll();
		base = new LinkedList<>();
		int variantLength = baseVariants.size();
		Utils.info("Base group filters "+filter.size());
		for (int i=0;i<variantLength&&run;i++) {
			VariantGensearch var = baseVariants.get(i);
			// When there is more than one list, only basic filters run here, in fast mode. The
			// remaining filters are applied later in slowFiltering.
			if (isValid(var, filter, variants.size()>1)) {
				AgregatedVariant temp = new AgregatedVariant(var, smallestIndex);
				base.add(temp);
			}
			parent.setWorkerProgress(0.40*i/variantLength);
		}
		Utils.info("Base variants "+base.size()+" loaded after "+(System.currentTimeMillis()-start)/1000+"s");
		baseVariants=null;// remove to allow garbage collection

		//filter all variants
		filterAllVariants(start, baseGroup, true);
		//filtered variants which are for negative
		filterAllVariants(start, baseGroup, false);


		//load the the affected gene details
		for (AgregatedVariant variant:base) VariantTools.setAffectedGenesForVariant(variant.getVariant(), genes, roi);

		//load the other consequence data
		int total = base.size();
		Utils.info("Check consequence "+consequence+" "+run+" "+ref.isReady());
		// Consequences are computed only when requested, still running and the reference is ready.
		// Otherwise variants keep whatever consequence they already carry or gained while merging.
		if ((consequence)&&run&&(ref.isReady())) checkConsequences(total);
		if (knownStatus&&(run)) checkKnownStatus(total);

	    for(int i=0;i<variants.size()&&run;i++) {
			if (i!=smallestIndex) {
				Variants source = variants.get(i);
				source.clear();
			}
		}
		// Empties the list of lists, so after analyse no variant list stays reachable from this
		// object.
		variants.clear();

		//check if the data is on a region of interest
		if (roi!=null) {
			// Regions are looked up only on the reference chromosome of the first alignment. A
			// variant is flagged when its position falls inside any subregion.
			List<RegionOfInterest<? extends Region>> regions = roi.getRegionsOnChromosome(alignments.get(0).getReferenceChromosome());
			if (regions!=null) {
				for (AgregatedVariant variant:base) {
					for (RegionOfInterest<? extends Region> region:regions) {
						if (region.isPointInsideSubregion(variant.getVariant().getPosition())) variant.setIsOnRoi(true);
					}
				}
			}
		}

		//needed to allow memory recycling
		genes = null;


		// Caches one open BAM per alignment. When opening fails, a null entry is stored so that
		// alignment is not retried, and its coverage is set to -1.
		Map<ReferenceAlignment, SequenceBAM> bams = new HashMap<ReferenceAlignment, SequenceBAM>();
		for (int i=0;i<base.size();i++) {
			AgregatedVariant variant = base.get(i);
			for (int loop=0;loop<alignments.size();loop++) {
				// Zero coverage is what addVariant records for alignments where the variant was
				// absent or never reached. Only those alignments are measured from the raw reads.
				if (variant.getCoverage(loop)==0) {
					ReferenceAlignment alignment = alignments.get(loop);
					// A missing file adds no cache entry, so the lookup yields null and coverage
					// becomes -1; the file's existence is checked again for the next variant.
					if (!bams.containsKey(alignment)&&(new File(alignment.getRawAlignment().getAlignmentFile())).exists()) {
						SequenceBAM bam = null;
						try {
							bam = new SequenceBAM(alignment.getRawAlignment().getAlignmentFile(), null, alignment.getReferenceChromosomeName(), alignment.getReferenceGene(), alignment.getReferenceOffset());
						} catch (IOException e) {Utils.logException(e);}
						bams.put(alignment, bam);
					}
					if (bams.get(alignment)!=null) {
						getLocationInfo(loop, bams.get(alignment), variant);
					} else variant.setCoverage(loop, -1);
				}
			}
		}
		for (SequenceBAM bam:bams.values()) if (bam!=null) bam.close();

		Utils.info("finished "+base.size()+" in "+((System.currentTimeMillis()-start)/1000+"s"));
	}

	/**
	 * Loads a one-base window at the variant position and reads its first quality entry. How
	 * supporting reads are counted depends on the variant kind: deletions by length, insertions by
	 * the inserted sequence, single-base changes by the base count. Any other kind stores -1,
	 * which the coverage and frequency getters then pass on as -1.
	 */
	private void getLocationInfo(int alignmentIndex, SequenceBAM bam, AgregatedVariant variant) {
		VariantGensearch var = variant.getVariant();
		int pos = var.getPosition();
		bam.loadRegion(pos, pos+1);
		List<Quality> quality = bam.getRegionQuality();
		Quality q = quality.get(0);
		variant.setCoverage(alignmentIndex, q.getCoverage(0));
		int reads =0;
		if (var.isDeletion()) {
			int delLength = var.getLength();
			Quality.Feature feature = q.getDeletions().get(delLength);
			if (feature!=null) reads=feature.forward+feature.backward;
		} else if (var.isInsertion()) {
			// The inserted bases are the part of reality past the reference. For example,
			// reference A with reality ATG looks up TG.
			String insertion = var.getReality().substring(var.getReference().length());
			Quality.Feature feature = q.getInserts().get(insertion);
			if (feature!=null) reads=feature.forward+feature.backward;
		} else if (var.getReality().length()==1) {
			int type = VariantTools.getBaseType(var.getReality().charAt(0));
			reads = q.getBase(type, 0);
		} else {
			reads =-1;
			System.out.println("Could not check variant "+var);
		}
		variant.setReads(alignmentIndex, reads);
	}


	/**
	 * With inclusive true it handles only lists whose group must contain the variant; with false,
	 * only lists whose group must lack it. analyse runs the inclusive pass first.
	 */
	@SuppressWarnings("boxing")
	private void filterAllVariants(long start, int baseGroup, boolean inclusive) {
		for (int i=0;i<variants.size()&&run;i++) {
			int otherGroup = group.get(i);
			boolean needsToBePresent = present.get(otherGroup);
			if ((i!=smallestIndex)&&(inclusive==needsToBePresent)) {
				Variants list = variants.get(i);
				List<VariantFilter> filter = filters.get(otherGroup);
				list.setFilters(filter);
				list.load();
				Utils.info("Base variants before fast filtering "+base.size()+" others "+list.getCount());
				base = fastPreFiltering(base, list.getAll(), needsToBePresent);
				Utils.info("Base variants after filtering "+base.size()+" after "+(System.currentTimeMillis()-start)/1000+"s");
				Utils.info("Sub list "+list.getCount());
				// The base list is checked again with its own group's filters, and the other list
				// with its group's filters.
				base = slowFiltering(i, base, filters.get(baseGroup), list.getAll(), filter, needsToBePresent);
			}
			parent.setWorkerProgress(0.40+0.30*i/variants.size());
		}
	}

	/**
	 * Looks up only variants whose known status is still 0, and does not check run.
	 */
	private void checkKnownStatus(int total) {
		int i=0;
		Utils.info("Check known status");
		for (AgregatedVariant agregatedVariant:base) {
			VariantGensearch var = agregatedVariant.getVariant();
			if (var.getKnownStatus()==0) varInfo.checkVariantSlow(var);
			parent.setWorkerProgress(0.80+0.20*i/total);
			i++;
		}
	}

	/**
	 * Gene details are loaded before the loop, with the flag set only when the data is not
	 * chromosomal.
	 */
	private void checkConsequences(int total) {
		Utils.info("Check consequences for "+total+" variants");
		int i=0;
		genes.loadAllGeneDetails(!isChromosomal);
		for (AgregatedVariant agregatedVariant:base) {
			VariantGensearch var = agregatedVariant.getVariant();
			Consequence cons = VariantTools.getWorstConsequence(genes, ref, var);
			var.setWorstConsequence(cons);
			parent.setWorkerProgress(0.70+0.10*i/total);
			i++;
			if (!run) break;
		}
	}

	/**
	 * A merge walk that assumes both lists are ordered by position. The scan stops at the first
	 * other variant that is equal or lies further on. Variants are kept when matched and presence
	 * is required, or when unmatched and absence is required. Filters are not consulted here.
	 */
	@SuppressWarnings("boxing")
	private List<AgregatedVariant> fastPreFiltering(List<AgregatedVariant> base, List<VariantGensearch> other, boolean needsToBePresent) {
		long start = System.currentTimeMillis();
		List<AgregatedVariant> newBase = new LinkedList<AgregatedVariant>();

		int otherIndex = 0;
		for (AgregatedVariant variant : base) {
			VariantGensearch otherVariant=null;

			do {
				if (otherIndex<other.size()) {
					otherVariant = other.get(otherIndex);
					otherIndex++;
				} else otherVariant = null;
			} while ((otherVariant!=null)&&(otherVariant.getPosition()<=variant.getVariant().getPosition())&&(!otherVariant.equals(variant.getVariant())));

			if ((otherVariant!=null)&&(otherVariant.equals(variant.getVariant()))) {
				if ((otherVariant.equals(variant.getVariant()))&&(needsToBePresent)) {
					newBase.add(variant);
				}
			} else if (!needsToBePresent) newBase.add(variant);

			// Steps back one place so the element that ended the scan is read again for the next
			// base variant. For example, with base at 10 and 20 and other at 10, 15 and 25, the
			// variant at 20 scans 10, 15 and 25, stops on 25 and resumes from index 2.
			otherIndex = Math.max(0, otherIndex-1);
		}
		Utils.info("Prefiltered in "+(System.currentTimeMillis()-start)/1000+"s");
		return newBase;
	}



	/**
	 * Like the fast merge, but a match counts only if the other variant passes its own group's
	 * filters. A kept variant must also pass the base filters in slow mode, and the other list's
	 * counts are recorded under patientId.
	 */
	@SuppressWarnings("boxing")
	private List<AgregatedVariant> slowFiltering(int patientId, List<AgregatedVariant> base, List<VariantFilter> filtersBase, List<VariantGensearch> other, List<VariantFilter> filtersOther, boolean needsToBePresent) {
		long start = System.currentTimeMillis();
		List<AgregatedVariant> newBase = new ArrayList<AgregatedVariant>();

		int otherIndex = 0;
		for (AgregatedVariant variant : base) {
			VariantGensearch otherVariant=null;

			do {
				if (otherIndex<other.size()) {
					otherVariant = other.get(otherIndex++);
				} else otherVariant = null;
			} while ((otherVariant!=null)&&((otherVariant.getPosition()<variant.getVariant().getPosition())||((otherVariant.getPosition()==variant.getVariant().getPosition())&&(!otherVariant.equals(variant.getVariant())))));

			if ((otherVariant!=null)&&(otherVariant.equals(variant.getVariant()))) {
				// Annotations are merged for every positional match, even one that then fails the
				// other group's filters.
				mergeAnnotations(otherVariant, variant.getVariant());
			}


			if ((otherVariant!=null)&&(otherVariant.equals(variant.getVariant()))&&(isValid(otherVariant, filtersOther, false))) {
				if ((otherVariant.equals(variant.getVariant()))&&(isValid(otherVariant, filtersOther, false))) {
					mergeAnnotations(otherVariant, variant.getVariant());
					if (needsToBePresent&&isValid(variant.getVariant(), filtersBase, false)) {
						variant.addVariant(patientId, otherVariant);
						newBase.add(variant);
					}
				}
			} else if (!needsToBePresent&&(isValid(variant.getVariant(), filtersBase, false))) {
				newBase.add(variant);
				// In the absence branch, a match that failed the other filters still records its
				// reads and coverage; a true absence records zeros.
				if ((otherVariant!=null)&&(otherVariant.equals(variant.getVariant()))) variant.addVariant(patientId, otherVariant);
				else variant.addVariant(patientId, null);
			}


			//rewind to before the current position for the next variant
			otherIndex--;
			while (otherIndex>0&&other.get(otherIndex).getPosition()>=variant.getVariant().getPosition()) otherIndex--;
			// Guards the -1 left when the other list is empty. The rewind lets several base
			// variants at the same position each be compared against every other variant at that
			// position.
			otherIndex = Math.max(0, otherIndex);
		}


		Utils.info("Slow filtering in "+(System.currentTimeMillis()-start)/1000+"s");
		return newBase;
	}

	/**
	 * The worst consequence comes from a, or from b when a has none, and the result is written to
	 * both. Known-status fields are copied only when exactly one of the two has a non-zero status.
	 */
	private void mergeAnnotations(VariantGensearch a, VariantGensearch b) {
		//make sure both consequnece is set if present in only one
		Consequence worst = a.getWorstConsequence();
		if (worst==null) worst=b.getWorstConsequence();
		a.setWorstConsequence(worst);
		b.setWorstConsequence(worst);

		//copy the known status annotations to the variant that lacks them
		VariantGensearch master=null;
		VariantGensearch target=null;
		if ((a.getKnownStatus()!=0)&&(b.getKnownStatus()==0)) {master=a;target=b;}
		else if (b.getKnownStatus()!=0&&(a.getKnownStatus()==0)) {master=b;target=a;}

		if ((master!=null)&&(target!=null)) {
			target.setID(master.getID());
			target.setIdSource(master.getIdSource());
			target.setPopulationFrequency(master.getPopulationFrequency());
			target.setClinicalSignificance(master.getClinicalSignificance());
			target.setPolyPhen2Score(master.getPolyPhen2Score());
			target.setSiftScore(master.getSiftScore());
		}
	}

	/**
	 * Returns the working list itself, not a copy.
	 */
	public List<AgregatedVariant> getFiltered() {
		if (base==null) return Collections.emptyList();
		return base;
	}

	/**
	 * The gene restriction applies first, and an empty restriction allows any position. Fast mode
	 * checks only basic filters; slow mode checks only the others, first computing genes and
	 * consequences where a filter needs them and they are missing.
	 */
	private boolean isValid(VariantGensearch var, List<VariantFilter> filters, boolean fast) {
		if (var==null) return false;
		boolean insideGene = genesRestriction.size()==0;
		for (Gene gene:genesRestriction) {
			if ((gene.getStart()<=var.getPosition())&&(gene.getStop()>=var.getPosition())) {
				insideGene=true;
				break;
			}
		}
		if (!insideGene) return false;

		if ((filters==null)||(filters.size()==0)) return true;

		for(int i=0;i<filters.size()&&run;i++) {
			VariantFilter filter = filters.get(i);
			if ((filter.getType()==VariantFilter.FilterType.Genes)&&(var.getGenesCount()==-1)) VariantTools.setAffectedGenesForVariant(var, genes, roi);
			if (!filter.isBasicFilter()) {
				if (fast) continue;
				//first check if the genes have been determined for this variant, if not do so
				if (((filter.getType()==VariantFilter.FilterType.Consequence)||(filter.getType()==VariantFilter.FilterType.ExonDistance)||(filter.getType()==VariantFilter.FilterType.Phenotype))&&(!var.haveGenesBeenChecked())) {
					VariantTools.setAffectedGenesForVariant(var, genes, roi);
					// Chromosomal data loads details for every gene; otherwise only this variant's
					// genes are loaded, after the general load call.
					if (isChromosomal) genes.loadAllGeneDetails();
					else {
						genes.loadAllGeneDetails(true);
						for (int loop=0;loop<var.getGenesCount();loop++) genes.loadGeneDetails(var.getGene(loop));
					}
				}

				//if a consequence filter is used check if the consequence was already determined otherwise do so
				if ((filter.getType()==VariantFilter.FilterType.Consequence)&&(var.getWorstConsequence()==null)) var.setWorstConsequence(VariantTools.getWorstConsequence(genes, ref, var));

				updateVariantDetails(filter, var);
			} else if (!fast) continue;
			if (!filter.isVariantValid(var, chromosome)) return false;
		}
		return true;
	}

	public int getOffset() {return offset;}

	/**
	 * Reports 0 before analyse, because getFiltered gives an empty list then.
	 */
	public int size() {
		if (getFiltered()!=null) return getFiltered().size();
		return 0;
	}
}
