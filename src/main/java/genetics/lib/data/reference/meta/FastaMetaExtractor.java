/*
 * Reads a FASTA file once at construction and keeps the text of each header line without its
 * leading '>', a run of consecutive header lines being joined with newlines into one entry. The
 * count and entries are then served from that list, indexed from 0.
 */
package genetics.lib.data.reference.meta;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FastaMetaExtractor implements ReferenceMetaExtractor {

	private List<String> headers = null;
	private File file;
	
	FastaMetaExtractor(File file) throws IOException {
		this.file = file;
		extract();
	}
	
	private void extract() throws IOException {
		headers = new ArrayList<>();

		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = null;
		boolean join = false;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith(">")) {
				/** Header line found; consecutive header lines are joined */
				String header = line.substring(1);
				
				if (join) {
					String temp = headers.get(headers.size()-1) + '\n' + header;
					headers.set(headers.size()-1, temp);
				} else {
					headers.add(header);
				}
				
				// join marks that the previous line was a header, so lines ">a", ">b", "ACGT",
				// ">c" give the entries "a\nb" and "c".
				join = true;
			} else {
				join = false;
			}
		}
		reader.close();
	}
	
	@Override
	public int getReferences() {
		return headers.size();
	}

	@Override
	public String getRawReferenceHeader(int index) {
		return headers.get(index);
	}

}
