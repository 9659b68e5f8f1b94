/*
 * Reads tab-separated annotation rows into one or more lists of elements, keeping only rows whose
 * first column matches a chosen chromosome, and can also add a list built from variants. A source
 * file is split into a new list at each "track" line, and each list is named by that line's name=
 * value, or by the caller's name before any track line. The collection and names lists grow
 * together, so each list and its name share an index. isReady turns true after the first source
 * that opens or after any variant list, and close empties both lists and resets it.
 */
package genetics.lib.data.annotations.gff;

import genetics.lib.data.annotations.AnnotationCollection;
import genetics.lib.data.annotations.AnnotationElement;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class GFFFile implements AnnotationCollection
{
	
	/**
	 * Each entry is one list of elements; names always holds the same number of entries, with the
	 * name of list i at index i.
	 */
	private ArrayList<ArrayList<AnnotationElement>> collection;
	private ArrayList<String> names;
	private boolean valid;
	
	
	public GFFFile()
	{
		this.collection = new ArrayList<ArrayList<AnnotationElement>>();
		this.names = new ArrayList<String>();
		this.valid = false;
	}
	
	public void addSource(String file, String chromosome, String name)
	{
		// Rows read before any track line, or in a file with none, go into a list with this name.
		if(name==null) name = "GFF";
		if(chromosome==null) chromosome = "";
		// Lower-cased and every "chr" removed, not only a prefix; the first column of each line is
		// stripped the same way before it is compared.
		chromosome = chromosome.toLowerCase().replace("chr", "");
		try
		{
			ArrayList<AnnotationElement> elements = new ArrayList<AnnotationElement>();
			// When no local file is found, nothing is added and the ready flag is left as it was.
			File temp = Cache.getLocalFile(file, false, false, "");
			if(temp != null && temp.exists())
			{
				BufferedReader in = new BufferedReader(new FileReader(temp));
				String line = "";
				boolean useValue = false;
				while((line = in.readLine())!=null)
				{
					String[] tokens = line.split("\t");
					// At a track line, the elements gathered so far are stored under the current
					// name, but only if there are any. The name and score flag then change for the
					// rows that follow. For example, "track name=A", two rows, "track name=B", one
					// row gives two lists, A and B.
					if(line.matches("track(\\s.*)?"))
					{
						// Split again on whitespace so that the key=value words of the track line
						// can be found.
						tokens = line.split("\\s+");
						if(elements.size()>0)
						{
							collection.add(elements);
							names.add(name);
							elements = new ArrayList<AnnotationElement>();
						}
						// The score flag holds for every element until the next track line.
						useValue = line.contains("useScore=1");
						for(int i = 0; i < tokens.length; i++)
						{
							if(tokens[i].startsWith("name="))
							{
								// Only the "name=" text is removed, so any quotes around the value
								// stay in the name.
								name = tokens[i].replaceAll("name=", "");
							}
						}
					}
					tokens[0] = tokens[0].toLowerCase().replace("chr", "");
					// Columns four and five become the element bounds as written, and column three
					// becomes its name. A row whose start or end is not a number stops the whole
					// read through the catch below.
					if((tokens.length>=5)&&(chromosome.equals(tokens[0])))
					{
						AnnotationElement element = new AnnotationElement(Integer.parseInt(tokens[3]), Integer.parseInt(tokens[4]));
						element.setUseValue(useValue);
						element.setName(tokens[2]);
						elements.add(element);
					}
				}
				in.close();
				this.valid = true;
				// The last list is stored even when it is empty, so every file that opens adds at
				// least one list.
				collection.add(elements);
				names.add(name);
			}
		}
		catch(Exception e)
		{
			Utils.logException(e);
		}
	}

	/**
	 * Adds one collection of the variants, each a one-base element named by its change.
	 */
	public void addVariants(List<VariantGensearch> variants, String name)
	{
		ArrayList<AnnotationElement> elements = new ArrayList<AnnotationElement>();
		for(VariantGensearch variant : variants)
		{
			// Each variant covers one base, from its position to the next one. Its name is written
			// as reference, ">" and the observed base, for example "A>G".
			AnnotationElement element = new AnnotationElement(variant.getPosition(), variant.getPosition()+1);
			element.setName(variant.getReference()+">"+variant.getReality());
			elements.add(element);
		}
		// An empty variant list still adds a named, empty collection.
		this.valid = true;
		collection.add(elements);
		names.add(name);
	}

	@Override
	public int getCollections()
	{
		return collection.size();
	}
	
	@Override
	public String getCollectionName(int index)
	{
		return names.get(index);
	}
	
	@Override
	public int getElements(int index)
	{
		return collection.get(index).size();
	}
	
	@Override
	public AnnotationElement getElement(int collection, int index)
	{
		return this.collection.get(collection).get(index);
	}

	@Override
	public boolean isReady()
	{
		return valid;
	}

	@Override
	public String getName()
	{
		return "GFF Annotation";
	}
	
	@Override
	public void close()
	{
		this.collection.clear();
		this.names.clear();
		this.valid = false;
	}

}
