package genetics.apps.framework.data.external.quality;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.tasks.QualityChecker;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.lib.data.sequences.RawDataReaderFactory;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.RawDataReader;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks quality of fastq files. 
 * <p> 
 * It uses the reader factory to create readers for the raw data
 * </p> 
 */
public class RawDataReaderQualityChecker extends AbstractJob implements QualityChecker {
	
	private File inputFile;
	
	/** Length of the kmers counted at the start and end of the reads */
	public static final int KMER_LENGTH = 5;
	/**
	 * A kmer is listed only if it occurs in more than this fraction of all records, e.g. more than
	 * 210 of 10000.
	 */
	private static final double KMER_MIN_FREQUENCY = 0.021;

	private long records = 0;
	private long totalLength = 0;
	private int minLength = Integer.MAX_VALUE;
	private int maxLength = 0;
	
	private boolean errors = false;
	
	private int [] lengths;
	private int [] gcContent;
	private int [] nContent;
	private boolean advanced = true;
	
	
	private int [] qualAmount;
	private double [] aDistribution;
	private double [] cDistribution;
	private double [] gDistribution;
	private double [] tDistribution;
	private double [] nDistribution;
	private double [] gcDistribution;
	private double [] qualityDistribution;
	
	private int [] kmerCountStart;
	private int [] kmerCountEnd;
	
	private KMer [] kmersStart;
	private KMer [] kmersEnd;
	
	/**
	 * -1 means no limit; otherwise the limit is split across the worker threads.
	 */
	private int readsToCheck = -1;

	private final int threads = Runtime.getRuntime().availableProcessors();
	
	
	/**
	 * Base counts for one read position in one worker; the index in baseCounter is the position.
	 */
	private class BaseCounter {
		private int a;
		private int c;
		private int t;
		private int g;
		private int n;		
	}
	
	/**
	 * Per-position histogram of quality values, clamped to 0..40.
	 */
	private class QualityCounter {
		int [] qualities = new int[41] ;//41 possible values
	}
	
	/**
	 * Checks a subset of the records
	 */
	private class Checker implements Runnable {
		/**
		 * The same reader instance is handed to every worker; each worker keeps its own counters.
		 */
		private final RawDataReader reader;
		private long records = 0;
		private long totalLength = 0;
		private int minLength = Integer.MAX_VALUE;
		private int maxLength = 0;
		private int id = 0;
		/**
		 * Index is a read length, value the number of reads of that length; a read of length L
		 * needs size L+1.
		 */
		private ArrayList<Integer> lengths;
		private final int [] gcContent;
		private final int [] nContent;
		private final int [] qualAmount;
		
		//there are 4^x possible kmers
		private final int kmerCountStart[];
		private final int kmerCountEnd[];
		
		
		private final ArrayList<BaseCounter> baseCounter;
		private final ArrayList<QualityCounter> qualityCounter;

		//maximum number of reads to check, -1 = no limit
		private final int reads;
		
		
		public Checker(RawDataReader reader, int id, int reads) {
			this.reader = reader;
			this.id = id;
			//maximum number of reads to check
			this.reads = reads;
			
			this.gcContent = new int[101];//0%-100%
			this.nContent = new int [101];//0 %-100%
			this.qualAmount = new int[41];
			
			this.baseCounter = new ArrayList<BaseCounter>(100);
			this.qualityCounter = new ArrayList<QualityCounter>(100);
			// 4^5 = 1024 slots, one per possible hash of a 5-base kmer over A, C, T and G.
			this.kmerCountStart = new int [(int) Math.pow(4,KMER_LENGTH)];
			this.kmerCountEnd = new int [(int) Math.pow(4,KMER_LENGTH)];
		}
		public boolean hasErrors() { return reader.hasErrors(); }
		
		private void resizeArray(ArrayList<Integer> lengths,int length ) {
			while (lengths.size() <= length) {
				lengths.add(0);
			}
		}
	
		
		/**
		 * Kmers containing N or any other letter are not counted, since kmerHash only separates A,
		 * C, T and G.
		 */
		private boolean isValidKmer(char [] s, int begin, int end) {
			for (int x = begin;x < end ;x++) {
				switch (s[x]) {
				case 'A' :
				case 'C' : 
				case 'T' :
				case 'G' :break;
				default  :return false;
				}
			}
			return true;
		}
		
		private void advancedStatistics(FastqRecord rec) {
			// Upper-cased so lower-case bases are counted too.
			char [] seq = rec.getRead().toUpperCase().toCharArray();
			
			//count gc and n
			int gc = 0;
			int n = 0;
			for (int x =0;x < seq.length;x++) {
				
				char base = seq[x];
				
				//simple counting
				switch (base) {
				case 'G' :
				case 'C' : gc++;break;
				case 'N' : n++;break;
				}
				
			
				BaseCounter current = null;
				
				// A position past the longest read this worker has seen gets a new counter, so
				// baseCounter.size() tracks that longest read.
				if (baseCounter.size() > x) {
					current = baseCounter.get(x);
				} else {
					current = new BaseCounter();
					baseCounter.add(current);
				}
					
				//base
				switch (base) {
				case 'A' : current.a++;break;
				case 'C' : current.c++;break;
				case 'T' : current.t++;break;
				case 'G' : current.g++;break;
				case 'N' : current.n++;break;
				}
			}
			
			//gc divide by the length instead of sequences /length
			int perc = (int)(100*(gc/(double)seq.length));
			// The ratio is truncated into 0..100, e.g. 37 GC bases in 150 gives 24.
			gcContent[perc]++;
			
			
			//N content
			perc = (int)(100*(n/(double)seq.length));
			nContent[perc]++;
			
			//quality
			byte [] qual = rec.getQualityAsByteArray();
			int quality = 0;
			for (int x =0;x < qual.length;x++) {
				int val = qual[x];
				quality+=val;
				QualityCounter current;
				
				if (qualityCounter.size() > x) {
					current = qualityCounter.get(x);
				} else {
					current = new QualityCounter();
					qualityCounter.add(current);
				}
								
				//qualities, max 40
				current.qualities[Math.max(0,Math.min(40, val))]++;
			}
			
			//calculate the average for a read
			int qVal = quality / qual.length;
			// Average read quality by integer division, clamped into the 41 slots.
			qVal = Math.max(0,Math.min(40, qVal));
			qualAmount[qVal]++;
			
			//kmers
			if (seq.length >= KMER_LENGTH) {
				// Only the first and last KMER_LENGTH bases are counted; shorter reads add no
				// kmers.
				if (isValidKmer(seq, 0,KMER_LENGTH)) {
					kmerCountStart[kmerHash(seq,  0, KMER_LENGTH)]++;
				}
				
				if (isValidKmer(seq, seq.length - KMER_LENGTH, seq.length)) {
					kmerCountEnd[kmerHash(seq,seq.length - KMER_LENGTH, seq.length)]++;
				}
			}
		}
		
		public void run() {
			FastqRecord rec = null;
			lengths = new ArrayList<Integer>(200);
			
			while (!stop && reader.hasNext()) {
				rec = reader.next();
	
				// Null or invalid records are skipped and not counted in records.
				if (rec != null && rec.isValid()) {
					//count lengths
					int length = rec.getRead().length();
					
					if (lengths.size() <= length) {
						resizeArray(lengths,length);
					}
					lengths.set(length,lengths.get(length)+1);
					totalLength+=length;
					
					minLength = Math.min(minLength, length);
					maxLength = Math.max(maxLength, length);
				
					//advanced stats: gc content
					if (advanced) {
						advancedStatistics(rec);
					}
					
					//counters
					records++;

					if (id == 0) {
						//progress of the first thread only
						if (records % 100 == 0) {
							setProgress((int)(100*reader.getAdvancement()));
						}
					}
				} 
				
				//stop if total number of reads is found
				if (reads != -1 && (records >= reads)) {
					// The limit is per worker, so all workers together check about readsToCheck
					// reads.
					break;
				}
			}
		}
	}
	

	/**
	 * Allows to do quality checks on fastq files (and 454 raw data)
	 * @param file the rawDataFile (fastq)
	 * @param advancedStatistics whether the advanced statistics are calculated
	 */
	public RawDataReaderQualityChecker(String file,boolean advancedStatistics) {
		// With no file name inputFile stays null, and valid and advanced keep their previous
		// values.
		if (file == null || file.isEmpty()) {
			return;
		}
		this.inputFile = new File(file);
		this.valid = inputFile.exists();
		this.advanced = advancedStatistics;
	}
	
	public void setMaxReadsToCheck(int readsToCheck) {
		this.readsToCheck = readsToCheck;
	}

	
	
	@Override
	public void runJob() {
		long start = System.currentTimeMillis();
		
		RawDataReader reader = RawDataReaderFactory.createReader(this.inputFile,null);
		if (reader == null) {
			failed("Cannot open raw data file");
			return;
		}
		
		setProgress(5);
		
		Checker [] checkers = new Checker[this.threads];
		Thread [] thrs = new Thread[checkers.length];
		
		for (int x =0;x < checkers.length;x++) {
			// Integer division per thread, e.g. 1000 reads on 8 threads gives 125 each.
			checkers[x] = new Checker(reader,x,readsToCheck == -1 ? -1 : readsToCheck/threads);
			thrs[x] = new Thread(checkers[x],"Quality checker thread "+x );
			thrs[x].start();
		}
		
		// Every worker must finish before its counters are read below.
		for (int x =0;x < checkers.length;x++) {
			try {
				thrs[x].join();
			} catch (InterruptedException e) {
				Utils.logException(e);
			}
		}
		
		//close reader
		try {
			reader.close();
		} catch (IOException e) {
			Utils.logException(e);
		}
		
		//collect information of threads
		for (int x =0;x < checkers.length;x++) {
			// Totals and min/max are merged first because initializeStorrage sizes lengths from
			// maxLength.
			records+=checkers[x].records;
			totalLength+=checkers[x].totalLength;
			minLength = Math.min(minLength,checkers[x].minLength);
			maxLength = Math.max(maxLength, checkers[x].maxLength);
			errors |= checkers[x].hasErrors();
			
		}
		
		
		initializeStorrage(checkers);
		
		for (int x =0;x < checkers.length;x++) {
			//combine all the information
			collectInformationFromWorker(checkers[x]);
		}
		
		//converting all the base counters to percentages (only for the maximum length)
		calculateBaseDistribution(checkers);

		// Needs the merged records count, since the threshold and percentages are relative to it.
		kmersStart = sortKmers(kmerCountStart);		
		kmersEnd = sortKmers(kmerCountEnd);
		
		Utils.info("checked in "+((System.currentTimeMillis()-start)/1000.0)+"s");
		finished();
	}
	
	
	public class KMer implements Comparable<KMer> {
		public int count;
		public int hash;
		public double percent;
		
		public String toString() {
			//convert kmer to string
			String val = RawDataReaderQualityChecker.kmerString(hash,RawDataReaderQualityChecker.KMER_LENGTH);
			
			return val+" "+(int)(100*percent)+"%"; 
		}

		/**
		 * Descending by count, so the most frequent kmer comes first.
		 */
		public int compareTo(KMer arg0) {
			//descending order
			return arg0.count - count;
		}
	}

	/**
	 * Returns the specified length kmer as string
	 * @param hash the hash containing a number (possibly) 2^(length*2) bits
	 * @param length the number of bases in the kmer
	 * @return a string containing the kmer
	 */
	public static String kmerString(int hash, int length) {
		String val = "";

		int kmer = hash;
		
		for (int x = 0;x < length;x++) {
			// Reads two bits per base, lowest first, the inverse of kmerHash: hash 4 with length 5
			// gives "ACAAA".
			byte base = (byte)(kmer & 3);
			kmer = kmer >> 2;
			
			switch (base) {
			case 0 : val+="A";break;
			case 1 : val+="C";break;
			case 2 : val+="T";break;
			case 3 : val+="G";break;
			}
		}
	
		return val;
	}
	
	/**
	 * Create a unique hash(number) from a kmer
	 * @param dna the current sequence
	 * @param start the start of the kmer (inclusive)
	 * @param end the end of the kmer (exclusive)
	 * @return returns a number 0 <= x < 4^(end-start)
	 */
	public static int kmerHash(char [] dna, int start, int end) {
		int hash = 0;
		
		//convert to binary: A  = 00, C = 01, T = 10, G = 11, N = 11
		//bits 2 and 3 of the character distinguish the bases
		for (int x =0;start+x < end;x++) {
			char val = dna[start+x];
			
			int c = (val & 6);
			c = c >> 1;

			//the lowest two bits are now the base value
			//move this to the correct x position (as a 2 bit integer)
			hash |= (c << (x + x));
		}
		
		// The first base sits in the lowest two bits, e.g. "ACAAA" gives 1 << 2 = 4; more than 16
		// bases would not fit in an int.
		return hash;
	}
	
	private KMer[] sortKmers(int [] kmerCount) {
		List<KMer> kmers = new ArrayList<KMer>();
		for (int x = 0; x < kmerCount.length;x++) {
			
			if (kmerCount[x] > (records * KMER_MIN_FREQUENCY)) {
				KMer k = new KMer();
				k.count = kmerCount[x];
				k.hash = x;
				k.percent = k.count / (double)records;
				
				kmers.add(k);
			}
		}
		
		Collections.sort(kmers);
		
		KMer [] sortedKmers = new KMer[kmers.size()];
		for (int x = 0;x < sortedKmers.length; x++) {
			sortedKmers[x] = kmers.get(x);
		}
		
		return sortedKmers;
	}
	
	
	private void calculateBaseDistribution(Checker [] checkers) {
		
		//first sum ACTGN then /percentage
		for (int x = 0; x < this.aDistribution.length; x++) {
			int a = 0;
			int c = 0;
			int t = 0;
			int g = 0;
			int n = 0;
			
			for (Checker r : checkers) {
				if (r.baseCounter.size() > x) {
					BaseCounter bs = r.baseCounter.get(x);
					a+=bs.a;
					c+=bs.c;
					t+=bs.t;
					g+=bs.g;
					n+=bs.n;
				} 
			}		
			
			// Bases seen at position x over all reads long enough to reach it, so A, C, T, G and N
			// shares are per position.
			double total = a+c+t+g+n;
	
			//calculate percentages
			aDistribution[x] = a/total;
			cDistribution[x] = c/total;
			tDistribution[x] = t/total;
			gDistribution[x] = g/total;
			nDistribution[x] = n/total;
			
			gcDistribution[x] = (c+g)/total;
			
			//qualities
			double qa = 0;
			
			//calculate the average for every base
			for (Checker r : checkers) {
				if (r.baseCounter.size() > x) {
					QualityCounter q = r.qualityCounter.get(x);
					for (int y =0;y < q.qualities.length;y++) {
						// Each value weighted by its share gives the mean quality at position x,
						// e.g. three bases of 30 and one of 10 give 25.
						double qRel = q.qualities[y] /total;
						qa += qRel * y;
					}
				}
			}
			
			qualityDistribution[x] = qa;
		}
	}
	
	private void initializeStorrage(Checker [] checkers) {
		// Index runs up to maxLength, the longest read any worker saw, so every worker's lengths
		// list fits.
		lengths = new int[maxLength+1];
		gcContent = new int [101];//0%-100%
		nContent = new int[101];
		qualAmount= new int[41];
		
		

		// Distributions span the longest read seen by any worker.
		int longestBaseCounter=0;
		for (int x =0;x < checkers.length;x++) {
			longestBaseCounter = Math.max(longestBaseCounter, checkers[x].baseCounter.size());
		}
				
		this.aDistribution = new double[longestBaseCounter];
		this.cDistribution = new double[longestBaseCounter];
		this.tDistribution = new double[longestBaseCounter];
		this.gDistribution = new double[longestBaseCounter];
		this.nDistribution = new double[longestBaseCounter];
		this.gcDistribution = new double[longestBaseCounter];
		this.qualityDistribution = new double[longestBaseCounter];
		kmerCountStart = new int [(int) Math.pow(4,KMER_LENGTH)];
		kmerCountEnd = new int [(int) Math.pow(4,KMER_LENGTH)];
		
	}
	
	
	private void collectInformationFromWorker(Checker r) {
		
		//lengths
		for (int y =0;y < r.lengths.size();y++) {
			lengths[y]+=r.lengths.get(y);			
		}
		
		//gc content
		for (int y =0; y < gcContent.length;y++) {
			gcContent[y]+=r.gcContent[y];
			nContent[y]+=r.nContent[y];
		}

		//qualities
		for (int y =0;y < qualAmount.length;y++) {
			qualAmount[y] += r.qualAmount[y];
		}

		
		
		//kmer counters
		for (int y =0;y < kmerCountStart.length;y++) {
			kmerCountStart[y] += r.kmerCountStart[y];
		}
		for (int y =0;y < kmerCountEnd.length;y++) {
			kmerCountEnd[y] += r.kmerCountEnd[y];
		}
	}
	
	@Override
	public String getName() {
		return "Fastq Quality check";
	}

	@Override
	public double getMediumLength() {
		if (getSequences() == 0) {
			return -1;
		}
		
		return totalLength / (double) getSequences();
	}

	@Override
	public int getMinLength() {
		return minLength;
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public long getSequences() {
		return records;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public boolean hasErrors() {
		return this.errors;
	}

	@Override
	public int [] getSequenceLengthDistribution() {
		return lengths;
	}

	@Override
	public void enableAdvancedStatistics(boolean enable) {
		this.advanced = enable;
	}

	@Override
	public boolean hasAdvancedStatistics() {
		return advanced;
	}

	@Override
	public int[] getGCContentDistribution() {
		return gcContent;
	}
	
	@Override
	public int[] getNContentDistribution() {
		return nContent;
	}

	@Override
	public int [] getQualityDistribution() {
		return qualAmount;
	}
	
	@Override
	public double[] getADistrbution() {
		return aDistribution;
	}

	@Override
	public double[] getCDistrbution() {
		return cDistribution;
	}

	@Override
	public double[] getTDistrbution() {
		return tDistribution;
	}

	@Override
	public double[] getGDistrbution() {
		return gDistribution;
	}
	
	@Override
	public double[] getQualityDistributionPerBase() {
		return qualityDistribution;
	}

	@Override
	public KMer[] getStartingKMers() {
		return kmersStart;
	}

	@Override
	public KMer[] getEndingKMers() {
		return kmersEnd;
	}

	@Override
	public boolean testedAllSequences() {
		// True only when no read limit was set.
		return readsToCheck == -1;
	}
	
	public File getRawDataFile() {
		return this.inputFile;
	}

	@Override
	public String getContextName() {
		return "";
	}
}
