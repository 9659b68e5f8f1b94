/*
 * Builds Raw454Records by pairing a FASTA file with an optional file of space-separated numeric
 * scores. Each readEntry call scans the FASTA file to the next '>' header and joins the letter
 * lines after it. It then searches the score file forward, inside a bounded mark window, for a
 * header ending with the same name and converts the score lines that follow. Reads with missing
 * scores are padded. The constructor reads the first entry as lookahead, next() returns it and
 * reads another, and progress is FASTA characters consumed over the file size.
 */
package genetics.lib.data.sequences.raw454;

import genetics.lib.data.sequences.fastq.RawDataReader;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Raw454Reader implements RawDataReader {

	private BufferedReader inFasta;
	private BufferedReader inQuality;
	private Raw454Record next;
	private long readCharacters = 0;
	boolean endOfFile = false;
	private long totalLength = 0;

	private static final int BUFFER_SIZE = 1024 * 8;
	private static final int DEFAULT_QUALITY = 30;

	public Raw454Reader(String fasta, String quality) {
		this(new File(fasta), new File(quality));
	}

	public Raw454Reader(File fasta, File quality) {
		totalLength = fasta.length();
		try{
			inFasta = new BufferedReader(new FileReader(fasta), BUFFER_SIZE);
		}
		catch(Exception e){
			Utils.logException(e);
		}
		try{
			inQuality = new BufferedReader(new FileReader(quality), BUFFER_SIZE);
		}
		catch(Exception e){
			inQuality = null;
		}

		next = readEntry();
	}

	@Override
	public void close() throws IOException {
		inFasta.close();
		if(inQuality != null){
			inQuality.close();
		}
	}

	private boolean isCharacter(char c){
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	private boolean isNumber(char c){
		return c >= '0' && c <= '9';
	}

	private void updateReadCharacters(String line){
		if(line != null){
			readCharacters += line.length();
		}
	}

	private Raw454Record readEntry(){

		Raw454Record record = new Raw454Record();
		record.setValid(false);

		try{

			// Loops again when a header has no sequence lines, since such a record is left
			// invalid.
			while(!record.isValid()){

				if(endOfFile){
					return record;
				}

				String fastaHeader = null;

				//reading a sequence
				while((fastaHeader = inFasta.readLine()) != null){

					if(!fastaHeader.isEmpty() && fastaHeader.charAt(0) == '>'){
						break;
					}
					updateReadCharacters(fastaHeader);
				}

				if(fastaHeader == null){
					return record;
				}
				updateReadCharacters(fastaHeader);
				fastaHeader = fastaHeader.substring(1);

				String read = "";
				String line = null;
				// The mark is renewed before each line so reset() rewinds to the line that ended
				// the sequence, normally the next '>' header, leaving it for the next call.
				inFasta.mark(1000);

				while((line = inFasta.readLine()) != null){

					if(line.isEmpty() || isCharacter(line.charAt(0))){

						inFasta.mark(1000);
						read = read + line;

						updateReadCharacters(line);
					}
					else{
						break;
					}
				}

				if(line == null){
					endOfFile = true;
				}

				inFasta.reset();

				String qualHeader = "";
				int maxSequences = 50;

				StringBuffer quality = new StringBuffer();

				if(inQuality != null){

					final int markLimit = BUFFER_SIZE * maxSequences;
					int searched = 0;
					inQuality.mark(markLimit);
					while((qualHeader = inQuality.readLine()) != null){

						// Adds 2 per line as an estimate for the line terminator.
						searched += qualHeader.length() + 2;

						if(!qualHeader.endsWith(fastaHeader)){

							// Give up before the mark limit is passed so reset can still rewind.
							if(searched > markLimit - BUFFER_SIZE){
								maxSequences = -1;
							}

							// After 51 non-matching headers or past the byte limit, the score loop
							// below is skipped and reset() rewinds, so the record gets only
							// padding.
							if(maxSequences < 0){
								break;
							}

							if(qualHeader.length() > 0){
								if(qualHeader.charAt(0) == '>'){
									maxSequences--;
								}
							}
							else{
								break;
							}
						}
						else{
							break;
						}
					}

					while(maxSequences >= 0 && (line = inQuality.readLine()) != null){

						if(!line.isEmpty() && isNumber(line.charAt(0))){
							quality.append(convertQuality(line));
							// Marking after each score line makes reset() leave the following
							// header unread.
							inQuality.mark(1000);
						}
						else{
							break;
						}
					}
					try{
						inQuality.reset();
					}
					catch(Exception e){
					}
				}

				// '?' is 30 in the +33 encoding, the same as DEFAULT_QUALITY; surplus scores are
				// kept.
				final int missing = read.length() - quality.length();

				for(int i = 0 ; i < missing ; i++){
					quality.append('?');
				}

				record.setRead(read);
				record.setQuality(quality.toString());
				record.setHeader(fastaHeader);
				record.setValid(read.length() > 0);
			}
			return record;
		}
		catch(Exception e){
			Utils.logException(e);
			record.setIncomplete(true);
		}
		return record;
	}

	public static String convertQuality(String line){

		StringBuffer quality = new StringBuffer();
		String[] numbers = line.split("[ ]+");
		for(String number : numbers){
			// Each score gets +33 and is capped at 73, e.g. "20 45" gives '5' and then 78 capped
			// to 'I'.
			quality.append((char) Math.min(73, Utils.parseInt(number, DEFAULT_QUALITY) + 33));
		}
		return quality.toString();
	}

	@Override
	public Raw454Record next() {
		Raw454Record temp = next;
		next = readEntry();
		return temp;
	}

	@Override
	public boolean hasNext() {
		return next != null && next.isValid();
	}

	@Override
	public double getAdvancement() {
		// Line terminators are not counted in readCharacters.
		return (double) readCharacters / (double) totalLength;
	}

	@Override
	public boolean hasErrors() {
		if(next == null){
			return false;
		}
		// True when the lookahead record was cut short by an exception inside readEntry.
		return next.isIncomplete();
	}

	@Override
	public File getFile() {
		return null;
	}
}
