/*
 * Base class for variants held in memory, with subclasses supplying loading and storage. It adds
 * region queries over the sorted list from getAll. It also provides a validity test that
 * subclasses apply while loading, using the configured filters and an inclusive position window.
 * createFromFile picks the subclass and reader from the file extension.
 */
package genetics.lib.data.variants;

import genetics.lib.data.DataSource;
import genetics.lib.data.variants.gensearch.VariantsGensearch;
import genetics.lib.data.variants.vcf.VCFReader;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.activation.UnsupportedDataTypeException;

/**
 * In memory storage of variations.
 *
 */
public abstract class Variants implements DataSource {

	/**
	 * Starts as an empty list so isValid works before setFilters is called.
	 */
	private List<VariantFilter> filters = Collections.emptyList(); //immutabe

	/**
	 * Together with maxPosition this forms the inclusive window applied by isValid; the defaults
	 * let every non-negative position through.
	 */
	private int minPosition = 0;
	private int maxPosition = Integer.MAX_VALUE;

	public Variants() {
	}

	public abstract int getCount();

	public abstract Chromosome getChromosome();

	public List<VariantGensearch> getRegion(int startInclusive, int endInclusive) {
		List<VariantGensearch> list = getAll();
		// When the range covers the first to last position, or the list is empty, the stored list
		// itself is returned rather than a copy.
		if (list.size() == 0 || (startInclusive <= list.get(0).getPosition() && endInclusive >= list.get(list.size() - 1).getPosition())) {
			return list;
		}
		ArrayList<VariantGensearch> temp = new ArrayList<VariantGensearch>();
		//variants are sorted so we can use binary search
		int index = Collections.binarySearch(list, new VariantGensearch(startInclusive));
		// A miss returns minus the insertion point minus one; e.g. -3 becomes 3, then 2, which is
		// the insertion point.
		if (index < 0) {
			index *= -1;
			index--;
		}
		// The start lies after every variant, so nothing can match.
		if (index >= list.size()) {
			return temp;
		}
		// binarySearch may land on any of several equal entries, so step back to the first
		// position not below the start; e.g. positions 10, 20, 20, 30 with start 20 settle on
		// index 1.
		while (index >= 0 && list.get(index).getPosition() >= startInclusive) {
			index--;
		}
		index++;
		// Stops at the first position past the end, which relies on ascending order.
		for (int i = index; i < list.size(); i++) {
			int pos = (list.get(i).getPosition());
			if (pos >= startInclusive && pos <= endInclusive) {
				temp.add(list.get(i));
			} else if (pos > endInclusive) {
				break;
			}
		}
		return temp;
	}

	protected boolean isValid(VariantGensearch variant) {
		for (VariantFilter filter : filters) {
			// Only filters that report themselves valid and basic are applied, each checked
			// against a placeholder chromosome.
			if (filter.isValid() && filter.isBasicFilter() && !filter.isVariantValid(variant, Chromosome.FAKE_CHROMOSOME)) {
				return false;
			}
		}
		return variant.getPosition() >= minPosition && variant.getPosition() <= maxPosition;
	}

	/**
	 * @return List of variants
	 */
	public abstract List<VariantGensearch> getAll();


	/**
	 * Clears data
	 */
	public abstract void clear();

	public abstract boolean isReady();

	/**
	 * Initialize data
	 */
	public abstract void load();

	public void setFilters(List<VariantFilter> filters) {
		this.filters = filters;
	}

	public void setRegionFilter(int minPostion, int maxPostion) {
		this.minPosition = minPostion;
		this.maxPosition = maxPostion;
	}

	public abstract File getSource();

	public abstract boolean isUpdateable();

	public static Variants createFromFile(String file, Chromosome chromosome, int offset) throws UnsupportedDataTypeException {
		// This default is returned for an empty path, and also when reading a VCF, BED or TXT file
		// throws an IOException, which is logged.
		Variants variants = new VariantsFake();
		Utils.log("Load variants " + file + " " + chromosome + " " + offset);
		// Extensions are matched case-insensitively here.
		String fileName = file.toLowerCase();
		if (fileName.endsWith(".var")) {
			variants = new VariantsGensearch(file, chromosome, offset);
		} else if (fileName.endsWith(".vcf") || fileName.endsWith("vcf.gz") || fileName.endsWith("vcf.tar.gz")) {
			try {
				File temp = FileTools.getLocalOrRemoteFile(file);
				variants = new VariantsCollection(new VCFReader(temp), chromosome);
			} catch (IOException e) {
				Utils.logException(e);
			}
		} else if (fileName.endsWith(".bed") || fileName.endsWith(".txt")) {
			try {
				File temp = FileTools.getLocalOrRemoteFile(file);
				variants = new VariantsCollection(VariantsReaderFactory.createReader(temp), chromosome);
			} catch (IOException e) {
				Utils.logException(e);
			}
		} else if (!file.isEmpty()) {
			Utils.warning("Not a correct variant file " + file);
			throw new UnsupportedDataTypeException("Not a correct variant file " + file);
		}
		return variants;
	}



	@Override
	public void close() {
		clear();
		filters.clear();
	}
}
