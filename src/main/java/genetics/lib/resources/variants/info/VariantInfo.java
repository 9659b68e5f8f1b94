package genetics.lib.resources.variants.info;

import genetics.lib.data.DataSource;
import genetics.lib.data.genes.Transcript;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.io.IOException;
import java.util.List;

/**
 * Interface for each external data source to retrive information about a variant.
 * Some of them store the information localy some of them have to be fetched from
 * remote. For convenience both algorithms are included.
 *
 */
public interface VariantInfo extends DataSource
{

	/**
	 * Fetches all information from the remote data source.
	 * @param position
	 * @param variant
	 * @param transcripts
	 */
	public void getInformationSlow(int position, VariantGensearch variant, List<Transcript> transcripts) throws IOException;
	
	/**
	 * Reads all information from a cached store if available. 
	 * Else nothing happens.
	 * @param position
	 * @param variant
	 * @param transcripts
	 * @return true, if there was relevant information found.
	 */
	public boolean getInformationFast(int position, VariantGensearch variant, List<Transcript> transcripts);
	
	/**
	 * @return The name of the provider.
	 */
	@Override
	public String getName();
	
	/**
	 * @return The link to a website with a description of the provider.
	 */
	public String getDetailsUrl();
	
	/**
	 * @return The unique positive id of the provider.
	 */
	public byte getId();
	
}
