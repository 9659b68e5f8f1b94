/*
 * Reads a variant file and counts its variants in total and per chromosome, split into indels and
 * SNPs. main checks the -var argument and hands the path to getVariantStatistics. That method
 * streams every variant once, updates counters and two per-chromosome maps, and then prints the
 * totals. It finishes with per-chromosome lines, with numeric chromosome names first in ascending
 * order.
 */
package genetics.apps.gnaty.bin;

import genetics.apps.framework.data.internal.config.ConfigOption.Type;
import genetics.lib.data.variants.VariantReader;
import genetics.lib.data.variants.VariantsReaderFactory;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.CLITools;
import genetics.lib.tools.Config;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariantStatistics
{
	private static void printHelp()
	{
		System.out.println("GNATY variant statistics " + Config.getVersionString());
		System.out.println("Usage: -var variants.vcf");
	}

	public static void main(final String[] args) throws FileNotFoundException, IOException
	{
		final boolean printHelp = CLITools.getOption(args, "--help", "false", Type.BOOLEAN).equals("true");
		// A call with no arguments prints an error and then the help; "--help" prints only the
		// help.
		if (args.length == 0 || printHelp)
		{
			if (args.length == 0)
				System.err.println("Not enough parameters");

			printHelp();
			return;
		}

		final String variantFile = CLITools.getOption(args, "-var", "", Type.STRING);
		if (variantFile == null || variantFile.isEmpty() || !new File(variantFile).exists())
		{
			System.err.println("Invalid variant file specified");
			return;
		}

		getVariantStatistics(variantFile);
	}

	private static void getVariantStatistics(final String file) throws FileNotFoundException, IOException
	{
		System.out.println("Searching for variants in " + file);
		final VariantReader variants = VariantsReaderFactory.createReader(new File(file));

		long total = 0;
		long indel = 0;
		long snp = 0;

		// Keys are the chromosome names as the reader reports them; a chromosome appears only in
		// the map of the kinds it actually has.
		final Map<String, Integer> indelPerChromosome = new HashMap<String, Integer>();
		final Map<String, Integer> snpPerChromosome = new HashMap<String, Integer>();

		while (variants.hasNext())
		{
			final VariantGensearch variant = variants.next();
			// Anything that is neither a deletion nor an insertion is counted as a SNP. Readers give a
			// deletion without ALT bases (e.g. a BED "del") a reality of dashes as long as the reference.
			if (variant.isDeletion() || variant.isInsertion() || variant.getReality().startsWith("-"))
			{
				indel++;
				// A missing entry is treated as 0 before incrementing, so the first indel on a
				// chromosome stores 1.
				Integer indels = indelPerChromosome.get(variant.getChromosomeName());
				if (indels == null)
					indels = 0;
				indels++;
				indelPerChromosome.put(variant.getChromosomeName(), indels);
			}
			else
			{
				snp++;
				Integer snps = snpPerChromosome.get(variant.getChromosomeName());
				if (snps == null)
					snps = 0;
				snps++;
				snpPerChromosome.put(variant.getChromosomeName(), snps);
			}
			total++;
		}
		// Closed before printing; from here on everything comes from the counters and maps.
		variants.close();

		// A union of both key sets, so a chromosome with only SNPs or only indels still gets its
		// own line.
		final Set<String> keys = new HashSet<String>();
		keys.addAll(snpPerChromosome.keySet());
		keys.addAll(indelPerChromosome.keySet());

		// Overall totals are printed only for two or more chromosomes, because with a single
		// chromosome the per-chromosome lines already show the same numbers.
		if (keys.size() > 1)
		{
			System.out.println("Total variants " + total);
			System.out.println("SNPs " + snp);
			System.out.println("Indels " + indel);
		}

		final List<String> contigs = new ArrayList<String>(keys);
		// Numeric names sort ascending, and any non-numeric name is given Integer.MAX_VALUE so it
		// sorts after them; two non-numeric names compare as strings. For example, "10", "X", "2",
		// "MT" becomes 2, 10, MT, X.
		Collections.sort(contigs, new Comparator<String>()
		{
			@Override
			public int compare(final String o1, final String o2)
			{
				final int numberA = Utils.parseInt(o1, Integer.MAX_VALUE);
				final int numberB = Utils.parseInt(o2, Integer.MAX_VALUE);

				if (numberA == Integer.MAX_VALUE && numberB == Integer.MAX_VALUE)
					return o1.compareTo(o2);

				return numberA - numberB;
			}
		});

		for (String chromosome : contigs)
		{
			Integer indels = indelPerChromosome.get(chromosome);
			Integer snps = snpPerChromosome.get(chromosome);

			// A chromosome with no indels has no entry in indelPerChromosome and is shown with 0,
			// and likewise for SNPs.
			if (indels == null)
				indels = 0;

			if (snps == null)
				snps = 0;

			System.out.println();
			// The name is upper-cased only for display, after both map lookups have used the
			// original key.
			chromosome = chromosome.toUpperCase();
			System.out.println("Total variants on " + chromosome + ": " + (indels + snps));
			System.out.println("SNPs on " + chromosome + ": " + snps);
			System.out.println("Indels on " + chromosome + ": " + indels);
		}
	}
}
