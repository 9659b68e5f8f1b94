/*
 * Writes the collected variants to a comma-separated file. The file holds two metadata rows for
 * subject, phenotype and validation, then a blank line, then a header row from titles, then one
 * row per variant in insertion order with columns matching titles. Entries remain after submit
 * until clearEntries is called.
 */
package genetics.lib.tools.report.csv;

import genetics.lib.data.variants.VariantStored;
import genetics.lib.tools.enums.ValidationState;
import genetics.lib.tools.report.Reporter;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReportCSV extends Reporter {	
	private final String file;
	private final ArrayList<VariantStored> entries = new ArrayList<VariantStored>();
	private final String[] titles = { "Validation", "Chromosome", "Position", "Genomic", "Coding", "Protein", "Frequency", "Gene", "Prediction", "Type", "Known", "MAF", "Zygosity", "Sanger Files" };
	/**
	 * Root-locale symbols keep '.' as the decimal separator whatever the default locale is; at
	 * most three fraction digits are kept, so 0.12345 prints as 0.123 and 0.5 prints as 0.5.
	 */
	private final DecimalFormat dF = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)); 
	private final static char SEPARATOR = ',';

	
	public ReportCSV( String file ) {
		this.file = file;
	}
	
	/**
	 * Joins the values with the separator and adds none after the last, so [a, b, c] becomes
	 * "a,b,c"; each value is written as it is.
	 */
	public String createLine( List<String> list ) {
		String line = "";
		for ( int i = 0; i < list.size(); i++ ) {
			line += list.get(i);
			if ( i != list.size() - 1)
				line+=SEPARATOR;
		}
		return line;
	}

	/**
	 * Neutral maps to an empty cell, and every other state maps to its display name.
	 */
	private static String getValidationName(ValidationState validation) {
		if ( validation != ValidationState.Neutral )
			return validation.getName();

		return "";
	}
	
	@Override
	public void submit() {
		try {
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file));			
			List<String> temp = new ArrayList<String>();
			temp.add("ID");
			temp.add(id);
			temp.add("Name");
			temp.add(name);
			temp.add("Gender");
			temp.add(gender);
			out.write(createLine(temp) + "\n");
			
			temp.clear();
			temp.add("Phenotype");
			temp.add(phenotype);
			temp.add("Validated");
			temp.add(getValidationName(validation));
			out.write(createLine(temp) + "\n");
			
			temp.clear();
			
			out.write("\n");
			
			for ( String title : titles )
				temp.add(title);

			out.write(createLine(temp) + "\n");
			
			temp.clear();
			
			VariantStored var;
			for ( int i = 0; i < entries.size(); i++ ) {
				var = entries.get(i);
				temp.add(getValidationName(var.getValidationState()));				
				temp.add(""+ var.getChromosomeName());
				temp.add(""+ var.getPosition());
				temp.add(getVariantName(var));								
				temp.add(var.getCodingHGVS());
				temp.add(var.getProteinHGVS());
				temp.add(dF.format(var.getFrequency()));
				// When there is a transcript, the Gene cell reads gene-transcript, for example
				// G1-T1; otherwise it holds just the gene name.
				if (!var.getTranscript().isEmpty())
					temp.add(getGeneName(var)+"-"+var.getTranscript());
				else
					temp.add(getGeneName(var));
				temp.add(getConsquenceName(var));
				temp.add(var.getType().name);
				temp.add(getKnownStatus(var));
				temp.add(""+ var.getPopulationFrequency());
				temp.add(getZygosityName(var));
				// The Sanger Files column holds only how many files are attached, not their names.
				temp.add(""+ var.getSangerFiles().size());
				out.write(createLine(temp) + "\n");
				temp.clear();
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addEntry(VariantStored entry) {
		entries.add(entry);
	}

	@Override
	public void clearEntries() {
		entries.clear();
	}
}
