/*
 * Reads a tab-separated custom variant export and turns each usable line into a VariantStored, one
 * record ahead of the caller. The constructor reads the first record, and next() hands out the
 * buffered record and reads the following one, so hasNext() is a plain null check. readNext skips
 * comment lines, short lines and lines whose column 1 is not a genomic "NC_" name with a known
 * chromosome. It builds each record from the genomic position, zygosity, pathogenic flag, coding
 * name, save date and reference or inserted sequence, and drops any record left with neither
 * sequence.
 */
package genetics.lib.data.variants.custom;

import genetics.lib.data.variants.VariantReader;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.HGVSDNA;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class CustomVariantsReader implements VariantReader {
	final private Species species = Species.getSpecies("Human");
	private final BufferedReader in;
	private VariantStored next;	

	public CustomVariantsReader (String file) throws IOException {
		in = new BufferedReader(new FileReader(file));
		
		next = readNext();
	}
		
	/**
	 * Returns the next record that has a reference or reality sequence, or null at end of file,
	 * and does not close the reader.
	 */
	private VariantStored readNext() throws IOException {
		String line = null;
		 
		 while((line = in.readLine()) != null ) {
			 if(line.startsWith("#"))
				 continue;
			
			 // Limit -1 keeps trailing empty fields so parts[8] exists. A non-comment line with
			 // fewer than nine columns is skipped, even if its column 1 is an "NC_" name.
			 String[] parts = line.split("\t", -1); 
			 if(parts.length < 9)
				 continue;
			 
			 String hgvsName = parts[1]; //NC_000001.10:g.44200747_44200760del
			 
			 if(hgvsName.startsWith("NC_")) {
				int split = hgvsName.indexOf(":");
				if(split>0) {
					 String variantShort = hgvsName.substring(split+1);//g.44200747_44200760del
					 // The stored position is one lower than the parsed HGVS coordinate;
					 // GensearchVariantsWriter adds the 1 back when it writes a line.
					 int position = HGVSDNA.parseGlobalHGVS(variantShort);
					 Chromosome chromosome = Species.getChromosomeNCBI( hgvsName.substring(0,split));
					 // An accession that Species cannot map is printed and skipped, and reading
					 // continues with the next line.
					 if(chromosome != null ) {
						 VariantStored variant = new VariantStored(position - 1);
						 variant.setChromosome(chromosome.getName());
						 
						 // Any other zygosity text leaves the frequency at the VariantStored
						 // default.
						 if(parts[2].equals("heterozygous"))
							 variant.setFrequency(0.5);
						 else if(parts[2].equals("homozygous"))
							 variant.setFrequency(1);
	
						 String type = parts[8];
						 
						 if(type.equalsIgnoreCase("pathogenic")) {
							 variant.setMarked( VariantGensearch.MarkedType.Mutation );
						 }
											
						//coding name follows the first colon
						int codingTemp = parts[0].indexOf(":");
						if(codingTemp>=0)
							variant.setCodingHGVS(parts[0].substring(codingTemp+1));
						
						 if(!parts[4].isEmpty()) {
							try {
								// Uses the df field; a text that does not match its pattern only
								// prints a stack trace, and the record is still returned without a
								// save time.
								Date date = df.parse(parts[4]);
								variant.setSaveTime(date.getTime());
													
							} catch (ParseException e) {
								e.printStackTrace();
							}
						 }
						 
						 String phenotype = parts[3];
						 
						 // Without "dup" in the genomic name, both sequences come from HGVSDNA; a
						 // deletion written only as a range gets neither sequence there, which the
						 // block below fills in.
						 if(variantShort.lastIndexOf("dup")<0 ) {
								variant.setReference(HGVSDNA.getReference(variantShort));
								variant.setReality(HGVSDNA.getReality(variantShort));
								
								
								int delPos = variantShort.indexOf("del");
								if(delPos>=0) {
									if(variant.getReality().isEmpty() && variant.getReference().isEmpty()) {
										//deletion given only as a range: fill the reference with N
										int point = variantShort.indexOf(".");
										int underScore = variantShort.indexOf("_");										
										if(point>=0 && underScore>=0) {
											int start = Utils.parseInt(variantShort.substring(point+1, underScore),-1);
											int end = Utils.parseInt(variantShort.substring(underScore+1, delPos),-1);
											
											// For g.44200747_44200760del this builds a reference
											// of 44200760-44200747+1 = 14 'N' bytes.
											if(start!=-1 && end!=-1 && end>start) {
												byte[] filler = new byte[end-start+1]; 
												Arrays.fill(filler, (byte)78);
												variant.setReference( new String(filler));
											}
										}
										
									}
								}
								
								
						 }
						 else {
							 //duplicated sequence is taken from the custom name after "dup"
							 String customName = parts[0];
							 // Spaces are removed first so that a name like "c.123 dupAG" still
							 // yields "AG" after the last "dup".
							 customName = customName.replaceAll(" ", "");
							 int dupIndex = customName.lastIndexOf("dup");
							 variant.setReality(customName.substring(dupIndex+3));
						 }
						 
						 // A record with both sequences empty is logged as a warning together with
						 // its source line, and the loop moves on instead of returning it.
						 if(!variant.getReality().isEmpty() || !variant.getReference().isEmpty())
							 return variant;
						 
						 Utils.warning("Variant parsing error:");
						 Utils.warning(line);
						 
					 } else {
						 System.out.println(hgvsName.substring(0,split));
					 }
				}
				else {
					 System.out.println(hgvsName);
				}
			 } else {
				 System.out.println(hgvsName);
			 }
		 }
		 
		return null;		
	}

	@Override
	public VariantStored next() throws IOException {
		// Look-ahead: the record already read is returned and the following one is buffered, so an
		// IOException can come from reading ahead.
		VariantStored temp = next;
		next = readNext();
		return temp;
	}

	@Override
	public boolean hasNext() {
		return next!=null;
	}

	@Override
	public void close() throws IOException {
		in.close();		
	}

	@Override
	public double getProgress() {
		// Progress is not tracked and is always reported as 0.
		return 0;
	}
	
	/**
	 * Instance field initializers run before the constructor body, so df already exists when the
	 * constructor's first readNext call parses a date. Its pattern expects English day and month
	 * names, a 24-hour time in the 1 to 24 "kk" form and a time-zone name.
	 */
	final DateFormat df = new SimpleDateFormat( "EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
	
	public static void main(String[] args) throws IOException
	{
		CustomVariantsReader reader = new CustomVariantsReader( "/meda/dataShared/NGS/Export LDLR Mut-Data-GNS-0515version3.txt" );

		while(reader.hasNext())
		{
			VariantStored variant = reader.next();
			if(variant.getReality().isEmpty() && variant.getReference().isEmpty())
				System.out.println(variant);
		}
		reader.close();
	}


}
