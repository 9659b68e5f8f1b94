/*
 * Supplies SIFT and PolyPhen2 predictions for one chromosome from a locally cached prediction
 * table, downloading the table file on first use. The constructor loads the whole file into a
 * DbnsfpCollection, and each lookup shifts the variant position by a fixed offset before querying
 * it. Results are written straight into the variant and tagged with this source's id.
 */
package genetics.lib.resources.variants.info.dbnsfp;

import genetics.lib.data.genes.Transcript;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.PolyPhen2;
import genetics.lib.resources.variants.data.SIFT;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.info.VariantInfo;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VariantInfoDBNSFP implements VariantInfo
{

	private DbnsfpCollection collection;
	private static final String DATA_FOLDER =  "cache" + File.separatorChar + "DBNSFP" + File.separatorChar;
	private static final String DATA_URL = "http://data.example/genetics/dbnsfp/"; 
	private int offset;
	
	/**
	 * Loads the prediction data of the chromosome, downloading it first if it is not cached.
	 * @param chromosome
	 * @param offset
	 */
	public VariantInfoDBNSFP(Chromosome chromosome, int offset) 
	{
		// The file name is built from the chromosome name, so each chromosome gets its own cache
		// file.
		new File(DATA_FOLDER).mkdirs();
		String fileName = "dbNSFP1.3."+ "chr" + chromosome.getName()+".highlyCompressedFiltered";
		File dataFile = new File(DATA_FOLDER + fileName);
		Utils.info("Check if file exists: " + dataFile.getAbsolutePath());
		if (!dataFile.exists())
		{
			Utils.info("Download prediction from " + DATA_URL + fileName);
			try
			{
				// A failed download is only logged; the collection then cannot read the file and
				// comes out empty.
				Cache.getFile(DATA_URL + fileName,dataFile, null);
			}
			catch (IOException e)
			{
				Utils.warning("Could not download DBNSFP file");
				Utils.logException(e);
			}
		} 
		
		collection = new DbnsfpCollection(dataFile);
		if (!collection.isValid())
		{
			Utils.info("Delete VariantInfoDBNSFP file");
			// Removing an unreadable file makes the next construction download it again instead of
			// reusing it.
			dataFile.delete();
		}
		this.offset = offset;
	}
	
	@Override
	public void getInformationSlow(int position, VariantGensearch variant, List<Transcript> transcripts)
	{
		// Only runs while at least one prediction is still Unchecked, and then overwrites both
		// predictions and both scores.
		if (variant.getSiftPrediction() == SIFT.Unchecked || variant.getPolyPhen2Prediction() == PolyPhen2.Unchecked)
		{	
			// Example: position 1000 with offset 50 queries position 1049 for the variant's
			// getReality nucleotide.
			DbnsfpEntry entry = collection.getEntry(position + offset - 1, variant.getReality());
			if (entry != null) {
				variant.setPolyPhen2Prediction(entry.getPolyPhen2Prediction());
				variant.setPolyPhen2Score(entry.getPolyPhen2Score());
				variant.setSiftPrediction(entry.getSiftPrediction());
				variant.setSiftScore(entry.getSiftScore());		
				variant.setPredictionSource(getId());
			}
		}
	}
	
	@Override
	public boolean getInformationFast(int position, VariantGensearch base, List<Transcript> transcripts) 
	{
		// The data is held locally, so the slow lookup is used directly.
		getInformationSlow(position, base, transcripts);
		return false;
	}

	@Override
	public String getName() {
		return "dbNSFP";
	}

	@Override
	public String getDetailsUrl() {
		return "";
	}

	@Override
	public byte getId() {
		// Recorded as the prediction source on each variant this class fills.
		return 2;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	/**
	 * Nothing is released here; the table stays in memory as long as this object is reachable.
	 */
	@Override
	public void close() {
		
	}
	
}
