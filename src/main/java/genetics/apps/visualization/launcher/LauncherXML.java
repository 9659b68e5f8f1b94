/*
 * Collects viewer launch settings through setter calls and turns them into one XML config file.
 * writeXML builds a DOM document whose root "config" element gets one child per section, always in
 * the same order, from reference through viewer config. Each section builder reads the shared
 * fields, and most builders emit an empty element named X when their data is absent, so every
 * write yields the same number of children. Several builders call getChromosomeName, and geneXML
 * overwrites genesChromosome during the write, so the order of the builders decides which
 * chromosome text each section receives.
 */
package genetics.apps.visualization.launcher;

import genetics.lib.data.sequences.SequencingType;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The setters can be called in any order before writeXML, but metaXML dereferences species
 * unconditionally, so a write only produces a file after setMetaInformation has supplied a
 * non-null species.
 */
public class LauncherXML {

	/**
	 * fastaSource must stay non-null because referenceXML calls endsWith on it; fastaType has no
	 * setter here, so its empty default makes referenceXML infer the type from the source name.
	 */
	private String fastaSource = "";
	private String fastaType = "";

	private String sequenceSource;
	private String sequenceType;
	private String sequenceChromosome;
	/**
	 * Written verbatim into the sequence element's offset child; independent of the meta offset
	 * field.
	 */
	private int sequenceOffset;

	private String variantSource;
	private String variantChromosome;
	private String variantType;

	private String genesType;
	private String genesChromosome;
	/**
	 * Keeps the contig passed to setGenesSource so writeXML can reset genesChromosome, which
	 * geneXML replaces during each write.
	 */
	private String genesChromosomeSource;
	private String genesGenome;

	private String alignerName = "";
	private String alignerOptions = "";

	private String scannerName = "";
	private String scannerOptions = "";

	private String roiRestrictions = "";

	/**
	 * Parallel lists: name i labels source i in annotationXML, so names needs at least as many
	 * entries as sources or get throws IndexOutOfBoundsException.
	 */
	private List<String> annotationSources = new ArrayList<>();
	private List<String> annotationNames = new ArrayList<>();
	private String annotationChromosome;

	private String variantInfoSource;
	private String variantInfoChromosome;

	private String wiggleType;
	private String wiggleChromosome;

	private ArrayList<String> wiggleSources = new ArrayList<>();

	private Species species;
	/**
	 * A value of -1 makes getChromosomeName use the genesChromosome text instead of a species
	 * lookup.
	 */
	private int chromosome;
	private int genomVersion;
	private int offset = 0;
	private String gene = "";
	private String transcript = "";
	private String patientId = "";
	private String patientName = "";
	private String patientName2 = "";
	private String patientGender = "";
	private String patientPhenotype = "";
	private String internalId = "";
	private String email = "";
	private String institue = "";
	private String name = "";
	private String alignmentId = "";
	private String project = "";
	private String projectName = "";
	private String projectType = "";

	/**
	 * Negative means unset; metaXML writes a startPos child only for values of 0 or more.
	 */
	private int startPos = -1;

	private SequencingType dataType = SequencingType.DNA;

	private String viewerConfig = "";

	private String coverage;
	private String uniqueness;

	private String localVariants = null;

	/**
	 * The version number is stored as genomVersion and converted to a name by
	 * species.getVersionName only when meta is built.
	 */
	public void setMetaInformation(final Species species, final int chromosome, final int version, final int offset,
			final String gene, final String transcript, final int startPos) {
		this.chromosome = chromosome;
		this.genomVersion = version;
		this.offset = offset;
		this.gene = gene;
		this.startPos = startPos;
		this.species = species;
		this.transcript = transcript;
	}

	public void setDataInfo(final String alignerName, final String alignerOptions, final String scannerName,
			final String scannerOptions, final String roiRestrictions) {
		this.alignerName = alignerName;
		this.alignerOptions = alignerOptions;
		this.scannerName = scannerName;
		this.scannerOptions = scannerOptions;
		this.roiRestrictions = roiRestrictions;
	}

	public void setFrameworkInfo(final String patientId, final String patientName, final String patientName2,
			final String internalId, final String gender, final String alignmentId, final String project,
			final String projectName, final String projectType, final String phenotype) {
		this.patientId = patientId;
		this.patientName = patientName;
		this.patientName2 = patientName2;
		this.patientGender = gender;
		this.internalId = internalId;
		this.alignmentId = alignmentId;
		this.project = project;
		this.projectName = projectName;
		this.projectType = projectType;
		this.patientPhenotype = phenotype;
	}

	public void setSubmitterInfo(final String email, final String institue, final String name) {
		this.email = email;
		this.institue = institue;
		this.name = name;
	}

	/**
	 * A null argument is ignored, so viewerConfig keeps its previous value, initially the empty
	 * string.
	 */
	public void setConfigFile(final String file) {
		if (file != null) {
			this.viewerConfig = file;
		}
	}

	public void setReferenceSource(final String source) {
		this.fastaSource = source;
	}

	public void setSequenceSource(final String source, final String chromosome, final int offset) {
		this.sequenceSource = source;
		this.sequenceChromosome = chromosome;
		this.sequenceOffset = offset;
	}

	public void setVariantSource(final String source, final String chromosome, final String type) {
		this.variantSource = source;
		this.variantType = type;
		this.variantChromosome = chromosome;
	}

	/**
	 * The chromosome is stored twice: genesChromosome is the working copy that geneXML rewrites,
	 * genesChromosomeSource is the copy writeXML restores from.
	 */
	public void setGenesSource(final String type, final String chromosome, final String genome) {
		this.genesType = type;
		this.genesChromosome = chromosome;
		this.genesChromosomeSource = chromosome;
		this.genesGenome = genome;
	}

	/**
	 * Stores the caller's list objects rather than copies, so later changes to those lists appear
	 * in the next write.
	 */
	public void setAnnotations(final List<String> sources, final List<String> names, final String chromosomes) {
		this.annotationSources = sources;
		this.annotationNames = names;
		this.annotationChromosome = chromosomes;
	}

	public void setVariantInfo(final String source, final String chromosome) {
		this.variantInfoSource = source;
		this.variantInfoChromosome = chromosome;
	}

	public void setWiggle(final String type, final String chromosome, final ArrayList<String> sources) {
		this.wiggleType = type;
		this.wiggleSources = sources;
		this.wiggleChromosome = chromosome;

	}

	public void setDatatype(final SequencingType type) {
		this.dataType = type;
	}

	public void setCoverage(final String coverage) {
		this.coverage = coverage;
	}

	public void setUniqueness(final String uniqueness) {
		this.uniqueness = uniqueness;
	}

	public void setLocalVariants(final String file) {
		this.localVariants = file;
	}

	private Element createTextElement(final Document doc, final String name, final String content) {
		final Element element = doc.createElement(name);
		final Text text = doc.createTextNode(content);
		element.appendChild(text);

		return element;
	}

	private Element referenceXML(final Document doc) {
		String type = this.fastaType;
		if ((type == null) || type.isEmpty()) {
			if (this.fastaSource.endsWith(".fa.gz") || this.fastaSource.endsWith(".fasta.gz")
					|| this.fastaSource.endsWith(".fasta.zip") || this.fastaSource.endsWith(".fa.zip")) {
				type = "zipFasta";
			} else if (this.fastaSource.endsWith(".bfa") || this.fastaSource.endsWith("bfa.gz")
					|| this.fastaSource.endsWith(".bfa.zip")) {
				type = "binary";
			} else if (this.fastaSource.startsWith("http://")) {
				type = "httpFasta";
			} else {
				type = "localFasta";
			}
		}

		final Element ref = doc.createElement("reference");
		ref.setAttribute("type", type);
		ref.appendChild(createTextElement(doc, "source", this.fastaSource));
		// Runs before geneXML, so contig carries the raw value from setGenesSource, not the
		// derived or "chr"-prefixed name.
		ref.appendChild(createTextElement(doc, "contig", this.genesChromosome));
		ref.appendChild(createTextElement(doc, "gene", this.gene));

		return ref;
	}

	/**
	 * With chromosome -1 this returns whatever genesChromosome holds at call time, which differs
	 * before and after geneXML. Example: chromosome -1, contig "7", type UCSC gives "7" to
	 * sequence and variants but "chr7" to annotation, variant info, wiggles and meta.
	 */
	private String getChromosomeName() {
		if (this.chromosome == -1) {
			return this.genesChromosome;
		}
		return this.species.getChromosomeName(this.chromosome);
	}

	/**
	 * Without a source and type this returns a bare "sequence" element with no type or children
	 * instead of an X element.
	 */
	private Element sequenceXML(final Document doc) {
		if ((this.sequenceType == null) || this.sequenceType.isEmpty()) {
			if ((this.sequenceSource == null) || this.sequenceSource.isEmpty()) {
				return doc.createElement("sequence");
			}
			else if (this.sequenceSource.startsWith("http://")) {
				// The inferred type is stored in the field, so later writes reuse it even if
				// setSequenceSource supplies a different source.
				this.sequenceType = "httpBam";
			}
			else {
				this.sequenceType = "localBam";
			}
		}

		final Element seq = doc.createElement("sequence");
		seq.setAttribute("type", this.sequenceType);
		seq.appendChild(createTextElement(doc, "bamSource", this.sequenceSource));
		seq.appendChild(createTextElement(doc, "chromosome", getChromosomeName()));
		seq.appendChild(createTextElement(doc, "offset", "" + this.sequenceOffset));
		seq.appendChild(createTextElement(doc, "gene", this.gene));

		return seq;
	}

	/**
	 * A null source yields an X element; an empty-string source with no type still sets the type
	 * to varscan but also yields X, because the element is only filled for a non-empty source.
	 */
	private Element variantXML(final Document doc) {
		if ((this.variantType == null) || this.variantType.isEmpty()) {
			if (this.variantSource == null) {
				return doc.createElement("X");

			} else {

				this.variantType = "varscan";
			}
		}

		Element vars = doc.createElement("X");
		if ((this.variantSource != null) && !this.variantSource.isEmpty()) {
			vars = doc.createElement("variants");
			vars.setAttribute("type", this.variantType);
			vars.appendChild(createTextElement(doc, "source", this.variantSource));
			String temp = "";
			// An explicit variant chromosome wins; otherwise the shared chromosome name is used.
			if (this.variantChromosome != null) {
				temp = this.variantChromosome;
			} else {
				temp = getChromosomeName();
			}
			vars.appendChild(createTextElement(doc, "chromosome", temp));
		}

		return vars;
	}

	private Element metaXML(final Document doc) {
		final Element meta = doc.createElement("meta");
		meta.setAttribute("type", "config");
		// A null species throws NullPointerException here, which writeXML catches and logs, so the
		// file is left without content.
		meta.appendChild(createTextElement(doc, "species", "" + this.species.getId()));
		meta.appendChild(createTextElement(doc, "chromosome", getChromosomeName()));
		meta.appendChild(createTextElement(doc, "offset", "" + this.offset));
		final String versionName = this.species.getVersionName(this.genomVersion);
		meta.appendChild(createTextElement(doc, "version", versionName));
		meta.appendChild(createTextElement(doc, "gene", this.gene));
		meta.appendChild(createTextElement(doc, "transcript", this.transcript));
		meta.appendChild(createTextElement(doc, "patientId", this.patientId));
		meta.appendChild(createTextElement(doc, "patientName", this.patientName));
		meta.appendChild(createTextElement(doc, "phenotype", this.patientPhenotype));
		// The data type is written as its numeric id, DNA unless setDatatype changed it.
		meta.appendChild(createTextElement(doc, "datatype", "" + this.dataType.id));
		meta.appendChild(createTextElement(doc, "patientName2", this.patientName2));
		meta.appendChild(createTextElement(doc, "gender", this.patientGender));
		meta.appendChild(createTextElement(doc, "internalId", this.internalId));
		meta.appendChild(createTextElement(doc, "email", this.email));
		meta.appendChild(createTextElement(doc, "institute", this.institue));
		meta.appendChild(createTextElement(doc, "name", this.name));
		meta.appendChild(createTextElement(doc, "alignmentId", this.alignmentId));
		meta.appendChild(createTextElement(doc, "project", this.project));
		meta.appendChild(createTextElement(doc, "projectName", this.projectName));
		meta.appendChild(createTextElement(doc, "projectType", this.projectType));
		meta.appendChild(createTextElement(doc, "alignerName", this.alignerName));
		meta.appendChild(createTextElement(doc, "alignerOptions", this.alignerOptions));
		meta.appendChild(createTextElement(doc, "scannerName", this.scannerName));
		meta.appendChild(createTextElement(doc, "scannerOptions", this.scannerOptions));
		meta.appendChild(createTextElement(doc, "roiRestrictions", this.roiRestrictions));

		if (this.startPos >= 0) {
			meta.appendChild(createTextElement(doc, "startPos", "" + this.startPos));
		}

		return meta;
	}

	/**
	 * viewerConfig is written only when alignmentId is non-empty; with the default empty
	 * alignmentId the section is X and only an info message is logged.
	 */
	private Element configXML(final Document doc) {
		Element conf = doc.createElement("X");
		if ((this.alignmentId == null) || this.alignmentId.isEmpty()) {
			Utils.info("Alignment id was null");
		} else {
			conf = doc.createElement("viewerConfig");
			conf.setAttribute("type", "XML");
			conf.appendChild(createTextElement(doc, "source", this.viewerConfig));
		}
		return conf;
	}

	private Element geneXML(final Document doc) {
		Element gene = doc.createElement("X");

		if ((this.genesType == null) || this.genesType.isEmpty()) {
			return gene;
		}

		// This replaces genesChromosome with the derived name, which later getChromosomeName calls
		// in the same write then see. writeXML restores the value from setGenesSource on each write.
		this.genesChromosome = getChromosomeName();

		// The type comparisons are case-sensitive, so only "UCSC" gets the prefix and URL and only
		// "BioMart" gets the species id; any other type gets just the chromosome, with the
		// attribute lowercased.
		if (this.genesType.equals("UCSC")) {
			this.genesChromosome = "chr" + this.genesChromosome;
		}

		gene = doc.createElement("genes");
		gene.setAttribute("type", this.genesType.toLowerCase());
		gene.appendChild(createTextElement(doc, "chromosome", this.genesChromosome));
		if (this.genesType.equals("UCSC")) {
			String genome = "";
			// Any genome text containing "18", such as "hg18", selects hg18; everything else,
			// including a null-free "GRCh37", selects hg19, and a null genesGenome throws here.
			if (this.genesGenome.contains("18")) {
				genome = "hg18";
			} else {
				genome = "hg19";
			}
			gene.appendChild(createTextElement(doc, "source",
					"http://hgdownload.cse.ucsc.edu/goldenPath/" + genome + "/database/knownGene.txt.gz"));
		} else if (this.genesType.equals("BioMart")) {
			gene.appendChild(createTextElement(doc, "species", "" + this.species.getId()));
		}

		return gene;
	}

	/**
	 * All triples go flat into one element, so each source is followed by the shared chromosome
	 * and its name; two sources give six children.
	 */
	private Element annotationXML(final Document doc) {
		Element annotation = doc.createElement("X");
		if (this.annotationSources.size() > 0) {
			annotation = doc.createElement("annotation");
			annotation.setAttribute("type", "collection");
			for (int i = 0; i < this.annotationSources.size(); ++i) {
				annotation.appendChild(createTextElement(doc, "source", this.annotationSources.get(i)));
				annotation.appendChild(createTextElement(doc, "chromosome", getChromosomeName()));
				annotation.appendChild(createTextElement(doc, "name", this.annotationNames.get(i)));
			}
		}

		return annotation;
	}

	private Element variantInfoXML(final Document doc) {
		Element var = doc.createElement("X");
		if ((this.variantInfoSource != null) && !this.variantInfoSource.isEmpty()) {
			var = doc.createElement("variantinfo");
			// The source text itself becomes the type attribute; no source child is written.
			var.setAttribute("type", this.variantInfoSource);
			var.appendChild(createTextElement(doc, "chromosome", getChromosomeName()));
		}
		return var;
	}

	private Element wiggleXML(final Document doc) {
		Element wiggle = doc.createElement("X");
		if ((this.wiggleType != null) && !this.wiggleType.isEmpty()) {
			wiggle = doc.createElement("wiggles");
			wiggle.setAttribute("type", this.wiggleType);
			wiggle.appendChild(createTextElement(doc, "chromosome", getChromosomeName()));
			// One source child per entry, after a single chromosome child; an empty list leaves
			// only the chromosome.
			for (final String source : this.wiggleSources) {
				wiggle.appendChild(createTextElement(doc, "source", source));
			}
		}

		return wiggle;
	}

	/**
	 * This and the two builders after it share one pattern: a non-empty path becomes a "custom"
	 * typed element with one source child, else X.
	 */
	private Element coverageXML(final Document doc) {
		Element cov = doc.createElement("X");
		if ((this.coverage != null) && !this.coverage.isEmpty()) {
			cov = doc.createElement("coverage");
			cov.setAttribute("type", "custom");
			cov.appendChild(createTextElement(doc, "source", this.coverage));
		}
		return cov;
	}

	private Element uniquenessXML(final Document doc) {
		Element unq = doc.createElement("X");
		if ((this.uniqueness != null) && !this.uniqueness.isEmpty()) {
			unq = doc.createElement("unique");
			unq.setAttribute("type", "custom");
			unq.appendChild(createTextElement(doc, "source", this.uniqueness));
		}
		return unq;
	}

	private Element localVariantsXML(final Document doc) {
		Element vars = doc.createElement("X");
		if ((this.localVariants != null) && !this.localVariants.isEmpty()) {
			vars = doc.createElement("localVars");
			vars.setAttribute("type", "custom");
			vars.appendChild(createTextElement(doc, "source", this.localVariants));
		}
		return vars;
	}

	/**
	 * Errors of any kind, including a missing species or an unwritable path, are caught and
	 * logged, so callers get no signal that the file was not written.
	 */
	public void writeXML(File config)  {

		try {

			// Creates the file and any setup FileTools needs before the content is written; an
			// existing file is overwritten below.
			if (!config.exists()) {
				config = FileTools.createFile(config.getAbsolutePath());
			}

			final DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			final DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			final Document doc = docBuilder.newDocument();

			final Element root = doc.createElement("config");
			doc.appendChild(root);

			this.genesChromosome = this.genesChromosomeSource;
			// The builders run in this order so reference sees the restored contig and the
			// sections after geneXML see its derived name.
			root.appendChild(referenceXML(doc));
			root.appendChild(sequenceXML(doc));
			root.appendChild(variantXML(doc));
			root.appendChild(geneXML(doc));
			root.appendChild(annotationXML(doc));
			root.appendChild(variantInfoXML(doc));
			root.appendChild(wiggleXML(doc));
			root.appendChild(metaXML(doc));
			root.appendChild(coverageXML(doc));
			root.appendChild(uniquenessXML(doc));
			root.appendChild(localVariantsXML(doc));
			root.appendChild(configXML(doc));

			final TransformerFactory transfac = TransformerFactory.newInstance();
			final Transformer trans = transfac.newTransformer();
			// The output has no XML declaration and is indented.
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			// Serializing to a string first means the file is opened only after the transform
			// succeeded.
			final StringWriter sw = new StringWriter();
			final StreamResult result = new StreamResult(sw);
			final DOMSource source = new DOMSource(doc);
			trans.transform(source, result);

			// Written through an explicit UTF-8 writer so the encoding does not depend on the
			// platform default.
			final OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(config), "UTF-8");
			out.write(sw.toString());
			out.close();
		} catch(Exception e) {
			Utils.logException(e);
		}

	}

	/**
	 * Returns the temp file path even when the inner write failed and logged an error; the empty
	 * string is returned only when the temp file cannot be created.
	 */
	public String writeXML() {
		try {
			final File config = File.createTempFile("launcherConfig", "xml");
			writeXML(config);
			return config.getAbsolutePath();
		} catch (final IOException e) {
			Utils.logException(e);
			return "";
		}

	}
}
