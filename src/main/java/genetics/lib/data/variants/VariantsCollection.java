/*
 * Loads variants from a VariantReader into a sorted in-memory list, optionally keeping only one
 * chromosome. load drains the reader, filters by chromosome and by the inherited isValid, closes
 * the reader and sorts. After that, getAll and getRegion serve the list.
 */
package genetics.lib.data.variants;

import genetics.lib.data.bamtools.BamTools;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VariantsCollection extends Variants {

	private final List<VariantGensearch> list = new ArrayList<VariantGensearch>();
	private final VariantReader reader;
	private boolean valid = false;
	private Chromosome chromosome;

	public VariantsCollection(VariantReader reader) {
		this(reader, null);
	}

	public VariantsCollection(VariantReader reader, Chromosome chromosome) {
		this.reader = reader;
		this.chromosome = chromosome;
	}

	@Override
	public void load() {
		list.clear();
		try {
			while (reader.hasNext()) {
				VariantGensearch variant = reader.next();
				// Chromosome filtering is skipped when none is given or it is not valid; names
				// match ignoring case, and any two names that BamTools.isMT accepts count as the
				// same.
				if (chromosome != null && chromosome.isValid() && !isSameChromosome(variant.getChromosomeName(), chromosome.getName())) {
					continue;
				}
				if (isValid(variant)) {
					list.add(variant);
				}
			}
			reader.close();
			// Set only when reading and closing succeed; on an exception the variants read so far
			// are still kept and sorted, but isReady stays as it was.
			valid = true;
		} catch (Exception e) {
			Utils.logException(e);
		}
		Collections.sort(list);
	}

	private boolean isSameChromosome(String a, String b) {
		if (a.equalsIgnoreCase(b)) {
			return true;
		}
		if (BamTools.isMT(a) && BamTools.isMT(b)) {
			return true;
		}
		return false;
	}

	@Override
	public String getName() {
		return "VCF Variants";
	}

	@Override
	public void close() {

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public List<VariantGensearch> getAll() {
		return list;
	}

	@Override
	public void clear() {
		list.clear();
	}

	@Override
	public boolean isReady() {
		return valid;
	}

	@Override
	public Chromosome getChromosome() {
		return chromosome;
	}

	@Override
	public File getSource() {
		return null;
	}

	@Override
	public boolean isUpdateable() {
		return false;
	}
}
