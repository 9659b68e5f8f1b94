/*
 * Builds a new framework project for the web tests. The project files are created as a new project
 * would have them, and the project is reopened from disk. Chromosome 13 of hg19 is downloaded
 * through the reference manager, and a sorted, indexed sample BAM plus a VCF are written carrying
 * the substitutions in SUBSTITUTIONS and ALTERNATIVES and the single-base DELETION. importSample
 * needs what the constructor leaves behind: the references, the patients store and both sample
 * files. Each importSample call adds a patient, so callers pass distinct names. chromosome keeps
 * the downloaded sequence as one upper-case string, which tests use to compute expected bases.
 */
package genetics.tests.jobs.web;

import genetics.apps.framework.data.external.importer.BAMImporter;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.PatientsXML;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.data.variants.KnownVariantsXML;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.tools.FileTools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.TextCigarCodec;

/**
 * A framework project on the stand-in's human chromosome 13 (GRCh37/hg19): the chromosome is
 * downloaded through the reference manager (which also loads its gene details), a sample that
 * carries three substitutions and one deletion known to the stand-in is read into a sorted BAM at
 * the true places, and the BAM is imported for a patient as the alignment importer does, with a
 * VCF of the sample's variants.
 */
final class WebProject {
	static final Species HUMAN = Species.getSpecies("Human");
	static final int HG19 = Human.Version.HG19.id;
	/** 1-based substitutions of the sample: rs144848 (BRCA2 missense, ClinVar benign), rs766173, COSM9990001. */
	static final int[] SUBSTITUTIONS = { 4650, 6252, 7156 };
	/**
	 * Matched by index with SUBSTITUTIONS. SUBSTITUTIONS must stay ascending, with DELETION
	 * between its first and last entries, for the VCF to come out in position order.
	 */
	static final char[] ALTERNATIVES = { 'A', 'A', 'T' };
	/** 1-based deleted base of rs80359550 (BRCA2 frameshift, ClinVar pathogenic). */
	static final int DELETION = 5410;
	private static final int READ_LENGTH = 100;

	final File dir;
	/**
	 * Not final because the constructor replaces it with the project reopened from its file.
	 */
	XMLProject project;
	final ReferenceManagerXML references;
	final FrameWorkReference reference;
	final String chromosome;
	final PatientsXML patients;
	final KnownVariantsXML knownVariants;
	final RegionsOfInterest regions;
	final File bam, vcf;

	WebProject(File dir) throws IOException {
		this.dir = dir;
		// a new project as Project > New project makes it
		project = new XMLProject(new File(dir, "project.ngs").getAbsolutePath());
		// The four files are created empty, with their paths relative to the project folder,
		// before the project points at them.
		for (String file : new String[] { "project/patients.xml", "project/references.xml", "project/roi.xml", "variants.xml" })
			FileTools.createFile(project.getFolder() + file);
		project.setPatientFile("project/patients.xml");
		project.setReferenceFile("project/references.xml");
		project.setRoiFile("project/roi.xml");
		project.setVariantsFile("variants.xml");
		// Closing and reopening makes the project read the saved settings back from project.ngs.
		project.closeProject();
		project = new XMLProject(project.getProjectFile());
		references = new ReferenceManagerXML(project.getReferenceLocation());
		// A null gene asks for the whole chromosome. A failed download stops the setup with an
		// IOException, instead of letting tests run on a missing reference.
		if (!references.addReference(HUMAN, HG19, HUMAN.getChromosomeId("13"), null, null))
			throw new IOException("chromosome 13 could not be downloaded");
		reference = references.getReference(0);
		chromosome = readFasta(new File(reference.getAbsoluteFile()));
		bam = new File(dir, "sample.bam");
		vcf = new File(dir, "sample.vcf");
		writeSample();
		patients = new PatientsXML(false);
		patients.setDatafolder(project.getDataFolder());
		// The data folder must be set before loadConfig, because patients' data folders are placed
		// under it.
		patients.loadConfig(project.getPatientsLocation(), references);
		knownVariants = new KnownVariantsXML(new File(project.getKnownVariantsLocation()).getAbsolutePath());
		regions = new RegionsOfInterest(new File(project.getRoILocation()), project.getDataFolder());
	}

	/** Imports the sample BAM (with its VCF) for a new patient, as File > Import alignment does. */
	ReferenceAlignment importSample(String patientName, SequencingType type) {
		Patient patient = patients.addPatient(patientName);
		// the framework's importer keeps the BAM in the patient's data folder, which it creates
		new File(patient.getDataFolder()).mkdirs();
		// Reference index 0 is the whole chromosome downloaded in the constructor.
		BAMImporter importer = new BAMImporter(patient, type, "Reads", new int[] { 0 }, bam.getAbsolutePath(), vcf.getAbsolutePath(), null, references);
		importer.runJob();
		// The imported alignment is the first one of the importer's result.
		return importer.getAlignment().getAlignments().get(0);
	}

	/**
	 * Header lines are dropped and the other lines are trimmed, upper-cased and joined, so every
	 * record in the file becomes one sequence.
	 */
	static String readFasta(File fasta) throws IOException {
		StringBuilder sequence = new StringBuilder();
		for (String line : Files.readAllLines(fasta.toPath()))
			if (!line.startsWith(">"))
				sequence.append(line.trim().toUpperCase());
		return sequence.toString();
	}

	private void writeSample() throws IOException {
		// sample base i comes from reference position place[i] (1-based)
		StringBuilder sample = new StringBuilder();
		List<Integer> place = new ArrayList<>();
		// Walks the reference 1-based: the base at DELETION is skipped, and the substituted
		// positions take their alternative. Sample index i then comes from reference position i +
		// 1 before the deletion and i + 2 after it, so sample index 5409 comes from 5411.
		for (int pos = 1; pos <= chromosome.length(); pos++) {
			if (pos == DELETION)
				continue;
			char base = chromosome.charAt(pos - 1);
			for (int i = 0; i < SUBSTITUTIONS.length; i++)
				if (SUBSTITUTIONS[i] == pos)
					base = ALTERNATIVES[i];
			sample.append(base);
			place.add(pos);
		}
		SAMFileHeader header = new SAMFileHeader();
		// The single contig is chr13, with the length of the downloaded chromosome.
		header.addSequence(new SAMSequenceRecord("chr13", chromosome.length()));
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		// The presorted flag is true because reads are added in increasing start order; the index
		// file is written beside the BAM.
		SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, true, bam);
		// i is a sample index, not a reference position. It runs 3000, 3004, …, 8400, which gives
		// (8400 − 3000) / 4 + 1 = 1351 reads.
		for (int i = 3000; i + READ_LENGTH <= 8500; i += 4) {
			SAMRecord record = new SAMRecord(header);
			record.setReadName("read_" + i);
			record.setReferenceIndex(0);
			record.setAlignmentStart(place.get(i));
			// before counts the read's bases that lie ahead of the deleted base. For example, i =
			// 5348 starts at 5349, so before is 61 and the CIGAR is 61M1D39M. Reads that start
			// after the deletion, or 100 or more bases before it, get 100M.
			int before = DELETION - place.get(i);
			record.setCigar(TextCigarCodec.decode(before > 0 && before < READ_LENGTH ? before + "M1D" + (READ_LENGTH - before) + "M" : READ_LENGTH + "M"));
			// Since i steps by 4, i % 8 alternates, so every other read is on the reverse strand.
			record.setReadNegativeStrandFlag(i % 8 == 0);
			record.setReadString(sample.substring(i, i + READ_LENGTH));
			// Every base gets quality I, and every read gets mapping quality 60.
			record.setBaseQualityString("I".repeat(READ_LENGTH));
			record.setMappingQuality(60);
			writer.addAlignment(record);
		}
		writer.close();
		// The header is minimal, with no contig or INFO definitions.
		StringBuilder text = new StringBuilder("##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n");
		for (int i = 0; i < SUBSTITUTIONS.length; i++) {
			// The deletion line goes in before the first substitution past it, which keeps the VCF
			// sorted. At index 0 the first test is false (4650 < 5410), so SUBSTITUTIONS[i - 1] is
			// never read out of range.
			if (SUBSTITUTIONS[i] > DELETION && SUBSTITUTIONS[i - 1] < DELETION)
				text.append("chr13\t").append(DELETION - 1).append("\t.\t").append(chromosome, DELETION - 2, DELETION).append('\t')
						.append(chromosome.charAt(DELETION - 2)).append("\t50\tPASS\tDP=20;AF=1.0\n");
			// REF is the downloaded base at the 1-based position, which charAt reads at index
			// position − 1.
			text.append("chr13\t").append(SUBSTITUTIONS[i]).append("\t.\t").append(chromosome.charAt(SUBSTITUTIONS[i] - 1)).append('\t')
					.append(ALTERNATIVES[i]).append("\t50\tPASS\tDP=20;AF=1.0\n");
		}
		Files.write(vcf.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}
}
