/*
 * Writes expressed regions to a gzipped binary file. The constructor writes a header of magic
 * number, format version, species name, chromosome version and chromosome name. After that, each
 * addRegion appends one record in a fixed field order. The reader has no field tags, so this order
 * must match ExpressionReaderGensearchNGS exactly, and close must be called to flush the buffered
 * and gzip streams.
 */
package genetics.lib.algos.rna.storage.custom;

import genetics.lib.algos.rna.data.ExpressedRegionAbstract;
import genetics.lib.algos.rna.storage.ExpressionWriter;
import genetics.lib.resources.genome.Chromosome;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class ExpressionWriterGensearchNGS implements ExpressionWriter {

	public static final int MAGIC_VALUE = 553266876;

	private final DataOutputStream dataOut;

	public static final int VERSION = 4;

	public ExpressionWriterGensearchNGS(final Chromosome chromosome, final File out) throws IOException
	{
		this(chromosome, new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(out))));
	}

	private ExpressionWriterGensearchNGS(final Chromosome chromosome, final OutputStream out) throws IOException
	{
		dataOut = new DataOutputStream(new BufferedOutputStream(out));
		writeHeader(chromosome);
	}

	private void writeString(final String data) throws IOException
	{
		// The length goes out as a short and writeBytes keeps only the low byte of each char.
		// Names and ids must therefore be single-byte text shorter than 32768 characters to read
		// back intact.
		dataOut.writeShort(data.length());
		dataOut.writeBytes(data);
	}

	private void writeHeader(final Chromosome chromosome) throws IOException
	{
		dataOut.writeInt(MAGIC_VALUE);
		dataOut.writeInt(VERSION);
		writeString(chromosome.getSpecies().getName());
		dataOut.writeInt(chromosome.getVersion());
		writeString(chromosome.getName());
	}

	@Override
	public void addRegion(final ExpressedRegionAbstract region) throws IOException
	{
		// Record layout: a two-byte type char, the name, the id, then six ints in this order:
		// start, stop, subregion length, aligned, probable mismatch, exclusive.
		dataOut.writeChar(region.getType().getId());
		writeString(region.getName());
		writeString(region.getId());

		dataOut.writeInt(region.getStart());
		dataOut.writeInt(region.getStop());
		dataOut.writeInt(region.getSubRegionsLength());
		dataOut.writeInt(region.getAlignedSequences());
		dataOut.writeInt(region.getProbableMismatch());
		dataOut.writeInt(region.getExclusiveSequences());
	}

	@Override
	public void close() throws IOException {
		dataOut.close();
	}
}
