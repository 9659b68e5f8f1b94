/*
 * Debug run that opens a fixed compressed file through the stream factory and prints its first
 * bytes as characters, in ten reads of up to 100 bytes.
 */
package genetics.apps.utilities.debug;

import genetics.lib.tools.compressed.CompressedFileInputStreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CompressedReadTest {

	private static File file = new File("/home/user/Data/compressedTest/read1-250.fq.filtered6921.fastq.filtered_2.fastq.tar.gz");
	
	public static void main(String[] args) {
		try {
			InputStream in = CompressedFileInputStreamFactory.getStream(file);
			byte[] temp = new byte[100];
			for (int i = 0; i < 10; i++){
				in.read(temp);
				for (byte b : temp) {
					// Each byte is cast straight to a char, so only single-byte text shows as
					// written.
					System.out.print((char)b);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
