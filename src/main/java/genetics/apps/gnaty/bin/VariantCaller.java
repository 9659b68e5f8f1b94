/*
 * Command-line entry point that calls variants from a BAM alignment against a FASTA reference and
 * writes them to one output file. It checks the arguments, makes sure a FASTA index exists, and
 * reads the contig list from the BAM. It then builds the writer, wrapped in a MultithreadedWriter
 * when more than one thread is requested, and optionally loads merged BED regions and a single
 * -region restriction. One SequentialVariantCaller job is submitted per contig that has a
 * reference entry, and each job shares the options, writer and regions. The main thread waits on a
 * semaphore until every job has finished, closes the writer and prints the variant total and
 * elapsed time.
 */
package genetics.apps.gnaty.bin;

import genetics.apps.framework.data.external.compare.coverage.CoverageRegion;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.ConfigOption.Type;
import genetics.apps.gnaty.caller.MultithreadedWriter;
import genetics.apps.gnaty.caller.SequentialVariantCaller;
import genetics.lib.data.annotations.bed.BedRegionReader;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.reference.fasta.FastaIndexGenerator;
import genetics.lib.data.reference.fasta.FastaIndexReader;
import genetics.lib.data.roi.ROITools;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.data.variants.vcf.VCFWriter;
import genetics.lib.data.variants.writer.VariantsWriter;
import genetics.lib.data.variants.writer.VariantsWriterFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.CLITools;
import genetics.lib.tools.Config;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class VariantCaller
{
	public static void main(final String[] args) throws IOException, InterruptedException
	{
		// Help is checked before the argument count, so "--help" on its own prints the help
		// without the "Not enough parameters" line.
		final boolean printHelp = CLITools.getOption(args, "--help", "false", Type.BOOLEAN).equals("true");
		if (args.length < 2 || printHelp)
		{
			if (!printHelp)
				System.err.println("Not enough parameters");
			printHelp();
			return;
		}

		final long start = System.currentTimeMillis();
		final String alignmentPath = CLITools.getOption(args, "-bam", "", Type.STRING);
		String reference = CLITools.getOption(args, "-ref", "", Type.STRING);
		String output = CLITools.getOption(args, "-out", "", Type.STRING);
		final String bedFile = CLITools.getOption(args, "-bed", "", Type.STRING);
		final String region = CLITools.getOption(args, "-region", "", Type.STRING);
		// 1 is passed to Utils.parseInt as the fallback value, matching the documented default of
		// one contig at a time.
		final int threads = Utils.parseInt(CLITools.getOption(args, "-threads", "", Type.INTEGER), 1);

		final String sampleName = CLITools.getOption(args, "-sample-name", "", Type.STRING);

		if (alignmentPath.isEmpty() || !new File(alignmentPath).exists())
		{
			System.err.println("No valid bam file was specified: " + alignmentPath);
			return;
		}
		if (reference.isEmpty())
		{
			System.err.println("No reference file was specified");
			return;
		}

		if (!new File(reference).exists())
		{
			System.err.println("Reference does not exist: " + reference);
			return;
		}

		if (output.isEmpty())
		{
			// For example, "sample.bam" gives "sample.bam.vcf" next to the alignment.
			output = alignmentPath + ".vcf";
			System.out.println("No output file specified, using " + output);
		}

		// fasta index
		final String fastaIndex = FastaIndexGenerator.generateIndexIfNeeded(reference);
		// Starts as null so the variable is definitely assigned; the catch block returns, so the
		// contig loop never sees a null reader.
		FastaIndexReader indexReader = null;
		try
		{
			indexReader = new FastaIndexReader(new File(fastaIndex));
		}
		catch (final InvalidParameterException e)
		{
			System.err.println("Could not load fasta index : " + fastaIndex);
			e.printStackTrace();
			return;
		}

		// The first element of each pair (a) is used as the contig name both for the writer and
		// for the per-contig jobs.
		final List<Pair<String, Integer>> alignedContigs = BamTools.getSequenceInfos(new File(alignmentPath));
		if (alignedContigs.size() == 0)
		{
			System.err.println("Invalid BAM file specified, no contigs found " + alignmentPath);
			return;
		}

		// Parsed once and shared by the writer header and every caller, so they all see the same
		// settings.
		final List<ConfigOption> options = parseCallerOptions(args);

		// output file
		VariantsWriter writer;
		try
		{
			writer = VariantsWriterFactory.createWriter(new File(output), Species.UNKNOWN, 0,
					ConfigOption.parseOptions(options), new String[]
					{ sampleName });
		}
		catch (final InvalidParameterException e)
		{
			// If the factory rejects the output file with InvalidParameterException, the program
			// falls back to a plain VCF writer with the same header settings.
			writer = new VCFWriter(new File(output), Species.UNKNOWN, 0, ConfigOption.parseOptions(options),
					new String[]
					{ sampleName });
		}
		// With several pool threads, contig jobs write concurrently through this one wrapped
		// writer, which is given the contig names in BAM header order.
		if (threads > 1)
		{
			final List<String> contigs = new ArrayList<String>();
			for (final Pair<String, Integer> contig : alignedContigs)
				contigs.add(contig.a);
			writer = new MultithreadedWriter(writer, contigs);
		}

		// bed file region
		RegionGroup<Region> regionsFiltered = null;
		// Regions are sorted before merging; when no BED file is given, regionsFiltered stays null
		// and is passed as null to every caller.
		if (bedFile != null && !bedFile.isEmpty())
		{
			final List<RegionOfInterest<? extends Region>> regions = new ArrayList<RegionOfInterest<? extends Region>>();
			final BedRegionReader reader = new BedRegionReader(new File(bedFile));
			for (int i = 0; i < reader.getRegions(); i++)
				regions.add(reader.getRegion(i));

			Collections.sort(regions);
			regionsFiltered = ROITools.mergeRegions(regions);
		}

		// region to consider
		final CoverageRegion regionLimitation = getRegion(region);
		if (regionLimitation != null)
		{
			// getRegion leaves start at -1 when the -region value has no "start-stop" part, so
			// only the chromosome is reported.
			if (regionLimitation.getStart() != -1)
			{
				System.err.println(
						"Restrict variants to " + regionLimitation.getChromosome() + " : " +
								regionLimitation.getStart() + " - " + regionLimitation.getStop());
			}
			else
				System.err.println("Restrict variants to " + regionLimitation.getChromosome());
		}

		// Atomic because jobs on different pool threads add their counts concurrently.
		final AtomicLong totalVariants = new AtomicLong(0);
		final ExecutorService executor = Executors.newFixedThreadPool(threads, new ThreadFactory()
		{
			private int counter = 0;

			@Override
			public Thread newThread(final Runnable r)
			{
				// Threads are named "Variant caller thread 0", "... 1" and so on, in creation
				// order.
				return new Thread(r, "Variant caller thread " + counter++);
			}
		});

		// Starts with zero permits; each finished job releases one and the main thread acquires
		// jobCount of them, so waiting ends only after every submitted job has run.
		final Semaphore synchronizationCount = new Semaphore(0);
		int jobCount = 0;
		// run the caller on all contigs
		for (final Pair<String, Integer> contig : alignedContigs)
		{
			final int bestIndex = indexReader.getIndexByName(contig.a, null);
			// Contigs missing from the FASTA index are skipped and never counted in jobCount, so
			// the wait loop does not expect them.
			if (bestIndex == -1)
			{
				System.err.println("Could not find reference for contig " + contig.a);
				continue;
			}

			final Chromosome chromosome = new Chromosome(contig.a);

			// restrict to a specific region
			if (regionLimitation != null && !Utils.isSameChromosome(regionLimitation.getChromosome().getName(),
					chromosome.getName()))
				continue;

			// A fresh caller is built for each contig, so no per-contig state is shared between
			// jobs apart from the writer and options.
			final SequentialVariantCaller caller = new SequentialVariantCaller(reference, contig.a, alignmentPath, null,
					chromosome, 0, "", regionsFiltered, null);
			caller.setOptions(options);
			caller.setOutputWriter(writer);

			// Start and stop may both be -1 when -region named only a chromosome.
			if (regionLimitation != null)
				caller.setRegionLimitation(regionLimitation.getStart(), regionLimitation.getStop());

			// Counted only for jobs that are actually submitted, keeping it equal to the number of
			// permits that will be released.
			jobCount++;

			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					caller.runJob();

					// count variants
					if (caller.getFailMessage() != null)
					{
						System.err.println(caller.getFailMessage());
						synchronizationCount.release();
						return;
					}

					totalVariants.addAndGet(caller.getVariantsCount());
					synchronizationCount.release();
				}
			});
		}

		// wait for all callers to complete
		for (int i = 0; i < jobCount; i++)
			synchronizationCount.acquire(1);

		// Runs only after all permits are acquired, so every job has finished writing before the
		// writer is closed.
		executor.shutdown();
		writer.close();

		// Integer division truncates the time, so 2500 ms prints as 2 s.
		System.err.println("Found " + totalVariants + " variants in " + (System.currentTimeMillis() - start) / 1000 +
				" s");
	}

	private static List<ConfigOption> parseCallerOptions(final String[] parameters)
	{
		// A throwaway caller supplies the default DNA option list, and command-line values are
		// then applied on top of it.
		final SequentialVariantCaller caller = new SequentialVariantCaller();
		final List<ConfigOption> options = caller.getOptions(SequencingType.DNA, true, true);
		CLITools.applyOptions(options, parameters);
		return options;
	}

	private static CoverageRegion getRegion(final String region)
	{
		if (region.isEmpty())
			return null;

		// "20:100-200" gives chromosome 20 with start 100 and stop 200; "20" or "20:100" leaves
		// both at -1, and non-numeric positions make Integer.parseInt throw NumberFormatException.
		final String[] tokens = region.split(":");
		int start = -1, stop = -1;

		if (tokens.length > 1)
		{
			final String[] positions = tokens[1].split("-");
			if (positions.length == 2)
			{
				start = Integer.parseInt(positions[0]);
				stop = Integer.parseInt(positions[1]);
			}
		}

		return new CoverageRegion(new Chromosome(tokens[0]), start, stop);
	}

	private static void printHelp()
	{
		System.out.println("GNATY variant caller " + Config.getVersionString());
		System.out.println("-bam alignment.bam -ref reference_1.fasta");
		System.out.println("");
		System.out.println("General options");
		System.out.println(" -bam	Specify alignment (BAM) file");
		System.out.println(" -ref	Specify reference (FASTA) file");
		System.out.println(" -out	Specify output file");
		System.out.println(" -bed	Specify bed file to restrict scanning");
		System.out.println(
				" -region	" +
						"Specify region to scan, might interfeer with roi setting. Ex: -region 20:100-200");
		System.out.println(" -sample-name	Specify the sample name to be used in the output file: Default Sample1");
		System.out.println(" -threads	Amount of contigs to be analysed in parallel. Default: 1");
		System.out.println(" -help	Display this help information");

		System.out.println("");
		System.out.println("Variant calling options");
		// This builds the same option list as parseCallerOptions, so the printed options match the
		// ones that are accepted.
		final SequentialVariantCaller caller = new SequentialVariantCaller();
		CLITools.printOptions(caller.getOptions(SequencingType.DNA, true, true));
	}
}
