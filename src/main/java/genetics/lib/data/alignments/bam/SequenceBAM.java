/*
 * Reads aligned reads from SAM/BAM files, either local or over HTTP, using the htsjdk reader. A
 * constructor first resolves or builds the index, and then openAlignment opens the reader, picks
 * the target sequence and its length, and marks the source valid. getRegion and iterator depend on
 * the header and reader stored by that step. Each record passes through convertRecord, which
 * applies the option flags held in the fields, sets 0-based coordinates and the bisulfite mode,
 * and calls applyCigar to rebuild the aligned sequence with gaps, splices and inserts. Both query
 * paths can suppress clones, meaning reads that repeat the previous start and an already seen
 * stop.
 */
package genetics.lib.data.alignments.bam;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.SequenceBase;
import genetics.lib.data.alignments.SplicedAlignedRead;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.roi.Region;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.seekablestream.SeekableBufferedStream;
import htsjdk.samtools.seekablestream.SeekableHTTPStream;
import htsjdk.samtools.util.CloseableIterator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Class and routines to read data from SAM/BAM files using the SAMTools library
 */

public class SequenceBAM extends SequenceBase {
	private SAMFileHeader header;
	private SamReader inputSam;
	/**
	 * Index of the target sequence in the header. It is set by openAlignment and read by both
	 * query paths.
	 */
	private int sequenceId = 0;
	/**
	 * Decoding and filtering options, all off by default and set through the setters below. Every
	 * option except ignoreClones is passed to convertRecord, and ignoreClones is applied by the
	 * query loops.
	 */
	private boolean samtoolsCompatible = false;
	private boolean ignoreBadPairs = false;
	private boolean reduceOverlappingQuality = false;
	private boolean ignoreBadReads = false;
	private boolean ignoreClones = false;
	private boolean readMetadata = false;
	private boolean readBisulfite = false;
	
	/**
	 * For subclasses that pick their own index and then call openAlignment themselves, as
	 * AlignmentCRAM does.
	 */
	protected SequenceBAM( int offset ) {
		super(offset);
	}
	
	public SequenceBAM(String samFile, String indexFile) throws IOException {			
		this(samFile, indexFile, "", "", 0);
	}
	
	/**
	 * A null path is rejected before any index work. An empty chromosome and gene leave the choice
	 * of sequence to BamTools.findSequence.
	 */
	public SequenceBAM(String samFile, String indexFile, String chromosome, String gene, int offset) throws IOException {
		super(offset);
		if(samFile == null)
			throw new IOException("BAM file not specified");
		File index = setupIndex(samFile, indexFile);
		openAlignment(samFile, index, chromosome, gene);
	}
	
	/**
	 * Finds or derives the index name, builds the index if it is missing, and then fetches it
	 * through the cache. An IOException is logged and null is returned.
	 */
	private File setupIndex(String samFile, String indexFile) {
		indexFile = getIndexFile(samFile, indexFile, ".bai");
		createIndex(samFile, indexFile);
		try {
			return Cache.getLocalFile(indexFile, false, false, "");
		} catch (IOException e) {
			Utils.logException(e);
		}
		return null;		
	}
	
	private void createIndex( String samFile, String indexFile ) {
		File temp = new File(indexFile);
		
		File baseFile = new File(samFile);
		// Builds an index only for an existing local alignment that has no index file yet. Paths
		// starting with "http" are left alone.
		if(!indexFile.startsWith("http") && !temp.exists() && baseFile.exists()) {
			Utils.info("create index");
			BamTools.createIndex(baseFile, temp);
			Utils.info("index created");
		}
	}
	
	/**
	 * An explicit index path is used as given. Otherwise BamTools.findIndexFile is asked, and if
	 * it finds nothing the ending is appended, so "a.bam" with ".bai" becomes "a.bam.bai".
	 */
	protected String getIndexFile( String samFile, String indexFile, String ending ) {
		if(indexFile == null || indexFile.isEmpty()) {
			indexFile = BamTools.findIndexFile(samFile, ending);
			if(indexFile.isEmpty())
				indexFile = samFile + ending;
		}
		return indexFile;
	}
	
	protected void openAlignment( String bam, File index, String chromosome, String gene ) throws IOException {
		if(gene == null) gene = "";
		
		// SILENT validation accepts malformed records without raising errors, and file-based
		// indexes are cached by the reader between queries.
		SamReaderFactory factory = SamReaderFactory.makeDefault()
				.validationStringency(ValidationStringency.SILENT)
				.enable(SamReaderFactory.Option.CACHE_FILE_BASED_INDEXES);
		SamInputResource sam = null;
		// For URLs, eager decoding is disabled and the HTTP stream is wrapped in a 250000-byte
		// seekable buffer. A malformed URL is only logged and leaves sam null.
		if(bam.startsWith("http://") || bam.startsWith("https://")) {
			// HTTP as Stream
			factory = factory.disable(SamReaderFactory.Option.EAGERLY_DECODE);
			try {
				sam = SamInputResource.of(new SeekableBufferedStream(new SeekableHTTPStream(new URL(bam)), 250000));
				sam.index(index);
			} catch (MalformedURLException e) {
				Utils.logException(e);
			}
		} else {
			File temp = new File(bam);
			// A missing path throws FileNotFoundException, while a directory returns quietly and
			// leaves the source not valid.
			if(!temp.exists() || temp.isDirectory()) {
				if(!temp.exists())
					throw new FileNotFoundException(bam);
				return;
			}
			sam = SamInputResource.of(temp);
			sam.index(index);
		}
		
		// Returning here leaves valid unset and inputSam null.
		if(sam == null) return;
		inputSam = factory.open( sam );
		header = inputSam.getFileHeader();
		
		sequenceId = BamTools.findSequence(inputSam, chromosome, gene);
		size = header.getSequence( sequenceId ).getSequenceLength();
		// Lower-cases the name and strips "chr", so "Chr12" becomes "12" before it is compared
		// with the chromosome argument.
		String sequenceName = header.getSequence( sequenceId ).getSequenceName().toLowerCase().replace("chr", "");
		// The offset is reset to 0 only when the sequence is longer than the offset and either no
		// gene was given or the sequence name matches the chromosome. For example, offset 5000 on
		// a 248956422-base sequence with an empty gene becomes 0.
		if(size > getOffset() && (gene.isEmpty() || sequenceName.equalsIgnoreCase(chromosome))) {
			setOffset(0);
		}
		// The source is marked valid only after a reader is open and a sequence has been chosen.
		valid = true;
	}
	
	protected ArrayList<AlignedRead> getRegion( int start, int end ) {
		ArrayList<AlignedRead> region = new ArrayList<AlignedRead>();
		
		// Negative bounds are clamped to 0, and an empty or inverted range returns an empty list
		// without querying. For example, start -10 and end 0 both become 0, giving an empty
		// result.
		start = Math.max( 0, start );
		end = Math.max( 0, end );
		if(start >= end) return region;
		
		String sequenceName = header.getSequence( sequenceId ).getSequenceName();
		CloseableIterator<SAMRecord> currentRegion = null;
		// Clone state holds the start of the last accepted read and the stops of the accepted
		// reads with that start. It only compares against the previous start, so it relies on the
		// query yielding reads ordered by start.
		int lastStart = -1;
		Set<Integer> lastEnd = new HashSet<Integer>();
		try {
			currentRegion = inputSam.queryOverlapping( sequenceName, start, end );
			try{
				while( currentRegion != null && currentRegion.hasNext() ) {
					AlignedRead read = convertRecord( currentRegion.next(), isCoverageOnly(), readMetadata, samtoolsCompatible, ignoreBadPairs, reduceOverlappingQuality, ignoreBadReads, readBisulfite );
					// For example, with clones ignored, the reads (100,150), (100,150), (100,160),
					// (101,150) give: the second is dropped, the third is kept, and the fourth
					// clears the stop set because its start is new.
					if( read != null && filter(read) && 
							( !ignoreClones || lastStart != read.getStart() || !lastEnd.contains(read.getStop()) ) ) {
						region.add( read );
						if(ignoreClones) {
							if(lastStart != read.getStart()) lastEnd.clear();
							lastStart = read.getStart();
							lastEnd.add(read.getStop());
						}
					}
				}
			} catch(java.lang.Exception e) {
				Utils.logException(e);
			} catch(java.lang.OutOfMemoryError e) {
				Utils.logException( e );
			}
		} catch (NullPointerException e) {
			Utils.logException(e);
			Utils.logException(new Exception("BAM ERROR: " + sequenceName + " " + start + " " + end));
			throw e;
		} catch(IllegalStateException e) {
			Utils.logException(e);
			throw e;
		} finally {
			// A SamReader allows one open iterator at a time, so closing it here in every case
			// keeps later queries usable.
			if( currentRegion != null ) {
				currentRegion.close();
			}
		}
		
		return region;
	}
	
	/**
	 * Reports whether any CIGAR element is N, which makes convertRecord build a
	 * SplicedAlignedRead.
	 */
	private static boolean isSpliced( SAMRecord record ) {
		
		for( CigarElement op : record.getCigar().getCigarElements() )
			if(op.getOperator() == CigarOperator.N) return true;
		
		return false;
	}
	
	/**
	 * Returns null for reads to skip: unmapped reads; when ignoreBadPairs is set, paired reads
	 * that are not a proper pair; when ignoreBadReads is set, vendor-failed or non-primary reads;
	 * in samtools mode, secondary, supplementary and duplicate reads; and reads whose end does not
	 * lie past their start.
	 */
	public static AlignedRead convertRecord( SAMRecord record, boolean coverageOnly, boolean readMetadata, boolean samtoolsCompatibility, 
			boolean ignoreBadPairs, boolean reduceOverlappingQuality, boolean ignoreBadReads, boolean readBisulfite ) {
		if( record.getReadUnmappedFlag() )
			return null;
		
		if(ignoreBadPairs && record.getReadPairedFlag() && !record.getProperPairFlag())
			return null;
		
		if(ignoreBadReads && (record.getReadFailsVendorQualityCheckFlag() || record.getNotPrimaryAlignmentFlag() ))
			return null;
		
		if(samtoolsCompatibility && record.isSecondaryOrSupplementary())
			return null;
		
		if(samtoolsCompatibility && record.getDuplicateReadFlag())
			return null;
		
		AlignedRead read = isSpliced( record ) ? new SplicedAlignedRead() : new AlignedRead();
		// The name is kept only when metadata is requested outside coverage-only mode, and
		// qualities are skipped in coverage-only mode.
		if(!coverageOnly && readMetadata) read.setName( record.getReadName() );
		read.setIsForward( ! record.getReadNegativeStrandFlag() );
		
		read.setSequence( record.getReadBases() );
		if( !coverageOnly )
			read.setQuality( record.getBaseQualities() );
		
		// htsjdk gives 1-based inclusive positions, so an alignment at 101..150 becomes 100..149.
		int readStart = record.getAlignmentStart() - 1;
		int readStop = record.getAlignmentEnd() - 1;
		// The XG tag is checked first and the ZS tag only when XG is absent. With XG, a forward
		// read with "CT" is Forward and otherwise Reverse, and a reverse read with "GA" is Reverse
		// and otherwise Forward.
		if( readBisulfite ) {
			String methylationGenome = record.getStringAttribute("XG");
			if(methylationGenome != null) {
				if( read.isForward() ) {
					if( methylationGenome.equalsIgnoreCase("CT") )
						read.setBisulfiteMode(AlignedRead.BisulfiteMode.Forward);
					else read.setBisulfiteMode(AlignedRead.BisulfiteMode.Reverse);
				} else {
					if( methylationGenome.equalsIgnoreCase("GA") )
						read.setBisulfiteMode(AlignedRead.BisulfiteMode.Reverse);
					else read.setBisulfiteMode(AlignedRead.BisulfiteMode.Forward);
				}
			} else {
				String methylationBSMAP = record.getStringAttribute("ZS");
				if( methylationBSMAP != null ) {
					// BSMAP strand tag: the leading '+' or '-' gives the bisulfite strand
					if( read.isForward() ) {
						if(methylationBSMAP.startsWith("+"))
							read.setBisulfiteMode(AlignedRead.BisulfiteMode.Forward);
						else read.setBisulfiteMode(AlignedRead.BisulfiteMode.Reverse);
					} else {
						if(methylationBSMAP.startsWith("-"))
							read.setBisulfiteMode(AlignedRead.BisulfiteMode.Reverse);
						else read.setBisulfiteMode(AlignedRead.BisulfiteMode.Forward);
					}
				}
			}
		}
		
		// Catches single-base and empty spans. For example, an alignment at 101..101 gives 100 and
		// 100, so the read is dropped.
		if(readStop <= readStart) {
			return null;
		}

		// Start and stop may later be widened by soft clips in applyCigar, while the mapped values
		// stay on the aligned bases.
		read.setStart( readStart );
		read.setMappedStart( readStart );
		read.setStop( readStop );
		read.setMappedStop( readStop );
		
		read.setSequenceQuality( record.getMappingQuality() );
		
		// The mate start, in 0-based form, is recorded only for a paired read whose mate is
		// mapped, which has a first-of-pair or second-of-pair flag, and whose mate is on the same
		// reference.
		if( record.getReadPairedFlag() && ! record.getMateUnmappedFlag() && 
				( record.getFirstOfPairFlag() || record.getSecondOfPairFlag() ) &&
				record.getMateReferenceIndex().equals(record.getReferenceIndex()) )
			read.setFriendStart( record.getMateAlignmentStart() -1 );
			
		read = applyCigar(read, record.getCigar(), samtoolsCompatibility);
		
		// When the mate starts inside this read's mapped span, qualities are zeroed from the mate
		// start to the end of the read. For example, start 100, mapped 100..199 and mate at 150
		// zero index 50 onward.
		if(reduceOverlappingQuality && record.getReadPairedFlag() && ! record.getMateUnmappedFlag() && record.getMateReferenceIndex().equals(record.getReferenceIndex())) {
			Region first = new Region(read.getMappedStart(), read.getMappedStop());
			int mateStart = record.getMateAlignmentStart() - 1;
			if(mateStart >= 0 && first.isPointInside(mateStart)) {
				for(int i = mateStart - read.getStart(); i < read.getLength(); i++)
					read.setQuality(i, (byte)0);
			}
		}
		
		return read;
	}
	
	/**
	 * Walks the CIGAR while index tracks the position in the rebuilt aligned sequence. The read's
	 * own array is cloned before the first edit and written back only at the end, together with
	 * the insert, deletion and mismatch counts.
	 */
	public static AlignedRead applyCigar( AlignedRead read, Cigar cigar, boolean useRightQualityForDeletions ) {
		byte[] base = null;
		int inserts = 0, deletions = 0, different = 0, cigarElements, index = 0;
		
		cigarElements = cigar.numCigarElements();
		// Lets a trailing soft clip be found when it sits just before a final hard clip. For
		// example, in "10M3S5H" the S at position 1 equals 3 - 2.
		boolean isLastHardClip = cigar.getCigarElement(cigarElements-1).getOperator() == CigarOperator.H;
		// Becomes true after the first element that is not H, so an S counts as leading only when
		// nothing but hard clips precede it, as in "5H3S10M".
		boolean foundRealAlignment = false;
		
		try {
			for( int i = 0; i < cigarElements; i++ ) {
				CigarOperator operator = cigar.getCigarElement(i).getOperator();
				int cigarElementLength = cigar.getCigarElement(i).getLength();
				
				switch( operator ) {
					case M:
					case EQ:
					case P:
						index += cigarElementLength;
						break;
					case X:
						different += cigarElementLength;
						index += cigarElementLength;
						break;
					case I:
						if(base == null) base = read.getAlignedSequenceArray().clone();
						
						// The inserted bases are cut out of base and stored as an insert at index,
						// and index does not advance. For example, "5M2I5M" on 12 bases records
						// bases 5..6 and leaves 10.
						String inserted = new String( Arrays.copyOfRange( base, index, index + cigarElementLength) );
						read.addInsert( index, inserted );
						inserts += cigarElementLength;
						
						byte[] newBase = new byte[ base.length - cigarElementLength ];
						System.arraycopy(base, 0, newBase, 0, index);
						System.arraycopy(base, index + cigarElementLength, newBase, index, base.length-index-cigarElementLength);
						base = newBase;
						break;
					case D:
					case N:
						// In a spliced read, N is stored as a splice at index without changing
						// base or index, but its length still counts toward deletions.
						if(operator == CigarOperator.N && read instanceof SplicedAlignedRead) {
							if(base == null) base = read.getAlignedSequenceArray().clone();
							
							SplicedAlignedRead split = (SplicedAlignedRead)read;
							split.addSplice( index, cigarElementLength );
							deletions += cigarElementLength;
							break;
						}
						
						if(base == null) base = read.getAlignedSequenceArray().clone();
						
						// Opens a gap at index filled with '-' for D or ' ' for N. For example,
						// "5M3D5M" on 10 bases gives 13 bytes with the gap at 5..7, and qualities
						// are padded to match.
						byte[] bases = new byte[ base.length + cigarElementLength];
						System.arraycopy(base, 0, bases, 0, index );
						System.arraycopy(base, index, bases, index + cigarElementLength, base.length-index );
						Arrays.fill(bases, index, index + cigarElementLength, operator == CigarOperator.N ? (byte)' ' : (byte)'-');
						base = bases;
						
						read.addQualityPadding( index, cigarElementLength, !useRightQualityForDeletions );
						
						index += cigarElementLength;
						deletions += cigarElementLength;
						
						break;
					case S:
						// A leading soft clip moves start left by its length, so "3S10M" at 100
						// starts at 97. The clipped bases stay in the sequence.
						if(!foundRealAlignment) {
							read.setStart( read.getStart() - cigarElementLength );
							index += cigarElementLength;
						} else {
							// Only the final soft clip extends stop. A soft clip anywhere else
							// just advances index.
							if(i == cigarElements - (isLastHardClip ? 2 : 1)) {
								read.setStop( read.getStop() + cigarElementLength );
							}
							index += cigarElementLength;
						}
						break;
					case H:
						break;
				}
				
				if(!foundRealAlignment && operator != CigarOperator.H)
					foundRealAlignment = true;
			}
			
			read.setDeletions( deletions );
			read.setDifferences( different );
			read.setInserts( inserts );

			// The sequence is replaced only when an I, D or N element edited it.
			if( base != null )
				read.setSequence( base );

			return read;
			
		} catch( java.lang.Exception e ) {
			Utils.warning("Exception while parsing CIGAR");
			Utils.warning(read.getName());
			Utils.warning(cigar.toString());
			Utils.warning(new String( read.getAlignedSequenceArray() ));
			Utils.warning("Start: " + read.getStart() );
			e.printStackTrace();
		}
		
		return null;
	}
	
	public boolean hasDirection() { return true; }
	public String getName() { return "BAM Sequence"; }
	
	/**
	 * margin is inherited from the base class.
	 */
	public void setCache( boolean cache ) {
		if(cache) margin = DEFAULT_MARGIN;
		else margin = 0;
	}
	
	public void close() {
		try {
			inputSam.close();
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	public CloseableIterator<AlignedRead> iterator() {
		// Covers the whole sequence by using Integer.MAX_VALUE as the end.
		return iterator( 0, Integer.MAX_VALUE );
	}
	
	/**
	 * Query bounds are shifted by the offset and the reads are shifted back by convertCoordinates.
	 * With offset 1000, a request for 1500..1600 queries 500..600. Unlike getRegion, next returns
	 * null for filtered or clone reads, and the caller must close the iterator to free the reader.
	 */
	public CloseableIterator<AlignedRead> iterator( int start, int end ) {
		String sequenceName = header.getSequence( sequenceId ).getSequenceName();
		final SAMRecordIterator originalIterator = inputSam.queryOverlapping( sequenceName, start - offset, end - offset );
		CloseableIterator<AlignedRead> iterator = new CloseableIterator<AlignedRead>() {
			private int lastStart = -1;
			Set<Integer> lastEnd = new HashSet<Integer>();
			
			@Override
			public boolean hasNext() { return originalIterator.hasNext(); }
			
			@Override
			public AlignedRead next() {
				AlignedRead read = convertRecord( originalIterator.next(), isCoverageOnly(), readMetadata, 
						samtoolsCompatible, ignoreBadPairs, reduceOverlappingQuality, ignoreBadReads, 
						readBisulfite );
				if(read == null || !filter(read)) {
					read = null;
				} else {
					// Clone checks compare the shifted coordinates.
					convertCoordinates(read, offset);
					// A read is dropped when its start equals the previous accepted start and its
					// stop is already in lastEnd. lastEnd is cleared when a read with a new start is accepted.
					if(ignoreClones && read.getStart() == lastStart && lastEnd.contains(read.getStop()))
						read = null;
					else if(ignoreClones) {
						if(lastStart != read.getStart()) lastEnd.clear();
						lastStart = read.getStart();
						lastEnd.add(read.getStop());
					}
				}
				return read;
			}
			
			@Override
			public void remove() { throw new NotImplementedException(); }
			
			@Override
			public void close() { originalIterator.close(); }
		};
		
		return iterator;
	}

	public void setSamtoolsCompatibility( boolean compatible ) {
		this.samtoolsCompatible = compatible;
	}
	
	/**
	 * Controls only the proper-pair check in convertRecord.
	 */
	public void setRemoveBadReads( boolean remove ) {
		this.ignoreBadPairs = remove;
	}
	
	/**
	 * Enables zeroing the qualities of this read where it overlaps its mate.
	 */
	public void setReducedOverlappingReads( boolean reduce ) {
		this.reduceOverlappingQuality = reduce;
	}
	
	/**
	 * Applies to both getRegion and iterator.
	 */
	public void setIgnoreClones( boolean ignoreClones ) {
		this.ignoreClones = ignoreClones;
	}
	
	public void setReadMetadata( boolean meta ) {
		this.readMetadata = meta;
	}

	/**
	 * Makes convertRecord read the XG or ZS tag to set the bisulfite mode.
	 */
	public void setLoadBisulfiteTags( boolean bisulfite ) {
		this.readBisulfite = bisulfite;
	}
}
