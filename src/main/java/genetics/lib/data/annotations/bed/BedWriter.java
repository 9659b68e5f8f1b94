/*
 * Writes region groups as BED text: a track header line, then one chromosome, start, stop and name
 * line per subregion, all under the group's chromosome name.
 */
package genetics.lib.data.annotations.bed;

import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class BedWriter implements Closeable {
	private BufferedWriter writer;
	private int offset = 0;

	public BedWriter(File file) throws IOException {
		writer = new BufferedWriter(new FileWriter(file));
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void write(RegionOfInterest<? extends Region> group) throws IOException {
		writeTrack(group);
		for(int i=0; i<group.getSubregionCount(); i++) {
			writeRegion(group.getSubregion(i), group.getChromosome().getName());
		}
	}

	private void writeTrack(RegionOfInterest<? extends Region> group) throws IOException {
		startTrack(group.getName());
	}

	public void startTrack(String name) throws IOException {
		writer.write("track");
		// An empty name gives a bare track line; otherwise the name is quoted as given.
		if(!name.isEmpty()) {
			writer.write("\tname=\"" + name + "\"");
		}
		writer.write("\n");
	}


	/**
	 * Adds 1 and the offset to each coordinate, the inverse of BedFile.readElement with the same
	 * offset: start 99 with offset 0 is written as 100.
	 */
	public void writeRegion(Region region, String chromosome) throws IOException {
		writer.write(chromosome);
		writer.write("\t"+ (region.getStart()+1+offset) + "\t"+ (region.getStop()+1+offset) + "\t" + region.getName());
		writer.write("\n");
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}
}
