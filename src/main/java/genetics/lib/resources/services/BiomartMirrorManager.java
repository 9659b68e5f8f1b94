package genetics.lib.resources.services;

import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Elegans;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.genome.species.Mouse;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of the Biomart mirrors to use for each species and genome
 * version.
 */
public class BiomartMirrorManager {

	/**
	 * Fallback list for a null species; the first entry is what getEnsemblWebsite falls back to
	 * when a species or version has no mirrors. Experimental mode also maps human HG38 to this
	 * same list object.
	 */
	private static final List<BiomartMirror> DEFAULT_MIRRORS = new ArrayList<>();

	/**
	 * Species, then genome version id, then an ordered mirror list. Index 0 is the primary mirror:
	 * getVersion and getEnsemblWebsite read only that entry.
	 */
	private static final Map<Species, Map<Integer, List<BiomartMirror>>> MIRRORS = new HashMap<>();
	// Used for Hg19 in normal mode and for mouse mm10
	private static final BiomartMirror feb2014 = new BiomartMirror("Ensembl archive(feb2014)", "feb2014.archive.ensembl.org", "/biomart/martservice?query=", true, 75);
	// Those mirrors are used with experimental
	private static final BiomartMirror grch37 = new BiomartMirror("Ensembl archive(GRCH37)", "grch37.ensembl.org", "/biomart/martservice?query=", false, 79);
	private static final BiomartMirror sept2015 = new BiomartMirror("Ensembl archive(sept2015)", "sep2015.archive.ensembl.org", "/biomart/martservice?query=", true, 80);

	static {

		// This is the default list of online retrieval sites that should be used when nothing else works, dont change or remove
		BiomartMirror master = new BiomartMirror("Ensembl", "www.ensembl.org", "/biomart/martservice?query=", false, Integer.MAX_VALUE);
		DEFAULT_MIRRORS.add(master);
		DEFAULT_MIRRORS.add(new BiomartMirror("Ensembl useast mirror", "useast.ensembl.org", "/biomart/martservice?query=", false, Integer.MAX_VALUE));
		DEFAULT_MIRRORS.add(new BiomartMirror("Ensembl uswest mirror", "uswest.ensembl.org", "/biomart/martservice?query=", false, Integer.MAX_VALUE));

		// Those mirrors are used with normal if Hg18 is used
		BiomartMirror may2009 = new BiomartMirror("Ensembl archive(may2009)", "may2009.archive.ensembl.org", "/biomart/martservice?query=", true, 54);
		// Those mirrors are used with normal mouse mm9
		BiomartMirror may2012 = new BiomartMirror("Ensembl archive(may2012)", "may2012.archive.ensembl.org", "/biomart/martservice?query=", true, 67);
		BiomartMirror feb2012 = new BiomartMirror("Ensembl archive(feb2012)", "feb2012.archive.ensembl.org", "/biomart/martservice?query=", true, 66);
		// Human
		{
			// Only HG18 is fixed here; HG19 and HG38 are filled in by setUseExperimentalMirror at
			// the end of this block.
			Map<Integer, List<BiomartMirror>> humanMap = new HashMap<>();
			humanMap.put(Human.Version.HG18.id, Arrays.asList(may2009));
			MIRRORS.put(Species.getSpecies("human"), humanMap);
		}
		// Mouse
		{
			Map<Integer, List<BiomartMirror>> mouseMap = new HashMap<>();
			mouseMap.put(Mouse.Version.MM9.id, Arrays.asList(may2012));
			mouseMap.put(Mouse.Version.MM10.id, Arrays.asList(feb2014));
			MIRRORS.put(Species.getSpecies("mouse"), mouseMap);
		}
		// Elegans
		{
			Map<Integer, List<BiomartMirror>> elegansMap = new HashMap<>();
			elegansMap.put(Elegans.Version.CE10.id, Arrays.asList(feb2012));
			elegansMap.put(Elegans.Version.CE6.id, Arrays.asList(may2009));
			MIRRORS.put(Species.getSpecies("elegans"), elegansMap);
		}
		// Must run after the human map is registered, because it fetches that map and would throw
		// a NullPointerException without it.
		setUseExperimentalMirror(false);
	}

	/**
	 * Switches the human Hg19 and Hg38 mirrors between the experimental and
	 * the normal set
	 * 
	 * @param experimental
	 *            true to use the experimental mirrors
	 */
	public static void setUseExperimentalMirror(boolean experimental) {
		// Mutates the shared human map in place, so the switch affects every later getMirrors
		// call.
		Map<Integer, List<BiomartMirror>> temp = MIRRORS.get(Species.getSpecies("human"));

		if (experimental) {
			temp.put(Human.Version.HG19.id, Arrays.asList(grch37));
			temp.put(Human.Version.HG38.id, DEFAULT_MIRRORS);
		} else {
			temp.put(Human.Version.HG19.id, Arrays.asList(feb2014));
			temp.put(Human.Version.HG38.id, Arrays.asList(sept2015));
		}
	}

	/**
	 * Never returns null. A null species gives the default list; an unknown species or version
	 * gives an empty list. The lists are the stored ones, not copies.
	 */
	public static List<BiomartMirror> getMirrors(Species species, int version) {
		List<BiomartMirror> result = Collections.emptyList();
		if (species == null) {
			result = DEFAULT_MIRRORS;
		} else {
			Map<Integer, List<BiomartMirror>> speciesSources = MIRRORS.get(species);
			if (speciesSources != null) {
				List<BiomartMirror> mirrors = speciesSources.get(version);
				if (mirrors != null) {
					result = mirrors;
				}
			}
		}
		return result;
	}

	/**
	 * A set removes mirrors shared between versions, such as may2009 for HG18 and CE6. Order is
	 * undefined. The default mirrors and grch37 appear only while experimental mode is on.
	 */
	public static List<BiomartMirror> getAll() {
		Set<BiomartMirror> all = new HashSet<>();
		for (Map<Integer, List<BiomartMirror>> levelOne : MIRRORS.values()) {
			for (List<BiomartMirror> mirrors : levelOne.values()) {
				for (BiomartMirror mirror : mirrors) {
					all.add(mirror);
				}
			}
		}
		return new ArrayList<>(all);
	}

	/**
	 * Gets the version(integer) of the mirror set up for this species
	 * 
	 * @param species
	 *            The species, or null for the default mirrors
	 * @param version
	 *            The genome version id
	 * 
	 * @return The version number associated to this mirror
	 * @throws InvalidParameterException
	 *             if no mirror is set up
	 */
	public static int getVersion(Species species, int version) throws InvalidParameterException {
		// An unknown species or version yields an empty list, which leads to the exception below.
		List<BiomartMirror> mirrors = getMirrors(species, version);
		if (mirrors != null && !mirrors.isEmpty()) {
			return mirrors.get(0).getVersion();
		}
		String speciesName = "null";
		if (species != null) {
			speciesName = species.getName();
		}
		throw new InvalidParameterException("Could not find mirror for " + speciesName);
	}

	public static String getEnsemblWebsite(Species species, int version) {
		List<BiomartMirror> mirrors = getMirrors(species, version);
		BiomartMirror mirror;
		// An unmapped species or version falls back to the first default mirror instead of
		// throwing as getVersion does.
		if (mirrors.size() == 0) {
			mirror = DEFAULT_MIRRORS.get(0);
		} else {
			mirror = mirrors.get(0);
		}
		return "http://" + mirror.getBaseUrl();
	}

	/**
	 * Matches by id rather than equals. A species counts as supported even if none of its versions
	 * has mirrors. A null species throws a NullPointerException.
	 */
	public static boolean isSpeciesSupported(Species species) {
		for (Species temp : MIRRORS.keySet()) {
			if (temp.getId() == species.getId()) {
				return true;
			}
		}
		return false;
	}
}
