#!/usr/bin/env python3
# Stand-in for Stampy, which no package registry serves. It hands the work on to bwa (Debian) and
# accepts the command lines of genetics.apps.framework.data.external.align.stampy.StampyAligner:
#   stampy.py -G NAME REF...            NAME.stidx, the references joined into one FASTA
#   stampy.py -g NAME -H NAME           bwa index of NAME.stidx under NAME.sthash (+ NAME.sthash itself)
#   stampy.py -g NAME -h NAME -o SAM -tN [--numrecords N] [--solexa] -M R1 [R2]
#                                       bwa mem, SAM written to SAM; --numrecords keeps the first N reads
#                                       and --solexa turns Solexa qualities into Phred+33
import argparse, math, os, shutil, subprocess, sys, tempfile

a = argparse.ArgumentParser(add_help=False)
for o in ("-g", "-h", "-H", "-o"):
	a.add_argument(o)
a.add_argument("-t", default="1")
a.add_argument("--numrecords", type=int, default=0)
a.add_argument("--solexa", action="store_true")
a.add_argument("-G", nargs="+")
a.add_argument("-M", nargs="+")
args = a.parse_args()

if args.G:
	with open(args.G[0] + ".stidx", "wb") as out:
		for ref in args.G[1:]:
			with open(ref, "rb") as f:
				shutil.copyfileobj(f, out)
elif args.H:
	subprocess.run(["bwa", "index", "-p", args.H + ".sthash", args.g + ".stidx"], check=True)
	open(args.H + ".sthash", "w").close()
elif args.M:
	reads = args.M
	if args.numrecords > 0 or args.solexa:
		reads = []
		for name in args.M:
			tmp = tempfile.NamedTemporaryFile("w", suffix=".fq", delete=False)
			with open(name) as f, tmp:
				for i, line in enumerate(f):
					if args.numrecords > 0 and i >= 4 * args.numrecords:
						break
					if args.solexa and i % 4 == 3:
						line = "".join(chr(33 + round(10 * math.log10(10 ** ((ord(c) - 64) / 10) + 1))) for c in line.rstrip("\n")) + "\n"
					tmp.write(line)
			reads.append(tmp.name)
	with open(args.o, "w") as sam:
		code = subprocess.run(["bwa", "mem", "-t", args.t, args.h + ".sthash"] + reads, stdout=sam).returncode
	for name in set(reads) - set(args.M):
		os.remove(name)
	sys.exit(code)
else:
	sys.exit("Usage: stampy.py -G NAME REF... | -g NAME -H NAME | -g NAME -h NAME -o SAM -tN -M R1 [R2]")
