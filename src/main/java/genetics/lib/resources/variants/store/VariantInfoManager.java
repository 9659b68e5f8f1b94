/*
 * Collects the variant annotation sources for one chromosome and asks all of them about a variant,
 * either from their cached data or through slower lookups. It then builds detail-page links from
 * the source that supplied the variant's ID. The constructor that takes a chromosome picks the
 * sources; the no-argument constructor leaves the list empty, so every lookup finds nothing. Both
 * check methods end the same way when a lookup counts as successful: a null ID becomes an empty
 * string and a population frequency of -1 becomes negative infinity.
 */
package genetics.lib.resources.variants.store;

import genetics.lib.data.variants.VariantStored;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.services.BiomartMirrorManager;
import genetics.lib.resources.services.MirrorDownException;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.info.VariantInfo;
import genetics.lib.resources.variants.info.ensembl.VariantInfoEnsembl;
import genetics.lib.resources.variants.info.ensembl.VariantInfoEnsemblSomatic;
import genetics.lib.resources.variants.info.ensemblRest.VariantInfoEnsemblRest;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VariantInfoManager {

	/**
	 * Order matters: getVariantDescriptionUrl falls back to the first entry when the variant
	 * carries no ID source.
	 */
	private List<VariantInfo> stores;

	private static final boolean alwaysUseREST = false;

	public VariantInfoManager() {
		// Nothing is ever added after construction, so an immutable empty list is enough here.
		this.stores = Collections.emptyList();
	}

	public VariantInfoManager(Chromosome chromosome) {
		createDefaultStores(chromosome);
	}



	private void createDefaultStores(Chromosome chromosome) {
		this.stores = new ArrayList<>();

		// An unsupported species or an invalid chromosome leaves the list empty, so every check
		// returns false and no URL can be built.
		if (BiomartMirrorManager.isSpeciesSupported(chromosome.getSpecies()) && chromosome.isValid()) {
			// The source is chosen by mirror version: 78 or higher gives the REST source alone;
			// below that, the local source is used, plus the somatic source for human.
			if (alwaysUseREST || BiomartMirrorManager.getVersion(chromosome.getSpecies(), chromosome.getVersion())>=78) {
				stores.add(new VariantInfoEnsemblRest(chromosome));
			} else {
				stores.add(new VariantInfoEnsembl(chromosome));
				if(chromosome.getSpecies().equals(Species.getSpecies("human"))) 
					stores.add(new VariantInfoEnsemblSomatic(chromosome));
			}
		}
		
		
	}


	/**
	 * checks the cached information of all stores
	 */
	public boolean checkVariantCache(VariantGensearch variant){
		int variantId = variant.getPosition();
		boolean foundCachedInfo = false;
		for (VariantInfo store : stores) {
			// The compound OR still queries every store after a hit, so each store can fill in its
			// own fields; the result is true if any store had cached data.
			foundCachedInfo |= store.getInformationFast(variantId, variant, null);
		}


		if(foundCachedInfo) {

			if(variant.getID() == null)
				variant.setID("");

			if(variant.getPopulationFrequency() == -1)
				variant.setPopulationFrequency(Double.NEGATIVE_INFINITY);
		}

		return foundCachedInfo;
	}

	/**
	 * checks both local DB and REST web service
	 */
	public boolean checkVariantSlow(VariantGensearch variant) {
		// Already annotated variants count as found without querying any store.
		if(variant.isAnnotated()){
			return true;
		}

		int variantId = variant.getPosition();
		boolean error = false;

		for (VariantInfo store : stores) {
			try {
				store.getInformationSlow(variantId, variant, null);

			} catch (IOException e) {
				// One failing store marks the whole check as failed, but the loop goes on so the
				// remaining stores still annotate the variant.
				error = true;
				if ( e instanceof MirrorDownException){
					e.printStackTrace();
				}
				else{
					Utils.logException(e);
				}
			}
		}


		if(!error) {

			if(variant.getID() == null)
				variant.setID("");

			if(variant.getPopulationFrequency() == -1)
				variant.setPopulationFrequency(Double.NEGATIVE_INFINITY);

		}

		// True only when no store threw; on failure the ID and frequency are left as they were.
		return !error;

	}


	public void checkVariantSlowAsync(){
	}


	/**
	 * @return the full URL of the details page of the variant, for example for dbSNP
	 */
	public String getVariantDescriptionUrl(VariantGensearch variant){
		// A variant whose ID came from a known source uses only that source's URL prefix; if no
		// store has that id, the result is an empty string rather than null.
		if(variant.getIdSource() != -1 && !variant.getID().isEmpty()){
			for (VariantInfo store : stores){
				if(store.getId() == variant.getIdSource()){
					return store.getDetailsUrl() + variant.getID();
				}
			}
			return "";
		}
		else if(stores.isEmpty()){
			return null;
		}
		else if(variant instanceof VariantStored){
			// Stored variants are linked through their custom known name under the first store's
			// prefix.
			return stores.get(0).getDetailsUrl() + ((VariantStored)variant).getCustomKnownName();
		}
		else if(!variant.getID().isEmpty()) {
			return stores.get(0).getDetailsUrl() + variant.getID();
		}
		else{
			return null;
		}
	}

	/**
	 * Linear search by source id; returns null when no store matches, whereas getVariantSourceName
	 * returns an empty string.
	 */
	public VariantInfo getVariantSource(int id){
		for (VariantInfo store : stores){
			if(store.getId() == id){
				return store;
			}
		}
		return null;
	}

	public String getVariantSourceName(int id){
		for (VariantInfo store : stores){
			if(store.getId() == id){
				return store.getName();
			}
		}
		return "";
	}

}
