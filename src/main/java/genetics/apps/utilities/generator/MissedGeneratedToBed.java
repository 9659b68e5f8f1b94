/*
 * Builds a BED track from the names of unaligned FASTQ reads. Each name is split into four
 * underscore fields, and the second field holds chromosome:position. Positions are gathered per
 * chromosome in sets, so a repeated position is written only once. Each position becomes a
 * 100-base region.
 */
package genetics.apps.utilities.generator;

import genetics.lib.data.annotations.bed.BedWriter;
import genetics.lib.data.roi.Region;
import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MissedGeneratedToBed {

	public static void main(String[] args) throws IOException{
		FastqReader reader = new FastqReader( "/meda/dataShared/NGS/Simulated/MetaAlignment/patient1.fastq.19998658467693.bam.unaligned.fastq" );
		BedWriter writer = new BedWriter( new File("/home/alice/missed.bed") );
		writer.startTrack( "" );
		
		Map<String,Set<Integer>> misses = new HashMap<>();
		while (reader.hasNext()) {
			FastqRecord record = reader.next();
			String[] parts = record.getName().split("_");
			// Names without exactly four fields, or whose coordinate lacks exactly one colon, are
			// ignored. For example, x_chr1:500_y_z yields chromosome chr1 and position 500.
			if ( parts.length == 4 ) {
				String coord = parts[1];
				parts = coord.split(":");
				if ( parts.length == 2 ) {
					String chromosome = parts[0];
					// The set is created before the position is parsed, so a chromosome whose
					// positions all fail to parse keeps an empty set and gets no regions.
					if ( !misses.containsKey( parts[0] )) misses.put( chromosome, new HashSet<Integer>());
					int pos = Utils.parseInt( parts[1], Integer.MIN_VALUE );
					// skip positions that could not be parsed
					if ( pos == Integer.MIN_VALUE ) continue;
					misses.get( chromosome ).add( pos );
				}
			}
		}
		reader.close();
		writer.startTrack( "Aligner misses");
		for ( String chromsome : misses.keySet() ) {
			System.out.println(chromsome);
			for (int pos : misses.get( chromsome )) {
				System.out.println( pos );
				// A position of 500 becomes Region(500, 600).
				writer.writeRegion( new Region(pos, pos+100), chromsome );
			}
		}
		writer.close();
	}

}
