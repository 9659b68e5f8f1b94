/*
 * Loads a Gensearch or Varscan variant file for one chromosome, or for all of them, into a sorted
 * list. load() calls loadFile, which reads an optional "##version=N" first line and then parses
 * each later line with the tab-separated readLine (version 0 or 1) or readLineCompact (version 2
 * and up). The version and the chromosome filter are set in loadFile before any line is parsed,
 * and readLineCompact reads both from fields. Lines that fail to parse or fail isValid are
 * skipped. The object reports ready only after a complete read.
 */
package genetics.lib.data.variants.gensearch;

import genetics.lib.data.variants.Variants;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.PolyPhen2;
import genetics.lib.resources.variants.data.SIFT;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Cache;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;

public class VariantsGensearch extends Variants {
	private final ArrayList<VariantGensearch> variants = new ArrayList<>();
	private boolean valid =false;
	private final Chromosome chromosome;
	private String chromosomeName;
	private final String sourceFile;
	/**
	 * Added to positions only for version-0 files, in readLine.
	 */
	private final int offset;
	/**
	 * Stays 0 when the first line is not a "##version=" header.
	 */
	private int version = 0;
	
	public VariantsGensearch(File file, Chromosome chromosome, int offset) {
		this(file.getAbsolutePath(),chromosome, offset);
	}
	
	public VariantsGensearch(String file, Chromosome chromosome, int offset) {
		this.chromosome = chromosome;		
		this.sourceFile = file;
		this.offset = offset;
	}
	
	@Override
	public void load() {		
		loadFile(sourceFile,chromosome);				
	}	

	/**
	 * Parses a Varscan-style line of at least 12 columns and returns null if the line has a wrong
	 * chromosome, a token that is a single NUL character, or any parse error. Column 0 has "chr"
	 * removed and is lowercased before the chromosome filter compares it.
	 */
	public static VariantGensearch readLine(String line, String chromosomeName, int version, int offset) {
		String[] tokens = line.split("\\t", -1);
		tokens[0] = tokens[0].toLowerCase().replace("chr", "");
		
		if(tokens.length<12 || !(chromosomeName.isEmpty() || chromosomeName.equals(tokens[0])) ) {
			return null;
		}	
		try {
			for(int i=0; i<tokens.length;i++)
			{
				if(tokens[i].length()==1)
					if(tokens[i].charAt(0)== 0) {
						return null;
					}
					
				tokens[i]=tokens[i].trim();	
			}
			
			int position = Integer.parseInt(tokens[1])-1;
			if(version==0) //version 0 positions are shifted by the offset
				position+=offset;
			VariantGensearch var = new VariantGensearch(position);
			
			if(chromosomeName.isEmpty())
				var.setChromosome(tokens[0]);
			
			// The last character of column 6 is removed before parsing, so "45.5%" gives a
			// frequency of 0.455.
			String probability = tokens[6].substring(0, tokens[6].length()-1);
			var.setFrequency( Double.parseDouble(probability)/100.0);			
			
			int reads = Integer.parseInt(tokens[5]);
			// A -1 in column 4 means that per-strand reads, coverage and quality are present in
			// columns 7 to 11. Otherwise total coverage is estimated from the reads, so 10 reads
			// at 0.25 gives floor(40.0) = 40.
			if(Integer.parseInt(tokens[4])==-1) {
				var.setReads(1, Integer.parseInt(tokens[9]));
				var.setReads(2, Integer.parseInt(tokens[10]));
				var.setCoverage(1, Integer.parseInt(tokens[7]));
				var.setCoverage(2, Integer.parseInt(tokens[8]));
				var.setQuality(Double.parseDouble(tokens[11]));
			} else {
				var.setReads(0, reads);
				var.setCoverage(0, (int)Math.floor(reads/var.getFrequency()));
			}
			
			if(tokens[3].contains("/"))
				tokens[3] = tokens[3].substring(tokens[3].indexOf("/")+1);
			
			// A deletion "-GC" over reference A becomes reference "NGC" and reality "N", one base
			// further on. An insertion "+TT" after A becomes reality "ATT".
			if(tokens[3].startsWith("-")) {
				tokens[2]="N"+tokens[3].substring(1);
				tokens[3]= "N";
				var.setPosition(var.getPosition()+1);
			}
			else if(tokens[3].startsWith("+"))
				tokens[3]=tokens[2]+tokens[3].substring(1);
			
			var.setReference(tokens[2]);
			var.setReality(tokens[3]);
				
			return var;
			
		} catch (Exception e) {
			return null;
		}			
	}
	
	/**
	 * Parses the compact format that GensearchVariantsWriter produces. Each newer version adds
	 * columns that are read only when the earlier ID column is not empty. The chromosome matches
	 * exactly, or with "chr" removed from the token and case ignored.
	 */
	private VariantGensearch readLineCompact(String line) {		
		String[] tokens = line.split("\\t", -1);
		
		if(tokens.length<9 || !(chromosomeName.isEmpty() || chromosomeName.equals(tokens[0]) || chromosomeName.toLowerCase().equals(tokens[0].toLowerCase().replace("chr", "")) )  )
			return null;
			
		try {
			for(int i=0; i<tokens.length;i++)
			{
				if(tokens[i].length()==1)
					if(tokens[i].charAt(0)== 0) {
						return null;
					}
					
				tokens[i]=tokens[i].trim();	
			}
			int position = Integer.parseInt(tokens[1])-1;
		
			VariantGensearch var = new VariantGensearch(position);			
			var.setReads(1, Integer.parseInt(tokens[6]));
			var.setReads(2, Integer.parseInt(tokens[7]));
			var.setCoverage(1, Integer.parseInt(tokens[4]));
			var.setCoverage(2, Integer.parseInt(tokens[5]));
			var.setQuality(Double.parseDouble(tokens[8]));
			if(version>=4) {
				String id = tokens[9];
				if(!id.isEmpty()) {
					if(id.equals("."))
						id="";
					var.setID(id);	
					
					if(id.equalsIgnoreCase("rs397507615"))
						System.out.println("DEBUG");
					if(version>=5) {
						int clinSig = Utils.parseInt( tokens[10], ClinicalSignificance.EMPTY.clinsig);
						if(clinSig != ClinicalSignificance.EMPTY.clinsig)
							var.setClinicalSignificance(ClinicalSignificance.getByClinSig(clinSig));
						
						if(version>=6) {
							String siftString = tokens[11];
							if(!siftString.isEmpty()) {
								if(siftString.equals("."))
									var.setSiftPrediction(SIFT.Unknown);	
								else
									var.sift = Utils.parseShort(siftString, (short) -1);
							}
							
							String poly2String = tokens[12];
							if(!poly2String.isEmpty()) {
								if(poly2String.equals("."))
									var.setPolyPhen2Prediction(PolyPhen2.Unknown);	
								else 
									var.polyphen2 = Utils.parseShort(poly2String, (short) -1);
							}
							
							double maf = -1;
							if(tokens[13].equals("."))
								maf = Double.NEGATIVE_INFINITY;
							else
								maf = Utils.parseDouble(tokens[13], -1);
														
							var.setPopulationFrequency(maf);
						}
					}
				}
			}
			
			// Computed from the strand counts set above. The double cast makes zero coverage give
			// NaN or infinity rather than an exception.
			var.setFrequency( (double)var.getReads(0)/var.getCoverage(0));
			
			int slashIndex = tokens[3].indexOf('/');
			if(slashIndex>-1)
				tokens[3] = tokens[3].substring(slashIndex+1);
						
			// Files before version 3 use Varscan's "-" and "+" notation. A "-" allele is moved
			// forward by 2 here and moved back by 1 below if isDeletion reports true, so it ends
			// one past the parsed position, as in readLine.
			if(version<3) {
				if(tokens[3].startsWith("-")) {
					tokens[2]="N"+tokens[3].substring(1);
					tokens[3]= "N";
					var.setPosition(var.getPosition()+2);
				}
				else if(tokens[3].startsWith("+"))
					tokens[3]=tokens[2]+tokens[3].substring(1);
			}
			
			var.setReference(tokens[2]);
			var.setReality(tokens[3]);
			
			if(version<3) {
				if(var.isDeletion()) 
					var.setPosition(var.getPosition()-1);
			}
									
			if(chromosomeName.isEmpty())
				var.setChromosome(tokens[0].toLowerCase().replace("chr", ""));
			return var;
			
		} catch (Exception e) {
			// The column header line fails integer parsing of "Position" and is skipped without
			// logging, as are the header lines of old-format files.
			if(!line.startsWith("Chrom")) {
				Utils.logException(e);
				Utils.info(line);
			}		
			return null;
		}			
	}
	
	private void loadFile(String file, Chromosome chromosome) {
		// A null or invalid chromosome, or one named "null", gives an empty name, which turns the
		// chromosome filter off.
		if(chromosome != null && chromosome.isValid())
			chromosomeName = chromosome.getName();
		else
			chromosomeName="";
		
		if(chromosomeName.equals("null"))
			chromosomeName="";		
		
		try {
			File temp = Cache.getLocalFile(file, false, false,"");
			// A file that is missing or cannot be resolved leaves the object not ready and the
			// list empty.
			if(temp==null || !FileTools.exists(temp)) {                    		
				valid = false;
				return;                    		
			}
			
			BufferedReader in = new BufferedReader(new FileReader(temp));

			//version
			String start =	in.readLine();
			// When the first line is not a version header it is consumed without being parsed as a
			// variant.
			if(start != null && start.startsWith("##version="))
				version = Integer.parseInt(start.replace("##version=", ""));
			
			String line = "";
                   
			while((line = in.readLine()) != null) {
				VariantGensearch var = null;
				
				if(version<=1)
					var = readLine(line, chromosomeName, version, offset);
				else
					var = readLineCompact(line);
				
				if(var!=null && isValid(var))
					variants.add(var);
			}
			in.close();
			// Set only after the whole file has been read. An exception is logged and leaves
			// isReady false while keeping any variants already added, unsorted.
			valid = true;
			Collections.sort(variants);						
				
		} catch (Exception e) {
			Utils.logException(e);
		}		
	}
	
	@Override
	public int getCount() {
		return variants.size();
	}

	@Override
	public ArrayList<VariantGensearch> getAll() {
		// Returns the internal list itself, so changes made by callers, and clear(), affect this
		// object's contents.
		return variants;
	}

	@Override
	public boolean isReady() {
		return valid;
	}

	@Override
	public String getName() {
		return "Varscan Variants";
	}

	@Override
	public Chromosome getChromosome() {
		return chromosome;
	}
	
	@Override
	public void clear() {
		variants.clear();
	}
	
	@Override
	public File getSource() {
		// Builds a new File from the stored path, which is already absolute when the File
		// constructor was used.
		return new File(sourceFile); 
	}

	@Override
	public boolean isUpdateable() {
		return true;
	}
}
