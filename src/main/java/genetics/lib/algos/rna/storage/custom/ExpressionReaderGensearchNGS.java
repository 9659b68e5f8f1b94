/*
 * Reads the gzipped binary expression format written by ExpressionWriterGensearchNGS. The
 * constructor checks the magic number, reads the version and species, and for version 3 or later
 * reads the first record in advance, so the reader stays one record ahead. hasNext reports whether
 * that buffered record exists, and next returns it while reading the following one. End of stream
 * ends the sequence. Each record becomes an ExpressedRegion on the chromosome and totalReads given
 * by the caller.
 */
package genetics.lib.algos.rna.storage.custom;

import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.algos.rna.storage.ExpressionReader;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ExpressionReaderGensearchNGS implements ExpressionReader {

	private final DataInputStream reader;

	private final Chromosome chromosome;

	/**
	 * Null means no more records, which also covers files older than version 3.
	 */
	private ExpressedRegion next = null;

	private int version = -1;
	private Species species = Species.UNKNOWN;

	private final long totalReads;

	public ExpressionReaderGensearchNGS(final File in, final Chromosome chromosome, final long totalReads) throws IOException
	{
		this(new BufferedInputStream(new GZIPInputStream(new FileInputStream(in))), chromosome, totalReads);
	}

	private ExpressionReaderGensearchNGS(final InputStream in, final Chromosome chromosome, final long totalReads) throws IOException
	{
		reader = new DataInputStream(new BufferedInputStream(in));
		this.chromosome = chromosome;
		this.totalReads = totalReads;

		readHeader();
	}

	private String readString() throws IOException {
		// Mirrors the writer's writeString: a two-byte signed length, then that many bytes decoded
		// with the platform default charset.
		final short lenght = reader.readShort();
		final byte[] temp = new byte[lenght];
		reader.readFully(temp);

		return new String(temp);
	}

	private void readHeader() throws IOException {

		if (reader.readInt() != ExpressionWriterGensearchNGS.MAGIC_VALUE)
			throw new IOException("Input file is corrupt");

		version = reader.readInt();

		final String speciesName = readString();
		species = Species.getSpecies(speciesName);

		// Chromosome version from the header, read and discarded.
		reader.readInt();

		// Older files give no records, because next stays null and hasNext is false at once.
		if (version < 3)
		{
			Utils.warning("Expression file version is too old");
			return;
		}

		// chromosome name, not used
		readString();

		next = readExpression();
	}

	public int getVersion() {
		return version;
	}

	public Species getSpecies() {
		return species;
	}

	private ExpressedRegion readExpression() throws IOException
	{
		try
		{
			// readChar consumes two bytes, matching the writer's writeChar.
			final char typeID = reader.readChar();
			final ExpressedRegion.ExpressedRegionType type = ExpressedRegion.ExpressedRegionType.getById(typeID);

			final String name = readString();
			final String id = readString();

			final int start = reader.readInt();
			final int stop = reader.readInt();

			final ExpressedRegion region = new ExpressedRegion(type, chromosome, name, start, stop, totalReads);
			region.setId(id);
			region.setSubRegionsLength(reader.readInt());
			region.setAlignedSequences(reader.readInt());
			region.setProbableMismatch(reader.readInt());
			region.setExclusiveSequences(reader.readInt());

			return region;
		}
		catch (final EOFException e)
		{
			// An EOF anywhere, even partway through a record, ends reading here without an error,
			// so a truncated last record is dropped.
			return null;
		}
	}

	@Override
	public ExpressedRegion next() throws IOException {
		// Hands out the buffered record and reads ahead. After the end, further calls return null.
		final ExpressedRegion temp = next;
		next = readExpression();
		return temp;
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
