/*
 * Coordinates the alignment viewer: it builds or receives the data sources (reads, reference,
 * variants, genes, primers, annotations, wiggles, coverage and uniqueness graphs) and holds the
 * visible window state, which is start base, length, zoom, selected base and read, active gene and
 * strand. Construction ends in setup, which installs the read filters, loads gene details, selects
 * the gene named in the metadata, annotates variants and creates the external plugins. Navigation
 * calls such as selectGene, gotoBase, zoom, setSelected and setRegionLength all end in loadRegion.
 * That method clamps the start to the active gene, reloads every source for the new window, stores
 * the start and then notifies region listeners. getVariants merges the observed base at one
 * position with the stored variants there.
 */
package genetics.apps.visualization.viewer.controller;

import genetics.apps.framework.data.internal.settings.AnalysisSettingsReader;
import genetics.apps.framework.data.internal.settings.xml.AnalysisSettingsXMLReader;
import genetics.apps.visualization.viewer.ViewerUtils;
import genetics.apps.visualization.viewer.controller.interfaces.GeneChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.RegionChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.apps.visualization.viewer.controller.interfaces.ZoomChangeListener;
import genetics.apps.visualization.viewer.data.dataSources.cafevariome.ReportVariome;
import genetics.apps.visualization.viewer.data.dataSources.fake.GenesFake;
import genetics.apps.visualization.viewer.data.dataSources.fake.PrimersFake;
import genetics.apps.visualization.viewer.data.dataSources.local.VariantMarked;
import genetics.apps.visualization.viewer.data.dataSources.local.XMLConfiguration;
import genetics.apps.visualization.viewer.data.factories.AnnotationFactory;
import genetics.apps.visualization.viewer.data.factories.ConfigReferenceFactory;
import genetics.apps.visualization.viewer.data.factories.ConfigurationFactory;
import genetics.apps.visualization.viewer.data.factories.CoverageFactory;
import genetics.apps.visualization.viewer.data.factories.GeneFactory;
import genetics.apps.visualization.viewer.data.factories.LocalVariantsFactory;
import genetics.apps.visualization.viewer.data.factories.MetaDataFactory;
import genetics.apps.visualization.viewer.data.factories.PrimersFactory;
import genetics.apps.visualization.viewer.data.factories.SequenceFactory;
import genetics.apps.visualization.viewer.data.factories.UniquenessFactory;
import genetics.apps.visualization.viewer.data.factories.VariantsFactory;
import genetics.apps.visualization.viewer.data.factories.VariantsInfoFactory;
import genetics.apps.visualization.viewer.data.factories.WiggleFactory;
import genetics.apps.visualization.viewer.data.interfaces.Primers;
import genetics.apps.visualization.viewer.data.interfaces.ViewerConfiguration;
import genetics.apps.visualization.viewer.gui.ViewerWindow;
import genetics.apps.visualization.viewer.gui.tools.variants.VariantsUpdater;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.Quality;
import genetics.lib.data.alignments.Sequence;
import genetics.lib.data.alignments.filters.FilterCollection;
import genetics.lib.data.alignments.meta.AlignmentMetaData;
import genetics.lib.data.alignments.meta.MetaDataFake;
import genetics.lib.data.annotations.AnnotationCollection;
import genetics.lib.data.annotations.AnnotationGroup;
import genetics.lib.data.annotations.bed.BedFile;
import genetics.lib.data.annotations.gff.GFFFile;
import genetics.lib.data.annotations.wiggle.Wiggle;
import genetics.lib.data.annotations.wiggle.WiggleFile;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.PatientStored;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.data.variants.Variants;
import genetics.lib.data.variants.VariantsCollection;
import genetics.lib.data.variants.VariantsFake;
import genetics.lib.data.variants.VariantsReaderFactory;
import genetics.lib.gui.graphs.binaryGraph.BinaryGraphReader;
import genetics.lib.gui.graphs.binaryGraph.BinaryGraphSource;
import genetics.lib.plugins.PluginFactory;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.store.VariantInfoManager;
import genetics.lib.tools.ConfigReader;
import genetics.lib.tools.Triplet;
import genetics.lib.tools.Utils;
import genetics.lib.tools.report.Reporter;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.activation.UnsupportedDataTypeException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Manage communication between different components of the application.
 * 
 */
public final class ViewerController {

    /**
     * Listeners are held in plain lists and notified in the order they were added; only gene
     * listeners can be removed again.
     */
    private final List<RegionChangeListener> listenersRegion = new ArrayList<RegionChangeListener>();
    private final List<SelectionChangeListener> listenersSelection = new ArrayList<SelectionChangeListener>();
    private final List<GeneChangeListener> listenersGene = new ArrayList<GeneChangeListener>();
    private final List<ZoomChangeListener> listenersZoom = new ArrayList<ZoomChangeListener>();

    /**
     * Reference and read sequence are fixed for the life of the controller, while variants and
     * genes can be replaced by setVariants or set to null by closeApplication.
     */
    private final Reference reference;
    private final Sequence sequence;
    private Variants variants;
    private Genes genes;
    private Primers primers;
    private AlignmentMetaData metadata;
    private AnnotationGroup annotations;
    private Wiggle wiggle;
    /**
     * Stays null until addBinaryGraph is first called, so readers go through getBinaryGraphs,
     * which returns an empty list instead of null.
     */
    private List<BinaryGraphSource> binary;
    private VariantInfoManager variantInfo;
    /**
     * Holds the variants marked for the current patient when setup matches locally stored
     * variants.
     */
    private final VariantMarked variantCache = new VariantMarked();
    private final Reporter reporter = new ReportVariome();
    private final BinaryGraphSource coverage;
    private final BinaryGraphSource uniqueness;
    private final KnownVariants localVariants;

    private ViewerConfiguration config;
    private ViewerWindow gui;
    private final FilterCollection filters;

    /** Current index of first base / most left base in alignment */
    private int startBase = 0;
    /**
     * Width of the visible window in bases; it stays 65 until loadRegion stores another value.
     */
    private int length = 65;
    /**
     * Gene whose start and stop bound navigation; when no real gene is chosen it is a gene named
     * "-", which loadRegion checks by name.
     */
    private Gene activeGene;

    /**
     * Set only through setDrawInfo, which setZoomLevel calls with true while the zoom level is at
     * most ViewerUtils.MIDDLE_ZOOM_LEVEL.
     */
    private boolean doDrawInfo = true; // should the detailed information (base
                                       // scores, reads, gaps) be drawn?
    private int selectedBase = -1;
    private AlignedRead selectedSnippet = null;

    /**
     * Only stored and returned here; other components read it through the getter.
     */
    private int qualityType = 0;
    /**
     * Strand orientation; changing it through setReverse notifies gene, region and selection
     * listeners.
     */
    private boolean reverse = false;

    /**
     * Changed only by setZoomLevel, which also switches detail drawing.
     */
    private int zoomLevel = 1;

    /**
     * Empty until setup replaces it with the plugins created for the variant info manager and
     * chromosome.
     */
    private List<AbstractVariantsPlugin> externalVariantInfoPlugins = Collections.emptyList();

    public int getQualityType() {
        return this.qualityType;
    }

    public void setQualityType(final int qualityType) {
        this.qualityType = qualityType;
    }

    public ViewerController(final ConfigReader configReader) {
        // Metadata is created first because the variant, reference, annotation, sequence, coverage
        // and uniqueness factories take its chromosome, offset or datatype.
        this.metadata = MetaDataFactory.createMetaData(configReader);
        // populate controller with the available information
        this.variants = VariantsFactory.createVariants(configReader, this.metadata.getChromosome().getSpecies(), this.metadata.getChromosome().getVersion(), this.metadata.getOffset());
        this.genes = GeneFactory.createGene(configReader);
        this.reference = ConfigReferenceFactory.createReference(configReader, this.metadata.getOffset());
        this.wiggle = WiggleFactory.createWiggles(configReader);
        this.variantInfo = VariantsInfoFactory.createVariantInfo(configReader);
        this.annotations = AnnotationFactory.createAnnotation(configReader, this.metadata.getOffset());
        this.primers = PrimersFactory.createPrimers(configReader);
        this.sequence = SequenceFactory.createSequence(configReader, this.metadata.getOffset(), this.metadata.getDatatype());
        this.coverage = CoverageFactory.createCoverage(configReader, this.metadata.getOffset());
        this.uniqueness = UniquenessFactory.createUniqueness(configReader, this.metadata.getOffset());
        this.localVariants = LocalVariantsFactory.createLocalVariants(configReader);
        this.config = ConfigurationFactory.createConfiguration(configReader);
        // The filter collection needs the finished reference and the datatype, and setup needs the
        // filters, so both come last.
        this.filters = new FilterCollection(this, this.reference, this.metadata.getDatatype());
        setup();
    }

    /**
     * Takes ready-made data sources. Null genes, variants, primers, metadata, annotations, wiggle,
     * info and config are replaced by default objects below; reference, sequence, coverage,
     * uniqueness and localVariants are kept as given. The sequence must not be null because setup
     * calls setFilters on it; coverage, uniqueness and localVariants may be null since their users
     * check for it.
     */
    public ViewerController(final Reference reference, final Sequence sequence, final Variants variants, final Genes genes, final Primers primers, final AlignmentMetaData metadata,
            final AnnotationGroup bed, final Wiggle wiggle, final VariantInfoManager info, final BinaryGraphSource coverage, final BinaryGraphSource uniqueness,
            final KnownVariants localVariants, final ViewerConfiguration config) {
        super();
        this.sequence = sequence;
        this.genes = genes;
        this.variants = variants;
        this.reference = reference;
        this.primers = primers;
        this.metadata = metadata;
        this.annotations = bed;
        this.wiggle = wiggle;
        this.variantInfo = info;
        this.coverage = coverage;
        this.uniqueness = uniqueness;
        this.localVariants = localVariants;
        this.config = config;

        // standard behaviour... TODO fix that properly
        if (genes == null) {
            // Default genes use Chromosome.FAKE_CHROMOSOME, so later lookups through metadata
            // still find a gene source.
            this.genes = new GenesFake(Chromosome.FAKE_CHROMOSOME);
        }
        if (variants == null) {
            this.variants = new VariantsFake();
        }
        if (primers == null) {
            this.primers = new PrimersFake();
        }
        if (metadata == null) {
            this.metadata = new MetaDataFake();
        }
        if (bed == null) {
            this.annotations = new AnnotationGroup();
        }
        if (wiggle == null) {
            this.wiggle = new WiggleFile();
        }
        if (info == null) {
            this.variantInfo = new VariantInfoManager();
        }
        if (config == null) {
            this.config = new XMLConfiguration();
        }
        // Built only after the null replacements so that getDatatype is called on a non-null
        // metadata object.
        this.filters = new FilterCollection(this, this.reference, this.metadata.getDatatype());
        setup();
    }

    /** Initial setup of contained data-modules. Loads initial sequence region. */
    private void setup() {
        // after creation of the filter-collection, use it as default filter for
        // the sequence = reads
        this.sequence.setFilters(this.filters.getActiveFilters());

        // With no gene named in the metadata and an offset of 0, the details of all genes are
        // loaded with the no-argument call; otherwise the call with true is used.
        if (this.metadata.getGene().isEmpty() && this.metadata.getOffset() == 0) {
            this.genes.loadAllGeneDetails();
        } else {
            this.genes.loadAllGeneDetails(true);
        }
        // Initial active gene spans offset to offset + getLength() and is named "-", so loadRegion
        // treats it as having no real gene until selectMetaGene replaces it.
        this.activeGene = new Gene(null, null, "", "-", getMetaData().getOffset(), getMetaData().getOffset() + getLength());
        selectMetaGene();

        // Runs after the gene load above, since the variant details are computed against
        // this.genes.
        loadVariantDetails();
        // Locally known variants are matched against the variants loaded above, so this step must
        // come after loadVariantDetails.
        if (this.localVariants != null) {
            loadLocallyKnownVariants(this.localVariants);
        }
        // Plugins are created from the variant info manager and chromosome, then each one checks
        // its availability.
        this.externalVariantInfoPlugins = PluginFactory.createExternalVariantInfoPlugins(getVariantInfo(), getMetaData().getChromosome());
        checkExternalVariantInfoPlugins();
    }

    /**
     * Replaces the variant source with one read from the file at the metadata chromosome and
     * offset, loads it and recomputes its details against the current genes.
     */
    public void setVariants(final String file) throws UnsupportedDataTypeException {
        this.variants = Variants.createFromFile(file, this.metadata.getChromosome(), this.metadata.getOffset());
        this.variants.load();
        loadVariantDetails();
    }

    /**
     * For every alignment stored for this chromosome, reference version and species, loads its
     * stored variants and flags each loaded variant at the same position whose simple HGVS name
     * occurs in the stored genomic HGVS. A flagged variant is also marked in the cache and
     * refreshed through VariantsUpdater only when the stored patient has the current project file
     * and internal id. Generic stored variants are handled afterwards and only set the flag.
     */
    private void loadLocallyKnownVariants(final KnownVariants localVariants) {
        final List<Triplet<String, String, String>> list = localVariants.getAlignmentsChrom(getMetaData().getChromosomeName(), getMetaData().getReferenceVersion(), getMetaData().getSpeciesName());
        for (int i = 0; i < list.size(); i++) {
            final Triplet<String, String, String> temp = list.get(i);
            final String project = temp.first;
            final String patientId = temp.second;
            final String alignmentId = temp.third;
            final List<VariantStored> localVars = localVariants.getVariants(project, patientId, alignmentId);
            for (final VariantStored var : localVars) {
                // find local variants
                final int position = var.getPosition();
                // Only variants at exactly the stored position are checked, because start and stop
                // of the region are both the position.
                final List<VariantGensearch> variantsAtPosition = this.variants.getRegion(position, position);
                for (final VariantGensearch varLocal : variantsAtPosition) {
                    // The match is a substring test, so a stored HGVS string that contains several
                    // names can flag several loaded variants.
                    if (var.getGenomicHGVS().contains(HGVSDNA.getSimpleVariantName(varLocal))) {
                        varLocal.setLocalyKnown(true);
                        final PatientStored patient = localVariants.getPatient(project, patientId);
                        // The patient lookup may return null, which skips marking but keeps the
                        // locally known flag set above.
                        if (patient != null && (patient.getProject().equals(this.metadata.getProjectFile())) && patient.getId().equals(this.metadata.getInteralId())) {
                            getVariantCache().markVariant(varLocal, var.getType());
                            VariantsUpdater.updateVariant(varLocal, this);
                        }
                    }
                }
            }
        }
        // check for generic variants
        final List<VariantStored> generalVariants = localVariants.getGenericVariants();
        // Generic variants are not tied to a patient, so they never reach the variant cache or
        // VariantsUpdater.
        for (final VariantStored var : generalVariants) {
            // find local variants
            final int position = var.getPosition();
            final List<VariantGensearch> variantsAtPosition = this.variants.getRegion(position, position);
            for (final VariantGensearch varLocal : variantsAtPosition) {
                if (var.getGenomicHGVS().contains(HGVSDNA.getSimpleVariantName(varLocal))) {
                    varLocal.setLocalyKnown(true);
                }
            }
        }
    }

    private void loadVariantDetails() {
        // Computes the details of every loaded variant against the current gene set; the third
        // argument is passed as null.
        VariantTools.loadVariantDetails(getVariants().getAll(), this.getGenes(), null);
    }

    /**
     * Selects the first gene whose name or id equals the gene given in the metadata. If the
     * metadata also names a transcript, all transcripts of that gene are hidden, then only the
     * matching one is shown and made the selected transcript. Nothing happens when the metadata
     * names no gene or none matches.
     */
    public void selectMetaGene() {
        if (this.metadata.getGene() == null || this.metadata.getGene().isEmpty()) {
            return;
        }
        for (final Gene gene : this.genes.getAll()) {
            if (gene.getName().equals(this.metadata.getGene()) || gene.getId().equals(this.metadata.getGene())) {
                // selectGene moves the window to the gene and notifies listeners before the
                // transcript choice below is applied.
                selectGene(gene);
                this.reverse = gene.isReverse();
                if (!this.metadata.getTranscriptId().isEmpty()) {
                    // Outer index i is kept so that the matching transcript's position can be
                    // stored as the selected transcript.
                    for (int i = 0; i < gene.getTranscripts(); i++) {
                        final Transcript transcript = gene.getTranscript(i);
                        if (transcript.getId().equals(this.metadata.getTranscriptId())) {
                            for (int loop = 0; loop < gene.getTranscripts(); loop++) {
                                gene.getTranscript(loop).setVisible(false);
                            }
                            transcript.setVisible(true);
                            gene.setSelectedTranscript(i);
                        }
                    }
                }
                // Returns after the first match, so later genes with the same name or id are
                // ignored.
                return;
            }
        }
    }

    // Listener support
    public void addRegionChangeListener(final RegionChangeListener listener) {
        this.listenersRegion.add(listener);
    }

    public void addZoomLevelListener(final ZoomChangeListener listener) {
        this.listenersZoom.add(listener);
    }

    public void addSelectionChangeListener(final SelectionChangeListener listener) {
        this.listenersSelection.add(listener);
    }

    public void addGeneChangeListener(final GeneChangeListener listener) {
        this.listenersGene.add(listener);
    }

    public void removeGeneChangeListener(final GeneChangeListener listener) {
        this.listenersGene.remove(listener);
    }

    /**
     * Drops and reloads the reads for the unchanged window; region listeners are notified even
     * when the sequence is not ready and nothing was reloaded.
     */
    public void reloadSequence() {
        if (this.sequence.isReady()) {
            this.sequence.unloadRegion();
            this.sequence.loadRegion(getRegionStart(), getRegionStart() + getRegionLength());
        }
        informRegionListeners();
    }

    /**
     * Moves the visible window and reloads each data source for it. The start is raised to the
     * active gene start but not lowered to its stop: with a gene at 1000–2000, a start of 950
     * becomes 1000. A call with the same clamped start and length returns early and sends no
     * notification.
     */
    public void loadRegion(final int start, final int regionLength) {
        final int clampedStart = Math.max(getSelectedGene().getStart(), start);

        if (clampedStart == this.startBase && regionLength == getRegionLength()) {
            return;
        }
        // Stored before loading so that the setResolution calls below, which read getRegionLength,
        // already see the new width.
        this.length = regionLength;

        // load region from all registered modules
        // modules decide on their own if they update content
        if ((!drawDetails() || this.length == 0) && (getSelectedGene().getName().equals("-"))) {
            this.sequence.unloadRegion();
            this.reference.unloadRegion();
        } else {
            // Reads are loaded only in detail mode; a failure is logged and reported in a dialog
            // if a window is set, and the other sources are still loaded.
            if (this.sequence.isReady() && drawDetails()) {
                try {
                    this.sequence.loadRegion(clampedStart, clampedStart + this.length);
                } catch (final Exception e) {
                    Utils.logException(e);
                    if (this.gui != null) {
                        this.gui.showErrorDialog("The BAM file is damaged");
                    }
                }
            }
            if (this.reference.isReady()) {
                // With a valid gene the reference is loaded over the gene span and then over the
                // window, in that order.
                if (this.activeGene.isValid()) {
                    this.reference.loadRegion(this.activeGene.getStart(), this.activeGene.getStop());
                    this.reference.loadRegion(clampedStart, clampedStart + this.length);
                } else {
                    this.reference.loadRegion(clampedStart, clampedStart + this.length);
                }
            }
        }
        // Wiggle and graphs use the regionLength argument, which equals this.length at this point.
        this.wiggle.setRegion(clampedStart, clampedStart + regionLength);
        // Coverage and uniqueness may be null when the second constructor received null; their
        // resolution follows the window width only in detail mode.
        if (this.coverage != null && this.coverage.isReady()) {
            if (drawDetails()) {
                this.coverage.setResolution(getRegionLength());
            }
            this.coverage.loadRegion(clampedStart, clampedStart + regionLength);
        }
        if (this.uniqueness != null && this.uniqueness.isReady()) {
            if (drawDetails()) {
                this.uniqueness.setResolution(getRegionLength());
            }
            this.uniqueness.loadRegion(clampedStart, clampedStart + regionLength);
        }
        // The loop bound comes from getBinaryGraphs, which gives size 0 while binary is null, so
        // this.binary is indexed only when it exists.
        for (int i = 0; i < getBinaryGraphs().size(); i++) {
            if (drawDetails()) {
                this.binary.get(i).setResolution(getRegionLength());
            }
            this.binary.get(i).loadRegion(clampedStart, clampedStart + regionLength);
        }

        // The start is committed after all sources are loaded, and listeners are notified after
        // that, so they read the new window.
        this.startBase = clampedStart;

        // inform listeners!
        // TODO test if really old != new before sending the listeners!!
        informRegionListeners();
    }

    /**
     * Keeps the current width and only moves the start, still subject to the gene clamp in the
     * two-argument form.
     */
    public void loadRegion(final int start) {
        loadRegion(start, this.length);
    }

    public int getRegionLength() {
        return this.length;
    }

    public int getRegionStart() {
        return this.startBase;
    }

    public void setDrawInfo(final boolean draw) {
        this.doDrawInfo = draw;
    }

    public boolean drawDetails() {
        return this.doDrawInfo;
    }

    /**
     * Sets a new window width centred on one base. If the width covers the whole data, the centre
     * is the data middle; with no selection it is the middle of the current window; otherwise it
     * is the selected base. Example: start 100, width 60, no selection, width 30 requested gives
     * middle (200 + 60) / 2 = 130 and loadRegion(115, 30).
     */
    public void zoom(final int availableLength) {
        int middle = 0;
        // The selection is saved before loading and then applied again with setSelected, which can
        // shift the window once more, clears the selected read and notifies selection listeners.
        final int tempSelected = this.selectedBase;
        if (availableLength + 1.01 >= getLength()) {
            middle = getLength() / 2;
        } else if (this.selectedBase == -1) {
            middle = (2 * this.startBase + this.length) / 2;
        } else {
            middle = this.selectedBase;
        }
        loadRegion(middle - (availableLength / 2), availableLength);
        setSelected(null, tempSelected);
    }

    /** Centers the selected location at given index. */
    public void gotoBase(int index) {
        // The index is first lowered to the gene stop and then raised to the gene start, so it
        // always ends up within the gene.
        index = Math.min(index, getSelectedGene().getStop());
        index = Math.max(index, getSelectedGene().getStart());
        // Half the width is subtracted from the index, capped at the index itself so the start
        // never goes negative. Example: width 65 and index 1000 give offset 32 and a window
        // starting at 968.
        final int offset = Math.min(this.length / 2, index);
        loadRegion(index - offset);
        setSelected(null, index);
    }

    /**
     * For the variants at exactly this position, runs the slow info check on each one, then loads
     * details and consequences against the genes and the reference.
     */
    private void updateVariantDetails(final int position) {
        if (this.variants != null) {
            final List<VariantGensearch> vars = this.variants.getRegion(position, position);
            if (vars != null) {
                for (final VariantGensearch variant : vars) {
                    getVariantInfo().checkVariantSlow(variant);
                }
                VariantTools.loadVariantDetails(vars, this.genes, null);
                VariantTools.loadVariantConsquences(vars, this.genes, getReference());
            }
        }
    }

    /**
     * Stores the selected base and read and keeps the base visible. If the base is at or left of
     * the window start, the window starts at it; if it is past the right edge, the window shifts
     * so the base becomes the last one. Example: start 100 and width 65 with index 170 give
     * loadRegion(106), covering 106–170.
     */
    public void setSelected(final AlignedRead snippet, final int index) {
        this.selectedBase = index;
        this.selectedSnippet = snippet;
        if (index != -1 && getRegionStart() >= index) {
            this.loadRegion(this.selectedBase);
        } else if (this.selectedBase >= getRegionStart() + getRegionLength()) {
            this.loadRegion(this.selectedBase - getRegionLength() + 1);
        }

        // Details are refreshed even when index is -1; that position is passed through as it is.
        updateVariantDetails(index);
        // Any negative index is reported to listeners as -1.
        informSelectionListeners(snippet, Math.max(-1, index));
    }

    /** Returns the index of the selected base in the alignment */
    public int getSelectedBase() {
        return this.selectedBase;
    }

    public AlignedRead getSelectedRead() {
        return this.selectedSnippet;
    }

    /**
     * Writes the active gene id, the indices of its visible transcripts and its selected
     * transcript into the configuration. A null, invalid or incomplete gene clears the gene id and
     * visible list, while the selected transcript setting is left unchanged.
     */
    private void saveGene(final Gene gene) {
        if (gene != null && gene.isValid() && gene.isComplete()) {
            this.config.setGene(gene.getId());
            final List<Integer> transcripts = new ArrayList<Integer>();
            for (int i = 0; i < gene.getTranscripts(); i++) {
                if (gene.getTranscript(i).isVisible()) {
                    transcripts.add(i);
                }
            }
            this.config.setVisibleTranscripts(transcripts);
            this.config.setSelectedTranscript(gene.getSelectedTranscript());
        } else {
            this.config.setGene("");
            this.config.setVisibleTranscripts(new ArrayList<Integer>());
        }
    }

    /**
     * Restores transcript visibility and selection from the configuration, but only when the
     * configured gene id equals the new gene's id. The configured selected transcript wins; if it
     * is -1, the first visible index is used, and with neither the gene's own selection stays.
     */
    private void loadGeneConfig(final Gene newGene, final Gene oldGene) {
        if (newGene != null && newGene.isValid() && newGene.isComplete() && newGene.getId().equals(this.config.getGeneId())) {
            for (int i = 0; i < newGene.getTranscripts(); i++) {
                newGene.getTranscript(i).setVisible(this.config.getVisibleTranscripts().contains(i));
            }
            if (this.config.getSelectedTranscript() != -1) {
                newGene.setSelectedTranscript(this.config.getSelectedTranscript());
            } else if (this.config.getVisibleTranscripts().size() > 0) {
                newGene.setSelectedTranscript(this.config.getVisibleTranscripts().get(0));
            }
        }
    }

    /**
     * Makes a gene active and moves the view to it. Passing the object that is already active only
     * saves its state to the configuration and notifies gene listeners, and returns true without
     * reloading. A null gene becomes a gene named "-" spanning 0 to getLength(). The result is
     * false only when loading the gene details fails.
     */
    public boolean selectGene(Gene gene) {
        final int selectedPos = getSelectedBase();
        // Compared by identity, so an equal but different Gene object takes the full path below.
        if (this.activeGene == gene) {
            saveGene(gene);
            informGeneListeners();
            return true;
        }

        if (gene == null) {
            gene = new Gene(null, null, "", "-", 0, getLength());
        }

        this.activeGene = gene;
        boolean success = true;
        if (this.activeGene.isValid()) {
            success = this.genes.loadGeneDetails(gene);

            final int oldLength = this.length;
            // The reference is loaded over the gene span plus two bases: a gene at 1000–1999 gives
            // 1001, so 1000 to 2001 is loaded.
            final int newLength = this.activeGene.getStop() - this.activeGene.getStart() + 2;
            this.reference.loadRegion(this.activeGene.getStart(), this.activeGene.getStart() + newLength);
            // The window jumps to the gene start with its previous width.
            loadRegion(this.activeGene.getStart(), oldLength);
        }

        loadGeneConfig(gene, this.activeGene);

        informGeneListeners();
        // A selection that was inside the new gene is centred again; selectedPos was read before
        // any loading changed the state.
        if (selectedPos >= this.activeGene.getStart() && selectedPos <= this.activeGene.getStop()) {
            gotoBase(selectedPos);
        }
        // setReverse notifies gene, region and selection listeners a second time with the gene's
        // strand.
        setReverse(gene.isReverse());
        return success;
    }

    public Gene getSelectedGene() {
        return this.activeGene;
    }

    public Genes getGenes() {
        return this.genes;
    }

    public ViewerConfiguration getConfig() {
        return this.config;
    }

    public Sequence getSequence() {
        return this.sequence;
    }

    public KnownVariants getKnownVariants() {
        return this.localVariants;
    }

    public Variants getVariants() {
        return this.variants;
    }

    public AlignmentMetaData getMetaData() {
        return this.metadata;
    }

    public Primers getAmplicons() {
        return this.primers;
    }

    public Wiggle getWiggle() {
        return this.wiggle;
    }

    /**
     * When no graph was added, a new empty list is returned, so adding to it does not register a
     * graph.
     */
    public List<BinaryGraphSource> getBinaryGraphs() {
        if (this.binary == null) {
            return new ArrayList<BinaryGraphSource>();
        }
        return this.binary;
    }

    public void addBinaryGraph(final BinaryGraphSource graph) {
        if (this.binary == null) {
            this.binary = new ArrayList<BinaryGraphSource>();
        }
        this.binary.add(graph);
    }

    /**
     * Picks the source type from the file extension. .bed files are read with the metadata offset
     * and .gff files without it. .vcf and .vcf.gz files are loaded as variants and turned into GFF
     * features labelled with the file name. .wig goes to the wiggle source and .cov becomes a
     * binary graph. Any other extension is ignored without error.
     */
    public void addAnnotation(final String file) throws IOException {
        if (file.endsWith(".bed") || file.endsWith(".gff") || file.endsWith(".vcf.gz") || file.endsWith(".vcf")) {
            AnnotationCollection annotation = null;
            // TODO recognize file type properly
            // and create new collection if required
            if (file.endsWith(".bed")) {
                final BedFile temp = new BedFile();
                temp.addSource(file, getMetaData().getChromosomeName(), null, getMetaData().getOffset());
                annotation = temp;
            } else if (file.endsWith(".gff")) {
                final GFFFile temp = new GFFFile();
                temp.addSource(file, getMetaData().getChromosomeName(), null);
                annotation = temp;
            } else {
                try {
                    final VariantsCollection variants = new VariantsCollection(VariantsReaderFactory.createReader(new File(file)), getMetaData().getChromosome());
                    variants.load();
                    final GFFFile temp = new GFFFile();
                    temp.addVariants(variants.getAll(), new File(file).getName());
                    annotation = temp;
                } catch (final IOException e) {
                    e.printStackTrace();
                    throw e;
                }

            }
            this.annotations.addCollection(annotation);
        } else if (file.endsWith(".wig")) {
            // TODO recognize file type properly!
            this.wiggle.addSource(file, null);
        } else if (file.endsWith(".cov")) {
            // TODO make sure it's a binary graph file!!!!
                final BinaryGraphSource source = new BinaryGraphReader(file, this.metadata.getOffset());
                // A new graph is loaded for the current window at once, because loadRegion reloads
                // graphs only when the window changes.
                source.loadRegion(getRegionStart(), getRegionStart() + getRegionLength());
                addBinaryGraph(source);
        }
    }

    public FilterCollection getFilters() {
        return this.filters;
    }

    public Reporter getReporter() {
        return this.reporter;
    }

    public AnnotationCollection getAnnotation() {
        return this.annotations;
    }

    public VariantInfoManager getVariantInfo() {
        return this.variantInfo;
    }

    public BinaryGraphSource getCoverage() {
        return this.coverage;
    }

    public BinaryGraphSource getUniquenessMap() {
        return this.uniqueness;
    }

    public String getReferenceSequence() {
        // Returns the reference bases for the region last loaded into the reference, which
        // getVariants indexes relative to the window start.
        return this.reference.getRegionSequence();
    }

    public Reference getReference() {
        return this.reference;
    }

    public VariantMarked getVariantCache() {
        return this.variantCache;
    }

    // Handler!
    private void informRegionListeners() {
        // The handlers below walk their lists in insertion order on the caller's thread.
        for (final RegionChangeListener l : this.listenersRegion) {
            l.regionUpdated();
        }
    }

    private void informZoomListeners() {
        for (final ZoomChangeListener l : this.listenersZoom) {
            l.zoomLevelChanged(this.zoomLevel);
        }
    }

    private void informSelectionListeners(final AlignedRead snippet, final int index) {
        for (final SelectionChangeListener l : this.listenersSelection) {
            l.selectionUpdated(snippet, index);
        }
    }

    private void informGeneListeners() {
        for (final GeneChangeListener l : this.listenersGene) {
            l.geneUpdated();
        }
    }

    /**
     * Limits the new width so the window does not run past the gene stop from the current start.
     * Example: gene stop 2000, start 1950, request 100 gives a width of 50. A request equal to the
     * current width does nothing.
     */
    public void setRegionLength(final int length) {
        if (this.length != length) {
            final int cappedLength = Math.min(length, getSelectedGene().getStop() - getRegionStart());
            loadRegion(this.startBase, cappedLength);
        }
    }

    /**
     * Notifies region, selection and gene listeners with the current state; zoom listeners are not
     * notified, and the selection is sent without its read.
     */
    public void redrawAll() {
        informRegionListeners();
        informSelectionListeners(null, this.selectedBase);
        informGeneListeners();
    }

    /**
     * Uses reference or sequence length, whichever is available
     */
    public int getLength() {
        // A positive read sequence length wins; otherwise the reference length is used.
        if (this.sequence.getLength() > 0) {
            return this.sequence.getLength();
        }
        return this.reference.getLength();
    }

    /**
     * Lists all variants for given location. Base with frequency 1, known variants if available, else most frequent base not identical to reference
     */
    public List<VariantGensearch> getVariants(final int index) {

        // An empty list is returned for a negative index, one left of the window, or one beyond
        // start + width.
        final ArrayList<VariantGensearch> variants = new ArrayList<VariantGensearch>();
        if (index > getRegionStart() + getRegionLength() || index < 0 || index - getRegionStart() < 0) {
            return variants;
        }

        // Candidate built from the observed base; it is set to null below when no difference from
        // the reference is seen.
        VariantGensearch local = new VariantGensearch(index);
        local.setCacheNeeded(true);
        // An index past the loaded reference bases also yields an empty list.
        if (index - getRegionStart() >= getReferenceSequence().length()) {
            // unlikely that this happens. just to trap some malformed input
            return variants;
        }
        // The reference base is taken at the offset within the window: start 100 and index 105
        // read character 5.
        String reference = "" + getReferenceSequence().charAt((index - getRegionStart()));
        String base = "";

        boolean checkExternal = false;

        // With a read selected, the base comes from that read's aligned array at index minus read
        // start.
        if (getSelectedRead() != null) {
            final AlignedRead read = getSelectedRead();
            // A selection outside the read gives no base. When a read is selected, checkExternal
            // stays false, so stored variants are not added.
            final int snippetIndex = index - read.getStart();
            if (snippetIndex >= 0 && snippetIndex < read.getAlignedSequenceArray().length) {
                final int temp = read.getAlignedSequenceArray()[snippetIndex];
                base = "" + (char) temp;
            }

        } else if (drawDetails() && getSequence().getRegionQuality().size() > index - getRegionStart()) {
            final Quality quality = getSequence().getRegionQuality().get(index - getRegionStart());
            base = "" + quality.getBestCoveredBase();
            checkExternal = true;
        }
        // No candidate is kept when the base equals the reference, is empty or is a space.
        if (base.equals(reference) || base.isEmpty() || base.equals(" ")) {
            local = null;
        } else {
            String tempBase = base;
            // A gap "-" is stored with reality "N" and an "N" put before the reference, so
            // reference "A" becomes "NA".
            if (base.equals("-")) {
                tempBase = "N";
                reference = "N" + reference;
            }
            local.setReality(tempBase);
            local.setReference(reference);

            // Coverage and read counts for indices 1 and 2 are copied from the quality column; the
            // base type is taken from the first character of the unmodified base.
            if (getSequence().getRegionQuality().size() > index - getRegionStart()) {
                final Quality quality = getSequence().getRegionQuality().get(index - getRegionStart());
                local.setCoverage(1, quality.getCoverage(1));
                local.setCoverage(2, quality.getCoverage(2));
                final int type = VariantTools.getBaseType(base.charAt(0)); // base
                                                                           // could
                                                                           // have
                                                                           // wrong
                                                                           // length
                                                                           // due
                                                                           // to
                                                                           // indels
                local.setReads(1, quality.getBase(type, 1));
                local.setReads(2, quality.getBase(type, 2));
                local.setFrequency((double) local.getReads(0) / local.getCoverage(0));
            }
        }
        // Stored variants at this exact position are always added here. A candidate whose simple
        // HGVS name equals that of any stored variant is dropped so it is not listed twice.
        if (checkExternal && getVariants() != null) {
            // sort out unspecific bases!
            final List<VariantGensearch> externals = getVariants().getRegion(index, index);
            for (final VariantGensearch var : externals) {
                // TODO over-ride equals for identical tests for simple variants!!!
                if (local != null && HGVSDNA.getSimpleVariantName(local).equals(HGVSDNA.getSimpleVariantName(var))) {
                    local = null;
                }
                variants.add(var);
            }
        }

        if (local != null) {
            variants.add(local);
        }
        // Every returned variant gets the slow info check and then its details and consequences
        // against the genes and reference, so callers receive complete entries.
        for (final VariantGensearch variant : variants) {
            getVariantInfo().checkVariantSlow(variant);
        }
        VariantTools.loadVariantDetails(variants, this.genes, null);
        VariantTools.loadVariantConsquences(variants, this.genes, getReference());

        return variants;
    }

    /**
     * Notifies gene, region and selection listeners in that order, even when the value does not
     * change.
     */
    public void setReverse(final boolean isReverse) {
        this.reverse = isReverse;
        informGeneListeners();
        informRegionListeners();
        informSelectionListeners(this.selectedSnippet, this.selectedBase);
    }

    public boolean isReverse() {
        return this.reverse;
    }

    public int getZoomLevel() {
        return this.zoomLevel;
    }

    /**
     * Detail drawing is switched with the zoom level, but no region is reloaded here; only zoom
     * listeners are told.
     */
    public void setZoomLevel(final int zoomLevel) {
        this.zoomLevel = zoomLevel;
        setDrawInfo(zoomLevel <= ViewerUtils.MIDDLE_ZOOM_LEVEL);
        informZoomListeners();
    }

    /**
     * Call closeApplication to clean up
     */
    public void closeApplication() {
        // Variants and genes are closed and then set to null, so getVariants() and getGenes()
        // return null afterwards.
        if (this.variants != null) {
            this.variants.close();
        }
        this.variants = null;
        if (this.genes != null) {
            this.genes.close();
        }
        this.genes = null;
    }

    public List<AbstractVariantsPlugin> getExternalVariantInfoPlugins() {
        return this.externalVariantInfoPlugins;
    }

    public void checkExternalVariantInfoPlugins() {
        // Called from setup and available publicly to run the availability check on every plugin
        // again.
        for (final AbstractVariantsPlugin plugin : this.externalVariantInfoPlugins) {
            plugin.checkAvailability();
        }
    }

    public void setGui(final ViewerWindow gui) {
        // The window is used here only for the error dialog in loadRegion; it may stay null.
        this.gui = gui;
    }

    public List<VariantStored> getLocalVariants(final VariantGensearch var) {
        // Looks up the stored variants for one variant in the locally known variants, which may be
        // null when no local store was configured.
        return VariantTools.getLocalVariantsFor(getKnownVariants(), var);
    }

    public boolean canCreateReports() {
        // Reports need a project file in the metadata; an empty project file disables them.
        return !getMetaData().getProjectFile().isEmpty();
    }

    public void importAnalysisSettings(final String source) throws IOException, ParserConfigurationException, SAXException {
        // Reads the analysis settings from an XML source and copies only their filters into the
        // viewer configuration; the active FilterCollection is not changed here.
        final AnalysisSettingsReader reader = new AnalysisSettingsXMLReader(source);
        this.getConfig().setFilters(reader.getFilters());
    }
}
