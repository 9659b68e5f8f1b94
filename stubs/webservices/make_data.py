#!/usr/bin/env python3
# Writes the generated part of the stand-in web services' data (data/genome.fa, genes.txt,
# transcripts.txt, exons.txt, variants.txt): a small made-up genome, not real human sequence.
# Three contigs named like human chromosomes (13, 17, MT) of 9-12 kb in GRCh37 coordinates, the
# GRCh38 and NCBI36 versions of 13 and 17 (see data/assemblies.txt), a small bacterial contig for
# the NCBI sequence viewer, genes whose coding transcripts are real open reading frames (ATG ...
# stop, GT-AG introns) and known variants whose alleles are read off the sequence.
# Deterministic (own xorshift generator), so running it again gives the same files:
#   python3 stubs/webservices/make_data.py
import os

from server import CODE, DATA, revcomp, wrap


class Rng:
	def __init__(self, seed):
		self.x = seed

	def next(self, n):
		x = self.x
		x ^= (x << 13) & 0xFFFFFFFF
		x ^= x >> 17
		x ^= (x << 5) & 0xFFFFFFFF
		self.x = x
		return x % n

	def base(self):
		# about 42 % GC
		r = self.next(100)
		return "A" if r < 29 else "T" if r < 58 else "C" if r < 79 else "G"

	def seq(self, n):
		return "".join(self.base() for _ in range(n))


# Contigs: name, GRCh37 length, seed
CONTIGS = [("13", 11000, 1301), ("17", 12000, 1701), ("MT", 9000, 2501)]
# Extra sequence GRCh38 puts in front of the GRCh37 contig (see assemblies.txt)
PREFIXES = [("13@GRCh38", 500, 1338), ("17@GRCh38", 500, 1738)]
BACTERIA = ("NC_002951.2", 2400, 9001)

# gene id, name, contig, strand, entrez, mim, description, cancer gene (for the HPO cancer list)
GENES = [
	("ENSG00000139618", "BRCA2", "13", 1, 675, 600185, "BRCA2, DNA repair associated", 1),
	("ENSG00000012048", "BRCA1", "17", -1, 672, 113705, "BRCA1, DNA repair associated", 1),
	("ENSG00000198496", "NBR2", "17", 1, 10230, "", "neighbor of BRCA1 lncRNA 2", 0),
	("ENSG00000198804", "MT-CO1", "MT", 1, 4512, 516030, "mitochondrially encoded cytochrome c oxidase I", 0),
]
# transcript id, gene id, name, biotype, status, RefSeq, UniProt, exons (GRCh37, 1-based, ascending),
# first base of the start codon, number of codons including the stop (0 for non-coding)
TRANSCRIPTS = [
	("ENST00000380152", "ENSG00000139618", "BRCA2-001", "protein_coding", "KNOWN", "NM_000059", "P51587",
		[(4001, 4200), (4601, 4850), (5301, 5600), (6201, 6500), (7101, 7800)], 4101, 400),
	("ENST00000990001", "ENSG00000139618", "BRCA2-002", "retained_intron", "KNOWN", "", "",
		[(4001, 4200), (4601, 5000)], 0, 0),
	("ENST00000357654", "ENSG00000012048", "BRCA1-001", "protein_coding", "KNOWN", "NM_007294", "P38398",
		[(4201, 4700), (5201, 5400), (5901, 6170), (6601, 6798), (7301, 7700)], 7600, 400),
	# skips the third exon (270 bases, starting on a codon boundary), so the frame is kept
	("ENST00000990002", "ENSG00000012048", "BRCA1-002", "protein_coding", "NOVEL", "", "P38398",
		[(4201, 4700), (5201, 5400), (6601, 6798), (7301, 7700)], 7600, 310),
	("ENST00000990003", "ENSG00000198496", "NBR2-001", "lincRNA", "KNOWN", "", "",
		[(7901, 8100), (8401, 8800)], 0, 0),
	("ENST00000361624", "ENSG00000198804", "MT-CO1-201", "protein_coding", "KNOWN", "", "P00395",
		[(3901, 5442)], 3901, 514),
]
# id, transcript, kind, approximate GRCh37 position, MAF, clinical significance, SIFT, PolyPhen, somatic
VARIANTS = [
	("rs144848", "ENST00000380152", "missense", 4650, 0.25, "benign", ("tolerated", 0.32), ("benign", 0.012), 0),
	("rs80359550", "ENST00000380152", "del", 5410, None, "pathogenic", None, None, 0),
	("rs766173", "ENST00000380152", "synonymous", 6250, 0.06, "likely benign", None, None, 0),
	("rs9534262", "ENST00000380152", "intron", 5900, 0.46, "", None, None, 0),
	("COSM9990001", "ENST00000380152", "stop_gained", 7150, None, "", None, None, 1),
	("rs1799966", "ENST00000357654", "missense", 5300, 0.33, "benign", ("tolerated", 0.41), ("benign", 0.003), 0),
	("rs80357906", "ENST00000357654", "ins", 6700, None, "pathogenic", None, None, 0),
	("rs28897696", "ENST00000357654", "missense", 7450, None, "pathogenic,likely pathogenic", ("deleterious", 0.0), ("probably damaging", 0.999), 0),
	("rs8176318", "ENST00000357654", "utr", 4300, 0.3, "", None, None, 0),
	("COSM9990002", "ENST00000357654", "missense", 6000, None, "", ("deleterious", 0.02), ("possibly damaging", 0.62), 1),
	("rs2015062", "ENST00000361624", "synonymous", 4500, 0.12, "", None, None, 0),
]


def cds_positions(exons, strand, cds_start, codons):
	"""Genomic positions of the coding bases in transcript order."""
	order = exons if strand > 0 else exons[::-1]
	positions = []
	started = False
	for s, e in order:
		rng = range(s, e + 1) if strand > 0 else range(e, s - 1, -1)
		for p in rng:
			started = started or p == cds_start
			if started and len(positions) < codons * 3:
				positions.append(p)
	assert len(positions) == codons * 3, "CDS does not fit the exons"
	return positions


def main():
	seqs = {name: list(Rng(seed).seq(n)) for name, n, seed in CONTIGS}
	genes = {g[0]: g for g in GENES}
	cds = {}
	for t in TRANSCRIPTS:
		tid, gid, name, biotype, status, refseq, uniprot, exons, start, codons = t
		contig, strand = genes[gid][2], genes[gid][3]
		seq = seqs[contig]
		# GT-AG introns on the transcript strand
		for (s1, e1), (s2, e2) in zip(exons, exons[1:]):
			if strand > 0:
				seq[e1:e1 + 2] = "GT"
				seq[s2 - 3:s2 - 1] = "AG"
			else:
				seq[e1:e1 + 2] = "CT"
				seq[s2 - 3:s2 - 1] = "AC"
		if codons:
			cds[tid] = cds_positions(exons, strand, start, codons)
	# One reading frame per gene, written through its longest coding transcript; the gene's other
	# coding transcripts reuse those bases and must translate without an early stop too.
	rng = Rng(777)
	for gid, g in genes.items():
		coding = [t for t in TRANSCRIPTS if t[1] == gid and t[0] in cds]
		if not coding:
			continue
		contig, strand = g[2], g[3]
		seq = seqs[contig]
		longest = max(coding, key=lambda t: t[9])
		avoid = ("TAA", "TAG", "TGA") + (("AGA", "AGG") if contig == "MT" else ())
		for attempt in range(100):
			codon_list = ["ATG"]
			while len(codon_list) < longest[9] - 1:
				c = rng.seq(3)
				if c not in avoid:
					codon_list.append(c)
			codon_list.append("TAA" if contig == "MT" else ["TAA", "TAG", "TGA"][rng.next(3)])
			for p, b in zip(cds[longest[0]], "".join(codon_list)):
				seq[p - 1] = b if strand > 0 else revcomp(b)
			proteins = [translate(seq, cds[t[0]], strand) for t in coding]
			if all(p.find("*") == len(p) - 1 for p in proteins):
				break
		else:
			raise Exception("no open reading frame for " + gid)
	out = {name: "".join(seqs[name]) for name, n, seed in CONTIGS}
	for name, n, seed in PREFIXES + [BACTERIA]:
		out[name] = Rng(seed).seq(n)
	with open(os.path.join(DATA, "genome.fa"), "w") as f:
		f.write("# Made-up sequences of the web services stand-in (make_data.py). GRCh37 contigs; NAME@ASSEMBLY\n")
		f.write("# records are the sequence that assembly adds in front of the contig (see assemblies.txt).\n")
		for name, s in out.items():
			f.write(">" + name + "\n" + wrap(s, 60))

	with open(os.path.join(DATA, "genes.txt"), "w") as f:
		f.write("# Genes of the made-up genome (make_data.py)\n#gene_id\tname\tcontig\tstrand\tentrez\tmim\tcancer\tdescription\n")
		for g in GENES:
			f.write("\t".join(str(x) for x in (g[0], g[1], g[2], g[3], g[4], g[5], g[7], g[6])) + "\n")
	exon_ids = {}
	with open(os.path.join(DATA, "transcripts.txt"), "w") as f:
		f.write("# Transcripts of the made-up genes (make_data.py)\n#transcript_id\tgene_id\tname\tbiotype\tstatus\trefseq\tuniprot\tcds_start\tcds_end\texons (GRCh37 start-end, ascending)\n")
		for t in TRANSCRIPTS:
			positions = cds.get(t[0])
			cs, ce = (min(positions), max(positions)) if positions else ("", "")
			f.write("\t".join(str(x) for x in t[:7]) + "\t%s\t%s\t%s\n" % (cs, ce, ",".join("%d-%d" % e for e in t[7])))
			for e in t[7]:
				exon_ids.setdefault((t[1], e), "ENSE%011d" % (99000001 + len(exon_ids)))
	with open(os.path.join(DATA, "exons.txt"), "w") as f:
		f.write("# Exons of the made-up transcripts (make_data.py)\n#exon_id\tgene_id\tstart\tend (GRCh37)\n")
		for (gid, (s, e)), eid in sorted(exon_ids.items(), key=lambda x: x[1]):
			f.write("%s\t%s\t%d\t%d\n" % (eid, gid, s, e))

	with open(os.path.join(DATA, "variants.txt"), "w") as f:
		f.write("# Known variants of the made-up genome (make_data.py)\n#id\tcontig\tstart\tend\talleles (GRCh37, forward strand, Ensembl style)\tMAF\tminor_allele\t"
				"clinical_significance\tsift\tpolyphen\tsomatic\n")
		for v in VARIANTS:
			f.write("\t".join(str(x) for x in make_variant(v, out, genes, cds)) + "\n")


def translate(seq, positions, strand):
	bases = "".join(seq[p - 1] for p in positions)
	if strand < 0:
		bases = bases.translate(str.maketrans("ACGT", "TGCA"))
	return "".join(CODE[bases[i:i + 3]] for i in range(0, len(bases) - 2, 3))


def make_variant(v, seqs, genes, cds):
	vid, tid, kind, near, maf, clin, sift, polyphen, somatic = v
	t = [x for x in TRANSCRIPTS if x[0] == tid][0]
	contig, strand = genes[t[1]][2], genes[t[1]][3]
	seq = seqs[contig]
	comp = str.maketrans("ACGT", "TGCA")
	positions = cds.get(tid, [])
	if kind in ("missense", "synonymous", "stop_gained"):
		# the first coding base at or after near (in transcript order) where such a change exists
		for i in range(len(positions)):
			if (positions[i] - near) * strand < 0 or i < 3 or i >= len(positions) - 3:
				continue
			c = i - i % 3
			codon = "".join(seq[p - 1] for p in positions[c:c + 3])
			if strand < 0:
				codon = codon.translate(comp)
			for alt in "ACGT":
				if alt == codon[i % 3]:
					continue
				new = codon[:i % 3] + alt + codon[i % 3 + 1:]
				a, b = CODE[codon], CODE[new]
				if (kind == "missense" and b not in (a, "*")) or (kind == "synonymous" and a == b) or (kind == "stop_gained" and b == "*"):
					p = positions[i]
					ref = seq[p - 1]
					alt = alt if strand > 0 else alt.translate(comp)
					return row(vid, contig, p, p, ref + "/" + alt, maf, alt, clin, sift, polyphen, somatic)
		raise Exception("no " + kind + " site for " + vid)
	if kind == "del":
		p = near
		return row(vid, contig, p, p, seq[p - 1] + "/-", maf, "-", clin, sift, polyphen, somatic)
	if kind == "ins":
		# an insertion of the base before it (a duplication) between near-1 and near
		base = seq[near - 2]
		return row(vid, contig, near, near - 1, "-/" + base, maf, base, clin, sift, polyphen, somatic)
	# intron or UTR: a transition
	p = near
	ref = seq[p - 1]
	alt = {"A": "G", "G": "A", "C": "T", "T": "C"}[ref]
	return row(vid, contig, p, p, ref + "/" + alt, maf, alt, clin, sift, polyphen, somatic)


def row(vid, contig, start, end, alleles, maf, minor, clin, sift, polyphen, somatic):
	return (vid, contig, start, end, alleles, "" if maf is None else maf, minor if maf is not None else "", clin,
			"%s:%s" % (sift[0], sift[1]) if sift else "", "%s:%s" % (polyphen[0], polyphen[1]) if polyphen else "", somatic)


if __name__ == "__main__":
	main()
