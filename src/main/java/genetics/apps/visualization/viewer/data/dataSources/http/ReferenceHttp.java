/*
 * Reads a FASTA reference over HTTP for the inherited ReferenceBase logic. setup opens one
 * connection only to learn the content length, then calls parseHeader. Each setDataLocation opens
 * a fresh ranged request and marks its reader so lineEnd can rewind it, and readLine, closeData
 * and close act on that latest reader.
 */
package genetics.apps.visualization.viewer.data.dataSources.http;

import genetics.lib.data.reference.ReferenceBase;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReferenceHttp extends ReferenceBase {
	private URL referenceFile;
	private HttpURLConnection httpConnection;
	private BufferedReader reader;
	private int fileSize;
	private int lineEnd = -1;
	
	
	public ReferenceHttp(int offset) {
		super(offset);
		this.setMargin(400);
	}

	@Override
	public void setup(String filePath, String name, String gene) {
		try {
			referenceFile = new URL(filePath);
			
			httpConnection = (HttpURLConnection) referenceFile.openConnection();
			fileSize = httpConnection.getContentLength();
			parseHeader();
		} catch (Exception e) {
			Utils.logException(e);
		}
	}
	
	@Override
	protected int lineEnd() {	
		// Cached after the first call: the first line is read, the reader is rewound and skipped
		// past it, and the following \r and \n characters are counted, so "ACGT\r\n" gives 2 and
		// an empty stream gives 1.
		if(lineEnd == -1) {
			lineEnd = 0;
			try {
				reader.reset();
				String line = reader.readLine();
				int length = 0;
				
				if(line == null) {
					lineEnd = 1;
					return lineEnd;
				}
				length = line.length();
				reader.reset();
				reader.skip(length);
				for(int temp = reader.read(); (temp == '\r') || (temp == '\n'); temp = reader.read()) {
					lineEnd += 1;
				}
				
				reader.reset();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		return lineEnd;
	}
	
	@Override
	protected void setDataLocation(long position, int length) throws IOException {
		httpConnection = (HttpURLConnection) referenceFile.openConnection();
		httpConnection.addRequestProperty("Range", "bytes="+position+"-"+(position+length));
		this.reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
		// The mark limit equals the requested length, so reset in lineEnd only works while no more
		// than that many characters have been read.
		this.reader.mark(length);
	}
	
	@Override
	protected String readLine() throws IOException {
		return reader.readLine();
	}

	@Override
	protected void closeData() throws IOException {
		this.reader.close();
	}
	
	@Override
	public String getName() {
		return "Fasta HTTP Reference";
	}

	@Override
	public int getLength() {
		if(fileSize > 0) {
			long length = (long) fileSize;
			length -= fastaStart;
			// Drops one line-break group per full line: fileSize 1000, fastaStart 10,
			// fastaLineLength 60 and newLineLength 1 give 990 - 990/61 = 974.
			length -= length / ((fastaLineLength + newLineLength));
			return (int) length;
		}
		
		return 0;
	}

	@Override
	protected long fileSize() {
		return (long) fileSize;
	}

	@Override
	public void close() {
		try {reader.close();} catch (IOException e) {
			Utils.logException(e);
		}
	}
}
