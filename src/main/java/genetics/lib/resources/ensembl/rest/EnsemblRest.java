/*
 * Maps a species and assembly version to the REST host that serves it. The map is built once in a
 * static block and read through two static lookups. Only human is registered: HG38 uses the
 * default host and HG19 uses a separate host.
 */
package genetics.lib.resources.ensembl.rest;

import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnsemblRest {

	/**
	 * Keyed first by species, then by version id. Any combination not entered here has no host.
	 */
	private static final Map<Species, Map<Integer, RestMirror>> MIRRORS = new HashMap<>();
	private static final RestMirror DEFAULT = new RestMirror("rest.ensembl.org");

	static {

		RestMirror hg19 = new RestMirror("grch37.rest.ensembl.org");

		Map<Integer, RestMirror> humanMirrors = new HashMap<>();
		Species human = Species.getSpecies("Human");
		humanMirrors.put(Human.Version.HG38.id, DEFAULT);
		humanMirrors.put(Human.Version.HG19.id, hg19);
		MIRRORS.put(human, humanMirrors);

	}

	/**
	 * Returns null when the species is null or unregistered, and also when the species is known
	 * but the version has no entry.
	 */
	public static RestMirror getMirrors(Species species, int version) {
		if (species != null && MIRRORS.containsKey(species)) {
			return MIRRORS.get(species).get(version);
		}
		return null;
	}
	
	/**
	 * Gathers hosts into a set first, so the same host object listed under several keys appears
	 * once. List order follows the hash set.
	 */
	public static List<RestMirror> getAll(){
		
		Set<RestMirror> all = new HashSet<>();
		for (Map<Integer,RestMirror> set : MIRRORS.values()) {
			for (RestMirror mirror : set.values()) {
				all.add(mirror);
			}
		}
		
		return new ArrayList<>(all);
		
	}

}
