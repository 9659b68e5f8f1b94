#!/usr/bin/env python3
# Stand-in for the web services the project reaches; it is NOT those services. An HTTP proxy on
# 127.0.0.1 that never connects anywhere: it answers every request itself from the small made-up
# genome in data/ (see make_data.py) and gives 404 for anything else. Point the code at it as its
# HTTP proxy (framework Internet config useProxy/proxyHost/proxyPort, or the JVM's
# http.proxyHost/http.proxyPort and ftp.proxyHost/ftp.proxyPort: Java sends ftp:// URLs to an HTTP
# proxy as absolute-URI GETs, which are answered the same way).
#   python3 stubs/webservices/server.py --port 8089
# Hosts and requests answered (human only; assembly NCBI36/GRCh37/GRCh38 by host or path):
#   {www,useast,uswest,grch37}.ensembl.org, {may2009,feb2012,may2012,feb2014,sep2015}.archive.ensembl.org
#       /biomart/martservice?query=XML   datasets hsapiens_gene_ensembl, hsapiens_snp, hsapiens_snp_som:
#       filters, attributes (in the order asked), TSV/CSV/FASTA, header, uniqueRows, count;
#       (no query: the mart registry)
#   rest.ensembl.org (GRCh38), grch37.rest.ensembl.org: the index page,
#       sequence/region/:species/:region (FASTA), map/:species/:asm/:region/:asm, overlap/region/:species/:region
#       ?feature=variation|somatic_variation, variation/:species/:id,
#       vep/:species/region/:region/:allele
#   hgdownload.{soe,cse}.ucsc.edu /goldenPath/{hg18,hg19,hg38}/chromosomes/chrN.fa.gz,
#       /goldenPath/<db>/database/{knownGene,snpNNN}.txt.gz, directory pages
#   www.ncbi.nlm.nih.gov /sviewer/viewer.{cgi,fcgi}?val|id=ACCESSION[&from=&to=] (FASTA)
#   ftp.ncbi.nlm.nih.gov /genbank/genomes/Eukaryotes/vertebrates_mammals/Homo_sapiens/<ASM>/.../chrN.fa.gz,
#       /snp/organisms/human_9606[_bNNN_<ASM>]/VCF/[clinical_vcf_set/]clinvar[-latest].vcf.gz,
#       /pub/clinvar/gene_condition_source_id
#   compbio.charite.de .../job/hpo/lastStableBuild/artifact/hp/hp.obo,
#       .../job/hpo.annotations.monthly/lastStableBuild/artifact/annotation/<annotation file>
#   geneontology.org /ontology/{go-basic,go}.obo, /gene-associations/gene_association.goa_ref_human.gz
#   rest.kegg.jp list/pathway[/hsa], get/<pathway>, link/<db>/<db or entry>
#   www.querycache.example /viewer/cache/cache.php?url=BASE64[&encoding=gz] | ?delete=BASE64 (BioMart query cache)
#   www.vendor.example /www/ (a plain page, data/vendor_page.html)
import argparse, base64, copy, gzip, json, os, re, sys, traceback, urllib.parse
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


class NotFound(Exception):
	pass


def table(name):
	with open(os.path.join(DATA, name)) as f:
		return [l.rstrip("\n").split("\t") for l in f if l.strip() and not l.startswith("#")]


def fasta(name):
	seqs, cur = {}, None
	with open(os.path.join(DATA, name)) as f:
		for line in f:
			line = line.strip()
			if line.startswith(">"):
				cur = line[1:]
				seqs[cur] = []
			elif line and not line.startswith("#"):
				seqs[cur].append(line)
	return {k: "".join(v) for k, v in seqs.items()}


def revcomp(s):
	return s[::-1].translate(str.maketrans("ACGTNacgtn", "TGCANtgcan"))


CODE = {}
for _i, _aa in enumerate("FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG"):
	CODE["TCAG"[_i // 16] + "TCAG"[_i // 4 % 4] + "TCAG"[_i % 4]] = _aa


def translate(s):
	return "".join(CODE.get(s[i:i + 3], "X") for i in range(0, len(s) - 2, 3))


def wrap(s, n):
	return "".join(s[i:i + n] + "\n" for i in range(0, len(s), n))


def gz(text):
	return gzip.compress(text.encode() if isinstance(text, str) else text, mtime=0)


# ---------------------------------------------------------------- the genome and its features

class Gene:
	def __init__(self, r):
		self.id, self.name, self.contig = r[0], r[1], r[2]
		self.strand, self.entrez, self.mim, self.cancer, self.description = int(r[3]), r[4], r[5], r[6] == "1", r[7]
		self.source = "ensembl"
		self.transcripts = []

	@property
	def biotype(self):
		types = [t.biotype for t in self.transcripts]
		return "protein_coding" if "protein_coding" in types else types[0]


class Transcript:
	def __init__(self, gene, r, exons):
		self.gene, self.id, self.name, self.biotype, self.status, self.refseq, self.uniprot = gene, r[0], r[2], r[3], r[4], r[5], r[6]
		self.strand = gene.strand
		self.exons = exons  # (start, end, id) ascending
		self.cds = (int(r[7]), int(r[8])) if r[7] else None
		self.start, self.end = exons[0][0], exons[-1][1]

	def ordered(self):
		return self.exons if self.strand > 0 else self.exons[::-1]

	def exon_rows(self):
		"""Per exon in rank order: exon, rank, 5' and 3' UTR part, coding part and its CDS coordinates."""
		cum = 0
		for rank, (s, e, eid) in enumerate(self.ordered(), 1):
			r = {"exon": (s, e, eid), "rank": rank, "utr5": None, "utr3": None, "coding": None, "cds": None}
			if self.cds:
				cs, ce = self.cds
				a, b = max(s, cs), min(e, ce)
				if a <= b:
					r["coding"], r["cds"] = (a, b), (cum + 1, cum + b - a + 1)
					cum += b - a + 1
				low = (s, min(e, cs - 1)) if s < cs else None
				high = (max(s, ce + 1), e) if e > ce else None
				r["utr5"], r["utr3"] = (low, high) if self.strand > 0 else (high, low)
			yield r

	def coding_positions(self):
		positions = []
		if self.cds:
			for s, e, _ in self.ordered():
				rng = range(s, e + 1) if self.strand > 0 else range(e, s - 1, -1)
				positions.extend(p for p in rng if self.cds[0] <= p <= self.cds[1])
		return positions


class Variant:
	def __init__(self, r):
		self.id, self.contig, self.start, self.end = r[0], r[1], int(r[2]), int(r[3])
		self.alleles = r[4].split("/")
		self.maf = float(r[5]) if r[5] else None
		self.minor = r[6]
		self.clinical = [c for c in r[7].split(",") if c]
		self.sift = r[8].split(":") if r[8] else None
		self.polyphen = r[9].split(":") if r[9] else None
		self.somatic = r[10] == "1"
		self.source = "COSMIC" if self.somatic else "dbSNP"


class Assembly:
	"""One assembly: its sequences and the genes and variants placed on it."""

	def __init__(self, genome, name, ucsc, releases):
		self.genome, self.name, self.ucsc = genome, name, ucsc
		lo, hi = releases.split("-")
		self.releases = (int(lo) if lo else 0, int(hi) if hi else 10 ** 6)
		self.contigs = {}  # contig -> (trim, prefix, refseq)
		self.seqs = {}

	def add(self, contig, trim, prefix, refseq):
		self.contigs[contig] = (int(trim), self.genome.records[prefix] if prefix != "-" else "", refseq)
		self.seqs[contig] = self.contigs[contig][1] + self.genome.records[contig][int(trim):]

	def shift(self, contig, p):
		trim, prefix, _ = self.contigs[contig]
		return p - trim + len(prefix) if p - trim >= 1 else None

	def place(self):
		"""Copies of the genes, transcripts and variants in this assembly's coordinates; those starting in a
		trimmed part are left out."""
		self.genes, self.variants = [], []
		for g0 in self.genome.genes:
			if g0.contig not in self.contigs:
				continue
			g = copy.copy(g0)
			g.transcripts = []
			for t0 in g0.transcripts:
				exons = [(self.shift(g.contig, s), self.shift(g.contig, e), i) for s, e, i in t0.exons]
				if all(s is not None for s, _, _ in exons):
					t = copy.copy(t0)
					t.gene, t.exons, t.start, t.end = g, exons, exons[0][0], exons[-1][1]
					t.cds = tuple(self.shift(g.contig, p) for p in t0.cds) if t0.cds else None
					g.transcripts.append(t)
			if g.transcripts:
				g.start, g.end = min(t.start for t in g.transcripts), max(t.end for t in g.transcripts)
				self.genes.append(g)
		for v0 in self.genome.variants:
			if v0.contig in self.contigs and self.shift(v0.contig, min(v0.start, v0.end)) is not None:
				v = copy.copy(v0)
				v.start, v.end = self.shift(v.contig, v0.start), self.shift(v.contig, v0.end)
				self.variants.append(v)

	def sub(self, contig, s, e):
		return self.seqs[contig][s - 1:e]

	def transcripts(self):
		return [t for g in self.genes for t in g.transcripts]


class Genome:
	def __init__(self):
		self.records = fasta("genome.fa")
		self.genes = [Gene(r) for r in table("genes.txt")]
		genes = {g.id: g for g in self.genes}
		exons = {}
		for eid, gid, s, e in table("exons.txt"):
			exons[(gid, int(s), int(e))] = eid
		for r in table("transcripts.txt"):
			g = genes[r[1]]
			ex = []
			for part in r[9].split(","):
				s, e = (int(x) for x in part.split("-"))
				ex.append((s, e, exons[(g.id, s, e)]))
			g.transcripts.append(Transcript(g, r, ex))
		self.variants = [Variant(r) for r in table("variants.txt")]
		self.order = [c for c in self.records if "@" not in c and c in {r[3] for r in table("assemblies.txt")}]
		self.assemblies = {}
		for name, ucsc, releases, contig, trim, prefix, refseq in table("assemblies.txt"):
			if name not in self.assemblies:
				self.assemblies[name] = Assembly(self, name, ucsc, releases)
			self.assemblies[name].add(contig, trim, prefix, refseq)
		for a in self.assemblies.values():
			a.place()
		self.bacteria = {r[0]: r[1] for r in table("bacteria.txt")}
		self.hpo = [(r[0], r[1], [p for p in r[2].split(",") if p] if len(r) > 2 else []) for r in table("hpo_terms.txt")]
		self.diseases = [(r[0], r[1], r[2], r[3].split(","), r[4].split(","), r[5]) for r in table("diseases.txt")]
		self.go = [(r[0], r[1], r[2], [p for p in r[3].split(",") if p] if len(r) > 3 else []) for r in table("go_terms.txt")]
		self.go_annotations = table("go_annotations.txt")
		self.kegg = [(r[0], r[1], r[2], [g.split(":") for g in r[3].split(",")]) for r in table("kegg.txt")]

	def by_release(self, release):
		for a in self.assemblies.values():
			if a.releases[0] <= release <= a.releases[1]:
				return a
		raise NotFound()

	def by_ucsc(self, db):
		for a in self.assemblies.values():
			if a.ucsc == db:
				return a
		raise NotFound()

	def gene_by_name(self, name):
		return next((g for g in self.genes if g.name == name), None)

	def gene_by_uniprot(self, acc):
		return next((t.gene for g in self.genes for t in g.transcripts if t.uniprot == acc), None)


GENOME = None

# ---------------------------------------------------------------- variant consequences

SEVERITY = ["splice_acceptor_variant", "splice_donor_variant", "stop_gained", "frameshift_variant", "stop_lost",
		"start_lost", "inframe_insertion", "inframe_deletion", "missense_variant", "splice_region_variant",
		"synonymous_variant", "stop_retained_variant", "coding_sequence_variant", "5_prime_UTR_variant", "3_prime_UTR_variant",
		"non_coding_transcript_exon_variant", "intron_variant", "upstream_gene_variant", "downstream_gene_variant",
		"intergenic_variant"]
IMPACT = {"splice_acceptor_variant": "HIGH", "splice_donor_variant": "HIGH", "stop_gained": "HIGH", "frameshift_variant": "HIGH",
		"stop_lost": "HIGH", "start_lost": "HIGH", "inframe_insertion": "MODERATE", "inframe_deletion": "MODERATE",
		"missense_variant": "MODERATE", "splice_region_variant": "LOW", "synonymous_variant": "LOW", "stop_retained_variant": "LOW"}


def consequence(asm, t, start, end, alt):
	"""SO terms (most severe first) and coding details of alt (forward strand, "" for a deletion) replacing
	start..end (1-based; end = start - 1 for an insertion) in transcript t, or None when it is more than 5 kb away."""
	lo, hi = min(start, end), max(start, end)
	ref = asm.sub(t.gene.contig, start, end) if end >= start else ""
	info = {}
	if hi < t.start or lo > t.end:
		distance = t.start - hi if hi < t.start else lo - t.end
		if distance > 5000:
			return None
		return ["upstream_gene_variant" if (hi < t.start) == (t.strand > 0) else "downstream_gene_variant"], info
	if not any(s <= hi and e >= lo for s, e, _ in t.exons):
		terms = ["intron_variant"]
		for (s1, e1, _), (s2, e2, _) in zip(t.exons, t.exons[1:]):
			if e1 < lo and hi < s2:
				# bases 1-2 of an intron are the splice donor on the plus strand, the acceptor on the minus strand
				lower = lo - e1 <= s2 - hi
				d = min(lo - e1, s2 - hi)
				if d <= 2:
					terms.insert(0, "splice_donor_variant" if lower == (t.strand > 0) else "splice_acceptor_variant")
				elif d <= 8:
					terms.insert(0, "splice_region_variant")
		return terms, info
	if not t.cds:
		return ["non_coding_transcript_exon_variant"], info
	cs, ce = t.cds
	if hi < cs or lo > ce:
		return ["5_prime_UTR_variant" if (hi < cs) == (t.strand > 0) else "3_prime_UTR_variant"], info
	positions = t.coding_positions()
	coding = [p for p in range(lo, hi + 1) if p in positions]
	if not coding:
		return ["coding_sequence_variant"], info
	index = sorted(positions.index(p) for p in coding)
	info["cds_start"], info["cds_end"] = index[0] + 1, index[-1] + 1
	info["protein_start"], info["protein_end"] = index[0] // 3 + 1, index[-1] // 3 + 1
	if len(ref) != len(alt):
		diff = len(alt) - len(ref)
		return ["frameshift_variant" if diff % 3 else "inframe_insertion" if diff > 0 else "inframe_deletion"], info
	base = {p: asm.sub(t.gene.contig, p, p) for p in positions}
	new = dict(base)
	for i, p in enumerate(range(start, end + 1)):
		new[p] = alt[i]
	seq_ref = "".join(base[p] for p in positions)
	seq_alt = "".join(new[p] for p in positions)
	if t.strand < 0:
		tr = str.maketrans("ACGT", "TGCA")
		seq_ref, seq_alt = seq_ref.translate(tr), seq_alt.translate(tr)
	codons = range(index[0] // 3, index[-1] // 3 + 1)
	aa_ref = "".join(CODE[seq_ref[3 * c:3 * c + 3]] for c in codons)
	aa_alt = "".join(CODE[seq_alt[3 * c:3 * c + 3]] for c in codons)
	info["amino_acids"] = aa_ref if aa_ref == aa_alt else aa_ref + "/" + aa_alt
	info["codons"] = "/".join("".join(s[i].upper() if i in index else s[i].lower()
			for c in codons for i in range(3 * c, 3 * c + 3)) for s in (seq_ref, seq_alt))
	if "*" in aa_alt and "*" not in aa_ref:
		term = "stop_gained"
	elif "*" in aa_ref and "*" not in aa_alt:
		term = "stop_lost"
	elif codons[0] == 0 and aa_ref[0] == "M" and aa_alt[0] != "M":
		term = "start_lost"
	elif aa_ref != aa_alt:
		term = "missense_variant"
	else:
		term = "stop_retained_variant" if "*" in aa_ref else "synonymous_variant"
	return [term], info


def known_at(asm, contig, start, end, alt=None):
	return [v for v in asm.variants if v.contig == contig and min(v.start, v.end) <= max(start, end)
			and max(v.start, v.end) >= min(start, end) and (alt is None or (v.start, v.end) == (start, end) and alt in v.alleles[1:])]


def most_severe(asm, v):
	terms = []
	for t in asm.transcripts():
		if t.gene.contig == v.contig:
			c = consequence(asm, t, v.start, v.end, v.alleles[1].replace("-", ""))
			if c:
				terms.extend(c[0])
	return min(terms, key=SEVERITY.index) if terms else "intergenic_variant"


BIOMART_CLINICAL = {"likely pathogenic": "probable-pathogenic", "likely benign": "probable-non-pathogenic",
		"uncertain significance": "unknown", "drug response": "drug-response", "not provided": "untested", "risk factor": "risk_factor"}
CLNSIG = {"uncertain significance": 0, "not provided": 1, "benign": 2, "likely benign": 3, "likely pathogenic": 4,
		"pathogenic": 5, "drug response": 6, "histocompatibility": 7, "other": 255}


# ---------------------------------------------------------------- BioMart

ARCHIVES = {"may2009": 54, "feb2012": 66, "may2012": 67, "feb2014": 75, "sep2015": 80}
MART_HOSTS = {"www": 84, "useast": 84, "uswest": 84, "grch37": 79}


class MartError(Exception):
	pass


def gene_attributes():
	"""name -> (level, value of a row context, display name)"""
	def opt(x):
		return "" if x is None else x
	a = {}
	for name, level, f, display in [
			("ensembl_gene_id", "gene", lambda c: c["g"].id, "Ensembl Gene ID"),
			("chromosome_name", "gene", lambda c: c["g"].contig, "Chromosome Name"),
			("start_position", "gene", lambda c: c["g"].start, "Gene Start (bp)"),
			("end_position", "gene", lambda c: c["g"].end, "Gene End (bp)"),
			("strand", "gene", lambda c: c["g"].strand, "Strand"),
			("entrezgene", "gene", lambda c: c["g"].entrez, "EntrezGene ID"),
			("external_gene_id", "gene", lambda c: c["g"].name, "Associated Gene Name"),
			("external_gene_name", "gene", lambda c: c["g"].name, "Associated Gene Name"),
			("mim_gene_accession", "gene", lambda c: c["g"].mim, "MIM Gene Accession"),
			("description", "gene", lambda c: c["g"].description, "Description"),
			("gene_biotype", "gene", lambda c: c["g"].biotype, "Gene Biotype"),
			("source", "gene", lambda c: c["g"].source, "Source (gene)"),
			("ensembl_transcript_id", "transcript", lambda c: c["t"].id, "Ensembl Transcript ID"),
			("transcript_start", "transcript", lambda c: c["t"].start, "Transcript Start (bp)"),
			("transcript_end", "transcript", lambda c: c["t"].end, "Transcript End (bp)"),
			("transcript_biotype", "transcript", lambda c: c["t"].biotype, "Transcript Biotype"),
			("transcript_status", "transcript", lambda c: c["t"].status, "Status (transcript)"),
			("external_transcript_id", "transcript", lambda c: c["t"].name, "Associated Transcript Name"),
			("external_transcript_name", "transcript", lambda c: c["t"].name, "Associated Transcript Name"),
			("refseq_mrna", "transcript", lambda c: c["t"].refseq, "RefSeq mRNA [e.g. NM_001195597]"),
			("uniprot_swissprot_accession", "transcript", lambda c: c["t"].uniprot, "UniProt/SwissProt Accession"),
			("uniprot_swissprot", "transcript", lambda c: c["t"].uniprot, "UniProt/SwissProt Accession"),
			("ensembl_exon_id", "exon", lambda c: c["e"]["exon"][2], "Ensembl Exon ID"),
			("exon_chrom_start", "exon", lambda c: c["e"]["exon"][0], "Exon Chr Start (bp)"),
			("exon_chrom_end", "exon", lambda c: c["e"]["exon"][1], "Exon Chr End (bp)"),
			("rank", "exon", lambda c: c["e"]["rank"], "Exon Rank in Transcript"),
			("5_utr_start", "exon", lambda c: opt(c["e"]["utr5"] and c["e"]["utr5"][0]), "5' UTR Start"),
			("5_utr_end", "exon", lambda c: opt(c["e"]["utr5"] and c["e"]["utr5"][1]), "5' UTR End"),
			("3_utr_start", "exon", lambda c: opt(c["e"]["utr3"] and c["e"]["utr3"][0]), "3' UTR Start"),
			("3_utr_end", "exon", lambda c: opt(c["e"]["utr3"] and c["e"]["utr3"][1]), "3' UTR End"),
			("genomic_coding_start", "exon", lambda c: opt(c["e"]["coding"] and c["e"]["coding"][0]), "Genomic coding start"),
			("genomic_coding_end", "exon", lambda c: opt(c["e"]["coding"] and c["e"]["coding"][1]), "Genomic coding end"),
			("cds_start", "exon", lambda c: opt(c["e"]["cds"] and c["e"]["cds"][0]), "CDS Start"),
			("cds_end", "exon", lambda c: opt(c["e"]["cds"] and c["e"]["cds"][1]), "CDS End")]:
		a[name] = (level, f, display)
	return a


GENE_ATTRIBUTES = gene_attributes()
SEQUENCE_ATTRIBUTES = ["gene_exon_intron", "transcript_exon_intron", "cdna", "coding", "peptide"]
# attribute and filter names that exist only in some releases: name -> (first, last)
RENAMED = {"external_gene_id": (0, 76), "external_gene_name": (77, 10 ** 6), "external_transcript_id": (0, 76),
		"external_transcript_name": (77, 10 ** 6), "uniprot_swissprot_accession": (0, 79), "uniprot_swissprot": (80, 10 ** 6)}
# (for the variation dataset only its filters were renamed)
SNP_RENAMED = {"chrom_start": (0, 77), "chrom_end": (0, 77), "start": (78, 10 ** 6), "end": (78, 10 ** 6)}


def check_release(name, kind, release, renamed):
	lo, hi = renamed.get(name, (0, 10 ** 6))
	if not lo <= release <= hi:
		raise MartError("caught BioMart::Exception::Usage: %s %s NOT FOUND" % (kind, name))


def gene_filter(name, values, excluded, release):
	"""(level, test) of a filter of the gene dataset; transcript filters test a transcript, the others a gene."""
	check_release(name, "Filter", release, RENAMED)
	number = lambda: int(values[0])
	tests = {
		"chromosome_name": lambda g: g.contig in values,
		"ensembl_gene_id": lambda g: g.id in values,
		"external_gene_id": lambda g: g.name in values,
		"external_gene_name": lambda g: g.name in values,
		"entrezgene": lambda g: g.entrez in values,
		"start": lambda g: g.end >= number(),
		"end": lambda g: g.start <= number(),
		"strand": lambda g: str(g.strand) in values,
		"source": lambda g: g.source in values,
		"biotype": lambda g: g.biotype in values,
		"with_entrezgene": lambda g: bool(g.entrez) == (excluded != "1"),
		"ensembl_transcript_id": lambda t: t.id in values,
		"transcript_biotype": lambda t: t.biotype in values}
	if name not in tests:
		raise MartError("caught BioMart::Exception::Usage: Filter %s NOT FOUND" % name)
	return ("transcript" if name in ("ensembl_transcript_id", "transcript_biotype") else "gene"), tests[name]


def gene_mart(asm, release, filters, attributes, formatter):
	tests = [gene_filter(n, v, x, release) for n, v, x in filters]
	gene_tests = [f for level, f in tests if level == "gene"]
	transcript_tests = [f for level, f in tests if level == "transcript"]
	for n in attributes:
		check_release(n, "Attribute", release, RENAMED)
		if n not in GENE_ATTRIBUTES and n not in SEQUENCE_ATTRIBUTES:
			raise MartError("caught BioMart::Exception::Usage: Attribute %s NOT FOUND" % n)
	levels = {GENE_ATTRIBUTES[n][0] for n in attributes if n in GENE_ATTRIBUTES}
	sequences = [n for n in attributes if n in SEQUENCE_ATTRIBUTES]
	if sequences and formatter != "FASTA" or formatter == "FASTA" and len(sequences) != 1:
		raise MartError("caught BioMart::Exception::Usage: FASTA needs exactly one sequence attribute")
	if sequences and sequences[0] != "gene_exon_intron":
		levels.add("transcript")
	rows, count = [], 0
	for g in sorted(asm.genes, key=lambda g: g.id):
		transcripts = [t for t in g.transcripts if all(f(t) for f in transcript_tests)]
		if not all(f(g) for f in gene_tests) or not transcripts:
			continue
		count += 1
		if "exon" in levels:
			contexts = [{"g": g, "t": t, "e": e} for t in transcripts for e in t.exon_rows()]
		elif "transcript" in levels:
			contexts = [{"g": g, "t": t} for t in transcripts]
		else:
			contexts = [{"g": g}]
		for c in contexts:
			values = [GENE_ATTRIBUTES[n][1](c) for n in attributes if n in GENE_ATTRIBUTES]
			if sequences:
				values.append(sequence_of(asm, sequences[0], c))
			rows.append(["" if v is None else str(v) for v in values])
	return rows, count, [GENE_ATTRIBUTES[n][2] for n in attributes if n in GENE_ATTRIBUTES]


def sequence_of(asm, kind, c):
	g, t = c["g"], c.get("t")
	if kind == "gene_exon_intron":
		s = asm.sub(g.contig, g.start, g.end)
		return s if g.strand > 0 else revcomp(s)
	if kind == "transcript_exon_intron":
		s = asm.sub(g.contig, t.start, t.end)
		return s if t.strand > 0 else revcomp(s)
	if kind == "cdna":
		parts = [asm.sub(g.contig, s, e) for s, e, _ in t.exons]
		return "".join(parts) if t.strand > 0 else revcomp("".join(parts))
	coding = "".join(asm.sub(g.contig, p, p) for p in t.coding_positions())
	if t.strand < 0:
		coding = coding.translate(str.maketrans("ACGT", "TGCA"))
	if not coding:
		return "Sequence unavailable"
	return coding if kind == "coding" else translate(coding).rstrip("*")


SNP_ATTRIBUTES = {
	"refsnp_id": (lambda asm, v: v.id, "Variation Name"),
	"refsnp_source": (lambda asm, v: v.source, "Variation source"),
	"chr_name": (lambda asm, v: v.contig, "Chromosome name"),
	"chrom_start": (lambda asm, v: v.start, "Position on Chromosome (bp)"),
	"chrom_end": (lambda asm, v: v.end, "End position on Chromosome (bp)"),
	"chrom_strand": (lambda asm, v: 1, "Strand"),
	"allele": (lambda asm, v: "/".join(v.alleles), "Variant Alleles"),
	"minor_allele": (lambda asm, v: v.minor, "Minor allele"),
	"minor_allele_freq": (lambda asm, v: v.maf, "Minor allele frequency"),
	"clinical_significance": (lambda asm, v: ",".join(BIOMART_CLINICAL.get(c, c) for c in v.clinical), "Clinical significance"),
	"sift_score": (lambda asm, v: v.sift and v.sift[1], "SIFT score"),
	"sift_prediction": (lambda asm, v: v.sift and v.sift[0], "SIFT prediction"),
	"polyphen_score": (lambda asm, v: v.polyphen and v.polyphen[1], "PolyPhen score"),
	"polyphen_prediction": (lambda asm, v: v.polyphen and v.polyphen[0], "PolyPhen prediction"),
	"consequence_type_tv": (most_severe, "Consequence to transcript")}


def snp_mart(asm, release, filters, attributes, somatic):
	tests = []
	for n, values, excluded in filters:
		check_release(n, "Filter", release, SNP_RENAMED)
		if n == "chr_name":
			tests.append(lambda v, values=values: v.contig in values)
		elif n in ("chrom_start", "start"):
			tests.append(lambda v, x=int(values[0]): max(v.start, v.end) >= x)
		elif n in ("chrom_end", "end"):
			tests.append(lambda v, x=int(values[0]): min(v.start, v.end) <= x)
		elif n == "snp_filter":
			tests.append(lambda v, values=values: v.id in values)
		else:
			raise MartError("caught BioMart::Exception::Usage: Filter %s NOT FOUND" % n)
	for n in attributes:
		if n not in SNP_ATTRIBUTES:
			raise MartError("caught BioMart::Exception::Usage: Attribute %s NOT FOUND" % n)
	rows = [[str(x) if x is not None else "" for x in (SNP_ATTRIBUTES[n][0](asm, v) for n in attributes)]
			for v in asm.variants if v.somatic == somatic and all(test(v) for test in tests)]
	return rows, len(rows), [SNP_ATTRIBUTES[n][1] for n in attributes]


def biomart(release, asm, params):
	query = params.get("query", [""])[0]
	if not query:
		kind = params.get("type", ["registry"])[0]
		if kind == "registry":
			return "text/xml", ('<?xml version="1.0" encoding="UTF-8"?>\n<MartRegistry>\n'
					'  <MartURLLocation database="ensembl_mart_%d" default="1" displayName="Ensembl Genes %d" host="stand-in" '
					'name="ENSEMBL_MART_ENSEMBL" path="/biomart/martservice" port="80" serverVirtualSchema="default" visible="1" />\n'
					'  <MartURLLocation database="ensembl_mart_snp_%d" default="0" displayName="Ensembl Variation %d" host="stand-in" '
					'name="ENSEMBL_MART_SNP" path="/biomart/martservice" port="80" serverVirtualSchema="default" visible="1" />\n'
					'</MartRegistry>\n') % (release, release, release, release)
		raise NotFound()
	try:
		try:
			root = ET.fromstring(query)
		except ET.ParseError as e:
			raise MartError("caught BioMart::Exception::Query: could not parse the query XML: %s" % e)
		formatter = (root.get("formatter") or "TSV").upper()
		dataset = root.find("Dataset")
		if dataset is None:
			raise MartError("caught BioMart::Exception::Query: no Dataset in the query")
		filters = [(f.get("name"), [x.strip() for x in (f.get("value") or "").split(",")], f.get("excluded")) for f in dataset.findall("Filter")]
		attributes = [a.get("name") for a in dataset.findall("Attribute")]
		name = dataset.get("name")
		if name == "hsapiens_gene_ensembl":
			rows, count, header = gene_mart(asm, release, filters, attributes, formatter)
		elif name in ("hsapiens_snp", "hsapiens_snp_som"):
			if formatter == "FASTA":
				raise MartError("caught BioMart::Exception::Usage: FASTA needs a sequence attribute")
			rows, count, header = snp_mart(asm, release, filters, attributes, name.endswith("_som"))
		else:
			raise MartError("caught BioMart::Exception::Configuration: Dataset %s NOT FOUND" % name)
	except MartError as e:
		return "text/plain", "Query ERROR: %s\n" % e
	if root.get("count") == "1":
		return "text/plain", "%d\n" % count
	if root.get("uniqueRows") == "1":
		seen = set()
		rows = [r for r in rows if not (tuple(r) in seen or seen.add(tuple(r)))]
	if formatter == "FASTA":
		return "text/plain", "".join(">" + "|".join(r[:-1]) + "\n" + wrap(r[-1], 60) for r in rows)
	sep = {"TSV": "\t", "CSV": ","}.get(formatter)
	if sep is None:
		return "text/plain", "Query ERROR: caught BioMart::Exception::Usage: formatter %s is not supported here\n" % formatter
	lines = ([header] if root.get("header") == "1" else []) + rows
	return "text/plain", "".join(sep.join(r) + "\n" for r in lines)


# ---------------------------------------------------------------- Ensembl REST

class RestError(Exception):
	pass


def rest_region(asm, text):
	m = re.match(r"^([^:]+):(-?\d+)(?:\.\.|-)(-?\d+)(?::(-?1))?$", text)
	if not m:
		raise RestError("Cannot parse region %s" % text)
	contig, s, e, strand = m.group(1), int(m.group(2)), int(m.group(3)), int(m.group(4) or 1)
	if contig not in asm.seqs:
		raise RestError("No slice found for location %s" % text)
	return contig, s, e, strand


def species_ok(name):
	if name.lower() not in ("human", "homo_sapiens", "hsapiens", "homo sapiens"):
		raise RestError("Can not find internal name for species '%s'" % name)


def variant_json(asm, v):
	return {"id": v.id, "feature_type": "somatic_variation" if v.somatic else "variation", "seq_region_name": v.contig,
			"start": v.start, "end": v.end, "strand": 1, "alleles": v.alleles, "consequence_type": most_severe(asm, v),
			"clinical_significance": v.clinical, "source": v.source, "assembly_name": asm.name}


def rest(asm, path, params):
	parts = [urllib.parse.unquote(p) for p in path.split("/") if p]
	if not parts:
		return "text/html", "<html><body><h1>Ensembl REST stand-in (%s)</h1><ul>%s</ul></body></html>\n" % (asm.name,
				"".join("<li>%s</li>" % e for e in ("sequence/region/:species/:region",
				"map/:species/:asm_one/:region/:asm_two", "overlap/region/:species/:region", "variation/:species/:id",
				"vep/:species/region/:region/:allele")))
	ep = parts[0]
	if ep == "sequence" and len(parts) == 4 and parts[1] == "region":
		species_ok(parts[2])
		contig, s, e, strand = rest_region(asm, parts[3])
		s, e = max(1, s), min(len(asm.seqs[contig]), e)
		if e < s:
			raise RestError("%s is outside of the %s sequence" % (parts[3], contig))
		seq = asm.sub(contig, s, e)
		seq = seq if strand > 0 else revcomp(seq)
		rid = "chromosome:%s:%s:%d:%d:%d" % (asm.name, contig, s, e, strand)
		return "text/x-fasta", ">" + rid + "\n" + wrap(seq, 60)
	if ep == "map" and len(parts) == 5:
		species_ok(parts[1])
		one, two = asm_by_name(parts[2]), asm_by_name(parts[4])
		contig, s, e, strand = rest_region(one, parts[3])
		back = lambda p: p - len(one.contigs[contig][1]) + one.contigs[contig][0]
		if e < s or s < 1 or e > len(one.seqs[contig]):
			raise RestError("Region %s is outside of %s" % (parts[3], contig))
		s37, e37 = back(s), back(e)
		mappings = []
		if s37 >= 1 and two.shift(contig, s37) is not None and two.shift(contig, e37) is not None:
			coords = lambda a, x, y: {"coord_system": "chromosome", "assembly": a.name, "seq_region_name": contig, "start": x, "end": y, "strand": strand}
			mappings.append({"original": coords(one, s, e), "mapped": coords(two, two.shift(contig, s37), two.shift(contig, e37))})
		return "application/json", json.dumps({"mappings": mappings})
	if ep == "overlap" and len(parts) == 4 and parts[1] == "region":
		species_ok(parts[2])
		contig, s, e, strand = rest_region(asm, parts[3])
		result = []
		features = params.get("feature", [])
		if not features:
			raise RestError("No feature given. Please specify a feature to retrieve from this service")
		for f in features:
			if f in ("variation", "somatic_variation"):
				result += [variant_json(asm, v) for v in known_at(asm, contig, s, e) if v.somatic == (f == "somatic_variation")]
			else:
				raise RestError("The feature type %s is not supported here" % f)
		return "application/json", json.dumps(result)
	if ep == "variation" and len(parts) == 3:
		species_ok(parts[1])
		v = next((v for v in asm.variants if v.id == parts[2]), None)
		if v is None:
			raise RestError("%s not found for %s" % (parts[2], parts[1]))
		return "application/json", json.dumps({"name": v.id, "source": v.source, "MAF": v.maf, "minor_allele": v.minor or None,
				"var_class": "SNP" if "-" not in v.alleles else "deletion" if v.alleles[1] == "-" else "insertion",
				"most_severe_consequence": most_severe(asm, v), "clinical_significance": v.clinical, "synonyms": [], "evidence": [],
				"mappings": [{"location": "%s:%d-%d" % (v.contig, v.start, v.end), "seq_region_name": v.contig, "start": v.start,
					"end": v.end, "strand": 1, "allele_string": "/".join(v.alleles), "assembly_name": asm.name, "coord_system": "chromosome"}]})
	if ep == "vep" and len(parts) == 5 and parts[2] == "region":
		species_ok(parts[1])
		contig, s, e, strand = rest_region(asm, parts[3])
		alt = parts[4]
		if not re.match(r"^([ACGTN]+|-)$", alt):
			raise RestError("Invalid allele %s" % alt)
		if e < s - 1 or s < 1 or e > len(asm.seqs[contig]):
			raise RestError("Region %s is not valid" % parts[3])
		alt = "" if alt == "-" else alt if strand > 0 else revcomp(alt)
		ref = asm.sub(contig, s, e) if e >= s else "-"
		known = known_at(asm, contig, s, e, alt or "-")
		tcs = []
		for t in asm.transcripts():
			c = t.gene.contig == contig and consequence(asm, t, s, e, alt)
			if not c:
				continue
			tc = {"transcript_id": t.id, "gene_id": t.gene.id, "gene_symbol": t.gene.name, "biotype": t.biotype, "strand": t.strand,
					"consequence_terms": c[0], "impact": IMPACT.get(c[0][0], "MODIFIER"), "variant_allele": alt or "-"}
			tc.update(c[1])
			if c[0][0] == "missense_variant":
				for v in known:
					if v.sift:
						tc["sift_prediction"], tc["sift_score"] = v.sift[0].replace(" ", "_"), float(v.sift[1])
					if v.polyphen:
						tc["polyphen_prediction"], tc["polyphen_score"] = v.polyphen[0].replace(" ", "_"), float(v.polyphen[1])
			tcs.append(tc)
		terms = [x for tc in tcs for x in tc["consequence_terms"]] or ["intergenic_variant"]
		result = {"input": "%s %d %d %s/%s %d" % (contig, s, e, ref, alt or "-", strand), "id": "%s_%d_%s/%s" % (contig, s, ref, alt or "-"),
				"seq_region_name": contig, "start": s, "end": e, "strand": 1, "allele_string": "%s/%s" % (ref, alt or "-"),
				"assembly_name": asm.name, "most_severe_consequence": min(terms, key=SEVERITY.index),
				"colocated_variants": [{"id": v.id, "start": v.start, "end": v.end, "strand": 1, "allele_string": "/".join(v.alleles)}
					for v in known_at(asm, contig, s, e)]}
		if tcs:
			result["transcript_consequences"] = tcs
		return "application/json", json.dumps([result])
	raise NotFound()


def asm_by_name(name):
	for a in GENOME.assemblies.values():
		if a.name.lower() == name.lower():
			return a
	raise RestError("Can not find coordinate system for assembly %s" % name)


# ---------------------------------------------------------------- UCSC, NCBI

def ucsc_name(contig):
	return "chr" + ("M" if contig == "MT" else contig)


def ucsc_bin(start, end):
	"""The UCSC bin of a 0-based half-open range (standard binning scheme)."""
	start, end = start >> 17, (end - 1) >> 17
	for off in (585, 73, 9, 1, 0):
		if start == end:
			return off + start
		start, end = start >> 3, end >> 3
	return 0


def listing(title, names):
	return "text/html", "<html><head><title>Index of %s</title></head><body><h1>Index of %s</h1><pre>%s</pre></body></html>\n" % (
			title, title, "".join('<a href="%s">%s</a>\n' % (n, n) for n in names))


def ucsc(path):
	if path in ("", "/"):
		return listing("/", ["goldenPath/"])
	if path.rstrip("/") == "/goldenPath":
		return listing("/goldenPath", [a.ucsc + "/" for a in GENOME.assemblies.values()])
	m = re.match(r"^/goldenPath/([^/]+)(/.*)?$", path)
	if not m:
		raise NotFound()
	asm, rest_ = GENOME.by_ucsc(m.group(1)), (m.group(2) or "/")
	contigs = [c for c in GENOME.order if c in asm.seqs]
	if rest_.rstrip("/") == "":
		return listing(path, ["chromosomes/", "database/"])
	if rest_.rstrip("/") == "/chromosomes":
		return listing(path, [ucsc_name(c) + ".fa.gz" for c in contigs])
	if rest_.rstrip("/") == "/database":
		return listing(path, ["knownGene.txt.gz", "snp142.txt.gz"])
	m = re.match(r"^/chromosomes/chr(\w+)\.fa\.gz$", rest_)
	if m:
		contig = next((c for c in contigs if ucsc_name(c) == "chr" + m.group(1)), None)
		if contig is None:
			raise NotFound()
		return "application/x-gzip", gz(">" + ucsc_name(contig) + "\n" + wrap(asm.seqs[contig], 50))
	m = re.match(r"^/database/(knownGene|snp\d+)\.txt\.gz$", rest_)
	if not m:
		raise NotFound()
	lines = []
	if m.group(1) == "knownGene":
		key = lambda t: (contigs.index(t.gene.contig), t.start)
		for i, t in enumerate(sorted((t for t in asm.transcripts() if t.gene.contig in contigs), key=key)):
			cds = (t.cds[0] - 1, t.cds[1]) if t.cds else (t.end, t.end)
			lines.append(["uc%03daa%s.1" % (900 + i // 26, "abcdefghijklmnopqrstuvwxyz"[i % 26]), ucsc_name(t.gene.contig),
					"+" if t.strand > 0 else "-", t.start - 1, t.end, cds[0], cds[1], len(t.exons),
					"".join("%d," % (s - 1) for s, _, _ in t.exons), "".join("%d," % e for _, e, _ in t.exons), t.uniprot, t.id])
	else:
		for v in sorted((v for v in asm.variants if v.contig in contigs and not v.somatic), key=lambda v: (contigs.index(v.contig), v.start)):
			s0, e0 = v.start - 1, v.end
			ref = asm.sub(v.contig, v.start, v.end) if v.end >= v.start else "-"
			lines.append([ucsc_bin(s0, max(e0, s0 + 1)), ucsc_name(v.contig), s0, e0, v.id, 0, "+", ref, ref, "/".join(v.alleles), "genomic",
					"single" if "-" not in v.alleles else "deletion" if v.alleles[1] == "-" else "insertion", "by-frequency" if v.maf else "unknown",
					0, 0, most_severe(asm, v).replace("_variant", ""), "exact" if v.end >= v.start else "between", 1])
	return "application/x-gzip", gz("".join("\t".join(str(x) for x in l) + "\n" for l in lines))


def find_accession(acc):
	"""RefSeq name, title and sequence of an accession, with or without version (then the latest)."""
	found = [(r, a, c) for a in GENOME.assemblies.values() for c, (_, _, r) in a.contigs.items() if acc in (r, r.split(".")[0])]
	if found:
		refseq, a, contig = max(found, key=lambda x: (x[0] == acc, int(x[0].split(".")[1])))
		name = "mitochondrion" if contig == "MT" else "chromosome " + contig
		return refseq, "Homo sapiens %s, %s, stand-in sequence" % (name, a.name), a.seqs[contig]
	for name, title in GENOME.bacteria.items():
		if acc in (name, name.split(".")[0]):
			return name, title, GENOME.records[name]
	raise NotFound()


def ncbi_www(path, params):
	if path not in ("/sviewer/viewer.cgi", "/sviewer/viewer.fcgi"):
		raise NotFound()
	acc = (params.get("val") or params.get("id") or [""])[0]
	if (params.get("db") or ["nuccore"])[0] not in ("nuccore", "nucleotide"):
		raise NotFound()
	name, title, seq = find_accession(acc)
	lo = params.get("from", ["begin"])[0]
	hi = params.get("to", ["end"])[0]
	lo = 1 if lo in ("", "begin") else int(lo)
	hi = len(seq) if hi in ("", "end") else min(len(seq), int(hi))
	return "text/plain", ">%s %s\n%s\n" % (name, title, wrap(seq[lo - 1:hi], 70))


def vcf_record(asm, v):
	"""VCF position, REF and ALT (with the base before an indel)."""
	if "-" in v.alleles:
		pos = min(v.start, v.end) - 1 if v.alleles[1] == "-" else v.end
		anchor = asm.sub(v.contig, pos, pos)
		ref = anchor + ("" if v.alleles[0] == "-" else v.alleles[0])
		alt = anchor + ("" if v.alleles[1] == "-" else v.alleles[1])
		return pos, ref, alt
	return v.start, v.alleles[0], ",".join(v.alleles[1:])


def clinvar_vcf(asm):
	variants = [v for v in asm.variants if not v.somatic and v.id.startswith("rs") and v.clinical]
	out = ["##fileformat=VCFv4.0", "##source=dbSNP (stand-in)", "##dbSNP_BUILD_ID=142", "##reference=%s" % asm.name,
			'##INFO=<ID=RS,Number=1,Type=Integer,Description="dbSNP ID (i.e. rs number)">',
			'##INFO=<ID=RSPOS,Number=1,Type=Integer,Description="Chr position reported in dbSNP">',
			'##INFO=<ID=GENEINFO,Number=1,Type=String,Description="Pairs each of gene symbol:gene id">',
			'##INFO=<ID=VC,Number=1,Type=String,Description="Variation Class">',
			'##INFO=<ID=CAF,Number=.,Type=String,Description="Allele frequencies of the reference and alternate alleles">',
			'##INFO=<ID=CLNSIG,Number=.,Type=String,Description="Variant Clinical Significance, 0 - Uncertain significance, 1 - not provided, '
			'2 - Benign, 3 - Likely benign, 4 - Likely pathogenic, 5 - Pathogenic, 6 - drug response, 7 - histocompatibility, 255 - other">',
			"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO"]
	order = GENOME.order
	for v in sorted(variants, key=lambda v: (order.index(v.contig), min(v.start, v.end))):
		pos, ref, alt = vcf_record(asm, v)
		genes = sorted({g.name + ":" + g.entrez for g in asm.genes if g.contig == v.contig and g.start <= max(v.start, v.end) and g.end >= min(v.start, v.end)})
		info = ["RS=" + v.id[2:], "RSPOS=%d" % v.start]
		if genes:
			info.append("GENEINFO=" + "|".join(genes))
		info.append("VC=" + ("SNV" if "-" not in v.alleles else "DIV"))
		if v.maf is not None:
			f = v.maf if v.minor != v.alleles[0] else 1 - v.maf
			info.append("CAF=[%s,%s]" % (round(1 - f, 4), round(f, 4)))
		if v.clinical:
			info.append("CLNSIG=" + "|".join(str(CLNSIG.get(c, 255)) for c in v.clinical))
		out.append("\t".join([v.contig, str(pos), v.id, ref, alt, ".", ".", ";".join(info)]))
	return "\n".join(out) + "\n"


def ncbi_ftp(path):
	m = re.match(r"^/genbank/genomes/Eukaryotes/vertebrates_mammals/Homo_sapiens/(GRCh3[78]|NCBI36)(\.p\d+)?/(non-nuclear|Primary_Assembly)/assembled_chromosomes/FASTA/chr(\w+)\.fa\.gz$", path)
	if m:
		asm = GENOME.assemblies[m.group(1)]
		contig = m.group(4)
		if contig not in asm.seqs or (contig == "MT") != (m.group(3) == "non-nuclear"):
			raise NotFound()
		name = "mitochondrion, complete genome" if contig == "MT" else "chromosome %s, %s Primary Assembly" % (contig, asm.name)
		return "application/x-gzip", gz(">ref|%s| Homo sapiens %s (stand-in sequence)\n%s" % (asm.contigs[contig][2], name, wrap(asm.seqs[contig], 80)))
	m = re.match(r"^/snp/organisms/human_9606(?:_b\d+_(GRCh3[78])(?:p\d+)?)?/VCF/(?:clinical_vcf_set/)?(clinvar|clinvar-latest)\.vcf\.gz$", path)
	if m:
		return "application/x-gzip", gz(clinvar_vcf(GENOME.assemblies[m.group(1) or "GRCh38"]))
	if path == "/pub/clinvar/gene_condition_source_id":
		lines = ["#GeneID\tGeneSymbol\tConceptID\tDiseaseName\tSourceName\tSourceID\tDiseaseMIM\tLastUpdated"]
		for did, name, concept, genes, terms, updated in GENOME.diseases:
			source, number = did.split(":")
			for symbol in genes:
				g = GENOME.gene_by_name(symbol)
				lines.append("\t".join([g.entrez, symbol, concept, name, "OMIM" if source == "OMIM" else "Orphanet", number,
						number if source == "OMIM" else "", updated]))
		return "text/plain", "\n".join(lines) + "\n"
	raise NotFound()


# ---------------------------------------------------------------- HPO, GO, KEGG

HPO_FILES = ["ALL_SOURCES_ALL_FREQUENCIES_diseases_to_genes_to_phenotypes.txt", "ALL_SOURCES_ALL_FREQUENCIES_genes_to_phenotype.txt",
		"_cancergenes_to_phenotype.txt"]


def hpo(path):
	names = {t[0]: t[1] for t in GENOME.hpo}
	if path in ("", "/"):
		return listing("/", ["jenkins/job/hpo/lastStableBuild/artifact/hp/hp.obo"] +
				["jenkins/job/hpo.annotations.monthly/lastStableBuild/artifact/annotation/" + f for f in HPO_FILES])
	if re.match(r"^/(jenkins|hudson)/job/hpo/lastStableBuild/artifact/hp/hp\.obo$", path):
		out = "format-version: 1.2\ndata-version: stand-in\nontology: hp\n"
		for tid, name, parents in GENOME.hpo:
			out += "\n[Term]\nid: %s\nname: %s\n" % (tid, name) + "".join("is_a: %s ! %s\n" % (p, names[p]) for p in parents)
		return "text/plain", out
	m = re.match(r"^/(jenkins|hudson)/job/hpo\.annotations\.monthly/lastStableBuild/artifact/annotation/(.+)$", path)
	if not m or m.group(2) not in HPO_FILES:
		raise NotFound()
	pairs = []  # (gene, term) in data order
	for did, name, concept, genes, terms, updated in GENOME.diseases:
		for symbol in genes:
			pairs += [(symbol, t) for t in terms if (symbol, t) not in pairs]
	entrez = lambda symbol: GENOME.gene_by_name(symbol).entrez
	f = m.group(2)
	if f == HPO_FILES[0]:
		lines = ["#Format: diseaseId<tab>gene-symbol<tab>gene-id<tab>HPO-ID<tab>HPO-term-name"]
		for did, name, concept, genes, terms, updated in GENOME.diseases:
			did = did.replace("ORPHA:", "ORPHANET:")
			lines += ["\t".join([did, s, entrez(s), t, names[t]]) for s in genes for t in terms]
	else:
		cancer = f == HPO_FILES[2]
		lines = ["#Format: entrez-gene-id<tab>entrez-gene-symbol<tab>HPO-Term-Name<tab>HPO-Term-ID"]
		lines += ["\t".join([entrez(s), s, names[t], t]) for s, t in pairs if not cancer or GENOME.gene_by_name(s).cancer]
	return "text/plain", "\n".join(lines) + "\n"


GO_MAPPINGS = ("gene_association.goa_ref_human.gz", "gene_association.goa_human.gz", "goa_human.gaf.gz")


def gene_ontology(path):
	if path in ("", "/"):
		return listing("/", ["ontology/", "gene-associations/"])
	if path.rstrip("/") == "/ontology":
		return listing(path, ["go-basic.obo", "go.obo"])
	if path.rstrip("/") == "/gene-associations":
		return listing(path, list(GO_MAPPINGS))
	if path in ("/ontology/go-basic.obo", "/ontology/go.obo"):
		names = {t[0]: t[1] for t in GENOME.go}
		out = "format-version: 1.2\ndata-version: stand-in\nontology: go\n\n"
		for tid, name, namespace, parents in GENOME.go:
			out += "[Term]\nid: %s\nname: %s\nnamespace: %s\n" % (tid, name, namespace) + "".join(
					"is_a: %s ! %s\n" % (p, names[p]) for p in parents) + "\n"
		return "text/plain", out
	if path in ["/gene-associations/" + m for m in GO_MAPPINGS]:
		aspects = {"biological_process": "P", "molecular_function": "F", "cellular_component": "C"}
		spaces = {t[0]: t[2] for t in GENOME.go}
		lines = ["!gaf-version: 2.0", "!Stand-in GO annotations of the stand-in genome"]
		for acc, term, evidence, reference, date in GENOME.go_annotations:
			g = GENOME.gene_by_uniprot(acc)
			lines.append("\t".join(["UniProtKB", acc, g.name, "", term, reference, evidence, "", aspects[spaces[term]], g.description,
					"", "protein", "taxon:9606", date, "UniProt", "", ""]))
		return "application/x-gzip", gz("\n".join(lines) + "\n")
	raise NotFound()


def kegg(path):
	parts = [p for p in path.split("/") if p]
	org = "hsa"
	title = lambda name: name + " - Homo sapiens (human)"
	pathways = {p[0]: p for p in GENOME.kegg}
	def pathway_id(x):
		x = x[5:] if x.startswith("path:") else x
		if x not in pathways:
			raise NotFound()
		return x
	if not parts:
		return "text/plain", "KEGG REST stand-in: list/pathway[/hsa], get/<pathway>, link/<db>/<db or entry>\n"
	if parts[0] == "list" and parts[1:] == ["pathway"]:
		return "text/plain", "".join("path:map%s\t%s\n" % (p[0][3:], p[1]) for p in GENOME.kegg)
	if parts[0] == "list" and parts[1:] == ["pathway", org]:
		return "text/plain", "".join("path:%s\t%s\n" % (p[0], title(p[1])) for p in GENOME.kegg)
	if parts[0] == "get" and len(parts) == 2:
		out = ""
		for x in parts[1].split("+"):
			pid, name, klass, genes = pathways[pathway_id(x)]
			out += "ENTRY       %s                    Pathway\nNAME        %s\nCLASS       %s\nPATHWAY_MAP %s  %s\nORGANISM    Homo sapiens (human) [GN:hsa]\n" % (
					pid, title(name), klass, pid, name)
			for i, gene in enumerate(genes):
				g = next(g for g in GENOME.genes if g.entrez == gene[0])
				out += "%s%s  %s; %s [KO:%s]%s\n" % ("GENE        " if i == 0 else " " * 12, g.entrez, g.name, g.description, gene[1],
						" [EC:%s]" % gene[2] if len(gene) > 2 else "")
			out += "KO_PATHWAY  ko%s\n///\n" % pid[3:]
		return "text/plain", out
	if parts[0] == "link" and len(parts) == 3:
		target, source = parts[1], parts[2]
		links = [("%s:%s" % (org, g[0]), "path:" + p[0]) for p in GENOME.kegg for g in p[3]]
		if target == "pathway" and source == org:
			return "text/plain", "".join("%s\t%s\n" % l for l in links)
		if target == "pathway" and source.startswith(org + ":"):
			return "text/plain", "".join("%s\t%s\n" % l for l in links if l[0] == source)
		if target == org:
			pid = "path:" + pathway_id(source)
			return "text/plain", "".join("%s\t%s\n" % (l[1], l[0]) for l in links if l[1] == pid)
	raise NotFound()


# ---------------------------------------------------------------- dispatch and the proxy

def query_cache(params):
	if "url" in params:
		url = base64.b64decode(params["url"][0]).decode()
		parsed = urllib.parse.urlsplit(url)
		ctype, body = dispatch(parsed.scheme, parsed.hostname or "", parsed.path, parsed.query)
		if params.get("encoding", [""])[0] == "gz":
			return "application/x-gzip", gz(body)
		return ctype, body
	if "delete" in params:
		return "text/plain", "deleted %s\n" % base64.b64decode(params["delete"][0]).decode()
	raise NotFound()


def parse_params(query):
	params = {}
	for part in re.split(r"[&;]", query):
		if part:
			k, _, v = part.partition("=")
			params.setdefault(urllib.parse.unquote_plus(k), []).append(urllib.parse.unquote_plus(v))
	return params


def dispatch(scheme, host, path, query):
	host = host.lower()
	params = parse_params(query)
	m = re.match(r"^(?:(www|useast|uswest|grch37)|([a-z]{3}\d{4})\.archive)\.ensembl\.org$", host)
	if m:
		if path.rstrip("/") != "/biomart/martservice":
			raise NotFound()
		release = MART_HOSTS[m.group(1)] if m.group(1) else ARCHIVES.get(m.group(2))
		if release is None:
			raise NotFound()
		asm = GENOME.assemblies["GRCh37"] if m.group(1) == "grch37" else GENOME.by_release(release)
		return biomart(release, asm, params)
	if host in ("rest.ensembl.org", "grch37.rest.ensembl.org"):
		try:
			return rest(GENOME.assemblies["GRCh37" if host.startswith("grch37") else "GRCh38"], path, params)
		except RestError as e:
			raise HttpError(400, "application/json", json.dumps({"error": str(e)}))
	if host in ("hgdownload.soe.ucsc.edu", "hgdownload.cse.ucsc.edu"):
		return ucsc(path)
	if host == "www.ncbi.nlm.nih.gov":
		return ncbi_www(path, params)
	if host in ("ftp.ncbi.nlm.nih.gov", "ftp.ncbi.nih.gov"):
		return ncbi_ftp(re.sub("/+", "/", path))
	if host == "compbio.charite.de":
		return hpo(path)
	if host in ("geneontology.org", "www.geneontology.org"):
		return gene_ontology(path)
	if host == "rest.kegg.jp":
		return kegg(re.sub("/+", "/", path))
	if host == "www.querycache.example" and path == "/viewer/cache/cache.php":
		return query_cache(params)
	if host == "www.vendor.example" and path == "/www/":
		with open(os.path.join(DATA, "vendor_page.html")) as f:
			return "text/html", f.read()
	raise NotFound()


class HttpError(Exception):
	def __init__(self, status, ctype, body):
		self.status, self.ctype, self.body = status, ctype, body


class Proxy(BaseHTTPRequestHandler):
	protocol_version = "HTTP/1.1"
	server_version = "WebServicesStandIn/1.0"

	def answer(self, send_body, extra=""):
		target = self.path
		if target.startswith("/"):
			target = "http://" + self.headers.get("Host", "") + target
		parsed = urllib.parse.urlsplit(target)
		query = parsed.query + ("&" + extra if extra else "")
		try:
			ctype, body = dispatch(parsed.scheme, parsed.hostname or "", parsed.path or "/", query)
			status = 200
		except NotFound:
			status, ctype, body = 404, "text/plain", "Not found: %s\n" % target
		except HttpError as e:
			status, ctype, body = e.status, e.ctype, e.body
		except Exception as e:  # a fault of the stand-in itself
			status, ctype, body = 500, "text/plain", "Stand-in error: %r\n" % e
			traceback.print_exc()
		body = body.encode() if isinstance(body, str) else body
		self.send_response(status)
		self.send_header("Content-Type", ctype)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		if send_body:
			self.wfile.write(body)

	def do_GET(self):
		self.answer(True)

	def do_HEAD(self):
		self.answer(False)

	def do_POST(self):
		length = int(self.headers.get("Content-Length") or 0)
		self.answer(True, self.rfile.read(length).decode())

	def log_request(self, code="-", size="-"):
		if not self.server.quiet:
			line = self.requestline if len(self.requestline) <= 200 else self.requestline[:190] + "..." + self.requestline[-9:]
			sys.stderr.write("%s %s\n" % (line, code))

	def log_message(self, fmt, *args):
		sys.stderr.write("%s\n" % (fmt % args))


class Server(ThreadingHTTPServer):
	daemon_threads = True

	def handle_error(self, request, client_address):
		# a client closing its kept-alive connection is no fault
		if not isinstance(sys.exc_info()[1], (ConnectionResetError, BrokenPipeError)):
			super().handle_error(request, client_address)


def main():
	global GENOME
	parser = argparse.ArgumentParser(description="Stand-in for the project's web services, as an HTTP proxy on 127.0.0.1.")
	parser.add_argument("--port", type=int, default=8089)
	parser.add_argument("--quiet", action="store_true", help="do not log requests")
	args = parser.parse_args()
	GENOME = Genome()
	server = Server(("127.0.0.1", args.port), Proxy)
	server.quiet = args.quiet
	sys.stderr.write("web services stand-in listening on 127.0.0.1:%d\n" % server.server_address[1])
	sys.stderr.flush()
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass


if __name__ == "__main__":
	main()
