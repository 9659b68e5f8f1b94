/*
 * Runs the framework's web-dependent jobs end to end against the local web services server and
 * checks what each one saves or returns. One WebStandIn and one WebProject are built once in setUp
 * and shared by every test, so the project's known variants, patients and references build up
 * across tests. Because of this, each test imports its own patient under a new name and stores its
 * known variants under its own patient key. setUp must build WebStandIn before WebProject, because
 * the project downloads chromosome 13 through the proxy that WebStandIn sets up. tearDown closes
 * the project first and then puts the proxy and cache settings back.
 */
package genetics.tests.jobs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.data.external.compare.VariantComparatorPlugin;
import genetics.apps.framework.data.external.compare.variants.AgregatedVariant;
import genetics.apps.framework.data.external.compare.variants.VariantComparator;
import genetics.apps.framework.data.external.expression.ExpressionAnalysis;
import genetics.apps.framework.data.external.variant.GroupedVariantsScanner;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.gui.tools.compare.expression.ExpressionComparisonWorker;
import genetics.apps.framework.gui.tools.compare.expression.ExpressionResult;
import genetics.apps.framework.gui.tools.compare.expression.correlation.FeatureExpressionAnalysis;
import genetics.apps.framework.gui.tools.compare.variants.PatientGroup;
import genetics.apps.framework.gui.tools.variants.alignment.AlignmentVariantsModel;
import genetics.apps.framework.gui.tools.variants.alignment.genes.AffectedGene;
import genetics.apps.framework.gui.tools.variants.alignment.updaters.VariantOnlineChecker;
import genetics.apps.framework.gui.tools.variants.known.correction.TypeCorrector;
import genetics.apps.visualization.viewer.gui.tools.reporting.VariantReport;
import genetics.apps.gnaty.caller.SequentialVariantCaller;
import genetics.lib.algos.rna.Transcriptomics;
import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.algos.rna.data.ExpressedRegion.ExpressedRegionType;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.data.variants.AlignmentStored;
import genetics.lib.data.variants.KnownVariantsXML;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.data.variants.Variants;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.services.BiomartMirrorManager;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.SIFT;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.store.VariantInfoManager;
import genetics.lib.tools.Pair;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;
import genetics.lib.tools.variants.VariantTools.ConsequenceType;
import genetics.tests.jobs.framework.Framework;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The framework jobs that reach the web services, run against the stand-in through the
 * framework's Internet configuration (proxy 127.0.0.1 at the stand-in's port).
 */
public class FrameworkWebJobsTest {
	/**
	 * As a class rule, the folder exists before setUp and is deleted only after tearDown, so the
	 * cache and the project outlive every test.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Static because the server, the proxy settings and the downloaded project are set up once for
	 * the whole class.
	 */
	private static WebStandIn standIn;
	private static WebProject project;

	@BeforeClass
	public static void setUp() throws Exception {
		// frameworkProxy sets Config's proxy fields before WebProject is built, because
		// WebProject's constructor already downloads the chromosome.
		standIn = new WebStandIn(folder.newFolder("cache")).frameworkProxy();
		project = new WebProject(folder.newFolder("work"));
	}

	@AfterClass
	public static void tearDown() {
		// The project is closed before restore, while the cache folder and the proxy still point
		// where the project used them.
		project.project.closeProject();
		standIn.restore();
	}

	/** Job 10: File > Manage references > Import, whole chromosome and gene +-3000 bp. */
	@Test
	public void downloadReference() throws Exception {
		// The whole chromosome was downloaded by WebProject's constructor as reference 0; the test
		// expects it to be 11000 bases, in a file whose first line is a FASTA header.
		FrameWorkReference chromosome = project.reference;
		assertEquals(11000, chromosome.getLength());
		assertEquals('>', Files.readAllLines(new File(chromosome.getAbsoluteFile()).toPath()).get(0).charAt(0));

		Genes genes = GenesFactory.createGeneSource(WebProject.HG19, WebProject.HUMAN, "13");
		Gene brca2 = genes.getAll().stream().filter(g -> g.getName().equals("BRCA2")).findFirst().get();
		// Passing a gene instead of null asks the reference manager for a gene reference padded by
		// 3000 bases on each side, instead of the whole chromosome.
		assertTrue(project.references.addReference(WebProject.HUMAN, WebProject.HG19, WebProject.HUMAN.getChromosomeId("13"), brca2, null));
		// The new reference is appended after the chromosome, so it sits at the last index.
		FrameWorkReference gene = project.references.getReference(project.references.getReferences() - 1);
		assertEquals("BRCA2", gene.getGene());
		assertEquals(brca2.getStart() - 3000, gene.getOffset());
		StringBuilder bases = new StringBuilder();
		for (String line : Files.readAllLines(new File(gene.getAbsoluteFile()).toPath()))
			if (!line.startsWith(">"))
				bases.append(line);
		// The expected bases are the padded gene span taken as a substring, with an exclusive end.
		// For example, start 4000 and stop 5000 give substring(1000, 8001), which is 7001 bases.
		assertEquals(project.chromosome.substring(brca2.getStart() - 3000, brca2.getStop() + 1 + 3000), bases.toString());
	}

	/** Job 12: File > Known variants > Update types, on variants saved for a patient's alignment. */
	@Test
	public void updateVariantTypes() throws Exception {
		AlignmentStored alignment = Framework.storedAlignment("alignment", "13");
		List<VariantStored> stored = new ArrayList<>();
		// Stored positions are 0-based, so 1-based 4650 is passed as 4649.
		stored.add(stored(4650 - 1, "T", "A"));
		// VCF-style deletion: REF is the bases at 1-based DELETION-1 and DELETION (5409 and 5410),
		// and ALT keeps only the first of them. The stored 0-based position DELETION-1 is the
		// deleted base itself.
		stored.add(stored(WebProject.DELETION - 1, project.chromosome.substring(WebProject.DELETION - 2, WebProject.DELETION), project.chromosome.substring(WebProject.DELETION - 2, WebProject.DELETION - 1)));
		// The variants go under patient key "1"; the other known-variant test uses "2", because
		// the known-variants file is shared.
		assertTrue(project.knownVariants.addVariants(project.project.getProjectFile(), "1", Collections.singletonMap(alignment, stored)));

		// run() is called directly, so the corrector has finished and saved its changes before the
		// file is read back.
		new TypeCorrector(project.knownVariants, project.references).run();

		// The file is reloaded so that the check covers what was written, not the objects held in
		// memory.
		KnownVariantsXML saved = new KnownVariantsXML(project.knownVariants.getFile());
		Map<Integer, ConsequenceType> types = new HashMap<>();
		// Types are taken from both the generic list and every patient's list, keyed by position;
		// a later entry at the same position overwrites an earlier one.
		for (VariantStored variant : saved.getGenericVariants())
			types.put(variant.getPosition(), variant.getWorstConsequence().getType());
		for (Pair<String, String> patient : saved.getPatients())
			for (VariantStored variant : saved.getVariants(patient.a, patient.b))
				types.put(variant.getPosition(), variant.getWorstConsequence().getType());
		assertEquals(ConsequenceType.MISSENSE, types.get(4650 - 1));
		assertEquals(ConsequenceType.FRAMESHIFT, types.get(WebProject.DELETION - 1));
	}

	/** Job 12 with a variant whose gene the annotation doesn't know: the others are still updated and saved. */
	@Test
	public void updateVariantTypesWithUnknownGene() throws Exception {
		AlignmentStored alignment = Framework.storedAlignment("alignment", "13");
		List<VariantStored> stored = new ArrayList<>();
		// The alternative is chosen to differ from the reference base at 1-based 100: C when the
		// base is A, otherwise A.
		String base = project.chromosome.substring(100 - 1, 100);
		VariantStored unknown = stored(100 - 1, base, base.equals("A") ? "C" : "A");
		unknown.setGene("NOSUCHGENE");
		// as a variant read back from the file, with the type it was saved with
		unknown.setWorstConsequence(new Consequence(ConsequenceType.MISSENSE, null));
		stored.add(unknown);
		stored.add(stored(4650 - 1, "T", "A"));
		// The unknown-gene variant comes first, so the check passes only if the corrector goes on
		// past it and still saves the next variant.
		assertTrue(project.knownVariants.addVariants(project.project.getProjectFile(), "2", Collections.singletonMap(alignment, stored)));

		new TypeCorrector(project.knownVariants, project.references).run();

		KnownVariantsXML saved = new KnownVariantsXML(project.knownVariants.getFile());
		ConsequenceType type = null;
		// Only patient "2"'s list is searched. If the variant at 4649 is missing, type stays null
		// and the assertion fails.
		for (VariantStored variant : saved.getVariants(project.project.getProjectFile(), "2"))
			if (variant.getPosition() == 4650 - 1)
				type = variant.getWorstConsequence().getType();
		assertEquals(ConsequenceType.MISSENSE, type);
	}

	/**
	 * Builds a BRCA2 variant on chromosome 13 at a 0-based position, with an empty transcript, in
	 * the form the known-variants store keeps.
	 */
	private static VariantStored stored(int position, String reference, String reality) {
		VariantGensearch variant = new VariantGensearch(position);
		variant.setChromosome("13");
		variant.setReference(reference);
		variant.setReality(reality);
		VariantStored stored = VariantReport.convertToStored(variant);
		stored.setGene("BRCA2");
		stored.setTranscript("");
		return stored;
	}

	/** Job 44: Expression analysis of an RNA alignment: reads counted per gene, transcript and exon, with CPM and RPKM. */
	@Test
	public void expression() throws Exception {
		// Each call imports the sample BAM and VCF for a new patient, so every test gets its own
		// alignment.
		ReferenceAlignment alignment = project.importSample("Expressed", SequencingType.RNA);
		// The job writes the per-region counts to a file; loadRegions reads them back with the
		// alignment's total read count, which is the divisor for CPM and RPKM.
		new ExpressionAnalysis(Collections.singletonList(alignment)).runJob();
		Map<String, ExpressedRegion> regions = new HashMap<>();
		for (ExpressedRegion region : Transcriptomics.loadRegions(new File(alignment.getExpressionAnalysis()), alignment.getReferenceChromosome(),
				alignment.getRawAlignment().getTotalReadCount(), null))
			regions.put(region.getType() + " " + region.getName(), region);
		ExpressedRegion gene = regions.get("Gene BRCA2");
		double reads = gene.getAlignedSequences();
		assertTrue(reads > 0);
		// Every read counted for the gene must also fall in transcript BRCA2-001.
		assertEquals(gene.getAlignedSequences(), regions.get("Transcript BRCA2-001").getAlignedSequences());
		assertEquals(100, regions.get("Exon BRCA2-001:4").getAlignedSequences());
		// per million of the sample BAM's 1351 reads, and per kilobase
		assertEquals(1e6 * reads / 1351, gene.getCPM(), 1e-9);
		// RPKM divides by the length of the counted sub-regions. For example, 200 reads over 2000
		// bases give 1e9 * 200 / 1351 / 2000 ≈ 74019.
		assertEquals(1e9 * reads / 1351 / gene.getSubRegionsLength(), gene.getRPKM(), 1e-9);
	}

	/** Job 15: Tools > Compare variants with consequences and the online check, then the affected genes. */
	@Test
	public void compareVariantsCheckedOnline() throws Exception {
		// The group is built empty; its only content is the alignment set on the next line.
		PatientGroup group = new PatientGroup(null, null, null, 0);
		group.setAlignments(new FrameWorkBaseElement[] { project.importSample("Compared", SequencingType.DNA) });
		VariantComparatorPlugin plugin = new VariantComparatorPlugin(Collections.singletonList(group), project.knownVariants);
		// Consequences and the online known-status check are both switched on, so IDs, clinical
		// significance and types come through the proxy.
		plugin.setCalculateConsequence(true);
		plugin.setCheckKnownStatus(true);
		plugin.runJob();
		Map<Integer, VariantGensearch> byPosition = new HashMap<>();
		// The first result is the comparator for the one group. Its 0-based positions are shifted
		// by one so they match WebProject's 1-based constants.
		for (AgregatedVariant variant : ((VariantComparator) plugin.getResult().get(0)).getFiltered())
			byPosition.put(variant.getVariant().getPosition() + 1, variant.getVariant());
		VariantGensearch missense = byPosition.get(4650);
		assertEquals("rs144848", missense.getID());
		assertEquals(ClinicalSignificance.BENIGN, missense.getClinicalSignificance());
		assertEquals(ConsequenceType.MISSENSE, missense.getWorstConsequence().getType());
		assertEquals("BRCA2", missense.getGene(0).getName());
		assertEquals("COSM9990001", byPosition.get(7156).getID());
		assertEquals("rs80359550", byPosition.get(WebProject.DELETION).getID());
	}

	/**
	 * Job 41: an alignment's variant list, "Check variants online" and Tools > Affected genes, in a
	 * project that uses the experimental annotation (GRCh37 BioMart and the Ensembl REST service).
	 */
	@Test
	public void variantListCheckedOnline() throws Exception {
		// The sample is imported before the experimental mirror is switched on, so only the
		// variant check and the gene lookups use it.
		ReferenceAlignment alignment = project.importSample("Listed", SequencingType.DNA);
		// The mirror setting is JVM-wide, so the finally block switches it off again for the tests
		// that run after this one.
		BiomartMirrorManager.setUseExperimentalMirror(true);
		try {
			Chromosome chromosome = alignment.getReferenceChromosome();
			// The variants are read with the alignment's reference offset, so their positions are
			// on the chromosome.
			Variants variants = Variants.createFromFile(alignment.getVariants(), chromosome, alignment.getReferenceOffset());
			variants.load();
			Genes genes = GenesFactory.createGeneSource(chromosome);
			genes.loadAllGeneDetails(false);
			AlignmentVariantsModel model = new AlignmentVariantsModel(new Variants[] { variants }, project.knownVariants);
			// The listener does nothing, because the checker is run synchronously and the results
			// are read from the variants afterwards.
			ProgressListener<Object> listener = new ProgressListener<Object>() {
				public void jobFinished(Object result) {
				}

				public void jobFailed(Object result, String reason) {
				}

				public void progressChanged(Object source, int progress) {
				}
			};
			// Run on this thread; the checker writes IDs, SIFT predictions and clinical
			// significance into the model's variants, which are the same objects iterated below.
			new VariantOnlineChecker(model, new VariantInfoManager[] { new VariantInfoManager(chromosome) }, new JTable(model), true, listener).run();
			Map<String, AffectedGene> affected = new HashMap<>();
			Map<Integer, VariantGensearch> byPosition = new HashMap<>();
			for (VariantGensearch variant : variants.getAll()) {
				byPosition.put(variant.getPosition() + 1, variant);
				// Fills in the genes each variant falls in, from the gene source and the project's
				// regions of interest.
				VariantTools.setAffectedGenesForVariant(variant, genes, project.regions);
				for (int i = 0; i < variant.getGenesCount(); i++) {
					// There is one AffectedGene per gene ID, created on first sight; every variant
					// in that gene adds one to its group 0. The four sample variants in BRCA2
					// therefore give a single entry holding 4.
					AffectedGene gene = affected.computeIfAbsent(variant.getGene(i).getId(), id -> new AffectedGene(genes.getGeneById(id), 1));
					gene.addVariant(0, ConsequenceType.UNCHECKED);
				}
			}
			assertEquals("rs144848", byPosition.get(4650).getID());
			assertEquals(SIFT.Tolerated, byPosition.get(4650).getSiftPrediction());
			assertEquals(ClinicalSignificance.PATHOGENIC, byPosition.get(WebProject.DELETION).getClinicalSignificance());
			assertEquals(1, affected.size());
			assertEquals(4, affected.values().iterator().next().getVariants(0));
			assertEquals("BRCA2", affected.values().iterator().next().getGene().getName());
		} finally {
			BiomartMirrorManager.setUseExperimentalMirror(false);
		}
	}

	/** Job 17: Tools > Expression comparison, then its GO and KEGG correlations. */
	@Test
	public void expressionComparisonWithOntologiesAndPathways() throws Exception {
		// Both sides are imported from the same sample BAM, each for its own patient.
		ExpressionComparisonWorker worker = new ExpressionComparisonWorker(null);
		worker.setReferences(Collections.singletonList(project.importSample("Reference", SequencingType.RNA)));
		worker.setOthers(Collections.singletonList(project.importSample("Other", SequencingType.RNA)));
		worker.setRoI(project.regions);
		worker.run();
		// The results map is expected to hold a single list, which is taken as the comparison's
		// results.
		List<ExpressionResult> results = worker.getResults().values().iterator().next();
		List<ExpressionResult> brca2 = new ArrayList<>();
		for (ExpressionResult result : results)
			if (result.getRegion().getGene() != null && result.getRegion().getGene().getName().equals("BRCA2"))
				brca2.add(result);
		// The BRCA2 results are correlated against all results at gene level; analyse fills the GO
		// and KEGG features read below.
		FeatureExpressionAnalysis analysis = new FeatureExpressionAnalysis(results, brca2, ExpressedRegionType.Gene);
		analysis.analyse();
		List<String> ontologies = new ArrayList<>(), pathways = new ArrayList<>();
		analysis.getOntologyFeatures().forEach(feature -> ontologies.add(feature.getName()));
		analysis.getPathwayFeatures().forEach(feature -> pathways.add(feature.getName()));
		assertTrue(ontologies.contains("double-strand break repair via homologous recombination"));
		assertTrue(pathways.contains("Homologous recombination"));
	}

	/** Job 40: variant scan of an alignment on hg19, annotated from ClinVar's VCF. */
	@Test
	public void variantScanWithClinVar() throws Exception {
		ReferenceAlignment alignment = project.importSample("Scanned", SequencingType.DNA);
		GroupedVariantsScanner scanner = new GroupedVariantsScanner(project.regions, project.knownVariants, Collections.singletonList(alignment), 0,
				new SequentialVariantCaller().getOptions(SequencingType.DNA, false, false));
		scanner.runJob();
		Variants variants = Variants.createFromFile(alignment.getVariants(), alignment.getReferenceChromosome(), 0);
		variants.load();
		Map<Integer, VariantGensearch> byPosition = new HashMap<>();
		for (VariantGensearch variant : variants.getAll())
			byPosition.put(variant.getPosition() + 1, variant);
		// The scan must find exactly the sample's three substitutions and its one deletion, with
		// nothing else called.
		assertEquals(4, byPosition.size());
		assertEquals(ClinicalSignificance.BENIGN, byPosition.get(4650).getClinicalSignificance());
		assertEquals(ClinicalSignificance.PATHOGENIC, byPosition.get(WebProject.DELETION).getClinicalSignificance());
	}
}
