/*
 * Streams SNP records from a tab-separated text file, one record per line, after skipping a header
 * line. The constructor reads the first record ahead into next. The inner iterator then returns
 * that record and reads the following one, so hasNext only checks the look-ahead for null. A read
 * error is printed and then ends the stream just as end of file does.
 */
package genetics.apps.utilities.johann.snpReader;

import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;

public class JohannSNPReader implements Iterable<JohanSNP>{

	private final BufferedReader reader;
	/**
	 * Look-ahead record, which is null once the input is exhausted.
	 */
	private JohanSNP next=null;
	private final SNPIterator iterator;
	private final Species species;
	
	public JohannSNPReader(File source) throws IOException {
		species = new Human();
		reader = new BufferedReader(new FileReader(source));
		reader.readLine();
		next = readSNP();
		iterator = new SNPIterator();
	}

	private class SNPIterator implements Iterator<JohanSNP>{

		@Override
		public boolean hasNext() {
			return JohannSNPReader.this.next != null;
		}

		@Override
		public JohanSNP next() {
			JohanSNP current = JohannSNPReader.this.next;
			JohannSNPReader.this.next = readSNP();
			return current;
		}

		@Override
		public void remove() {
			
		}
		
	}
	
	@Override
	public Iterator<JohanSNP> iterator() {
		// Returns the same iterator instance on every call, so a second loop continues where the
		// first stopped.
		return iterator;
	}

	private JohanSNP readSNP(){
		String line = null;
		try {
			line = reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (line==null)
			return null;
		JohanSNP snp = new JohanSNP();
	
		// Columns used: 0 is the name, 2 the chromosome resolved against human HG18, and 3 the
		// position. Column 4 holds two allele letters, and each letter of column 6 marks its
		// allele as reference when it is 'A'.
		String[] parts = line.split("\t");
		snp.setName(parts[0]);
		snp.setPosition(Integer.parseInt(parts[3]));
		snp.setChromosome(species.getChromosome(parts[2], Human.Version.HG18.id));
		snp.setAlleleA(parts[4].charAt(0));
		snp.setAlleleB(parts[4].charAt(1));
		snp.setAReference(parts[6].charAt(0)=='A');
		snp.setBReference(parts[6].charAt(1)=='A');
		
		
		return snp;
	}
	
	public void close() throws IOException{
		reader.close();
	}
}
