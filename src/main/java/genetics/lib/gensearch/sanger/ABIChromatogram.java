package genetics.lib.gensearch.sanger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class reads, parses, stores, and returns information about an ABI
 * format chromatogram.
 */
public class ABIChromatogram {

	private int[] basePosition;
	private int[] aTrace;
	private int[] cTrace;
	private int[] gTrace;
	private int[] tTrace;
	private int traceLength;
	private int seqLength;
	private char[] base;
	private String baseSequence;
	public static final int MagicNum = 1094863174; // 'ABIF' in ASCII as a big endian integer
	/**
	 * Either 0 or 128. It is set by isABI and added to every absolute offset read from the file.
	 */
	private int macJunk = 0;
	/**
	 * The directory pointer is read at this offset, and the record count 8 bytes before it.
	 */
	private static int absIndexBase = 26;
	private int indexBase;
	private int plocOffset;

	private byte[] traceData;

	private int data9Offset;
	private int data10Offset;
	private int data11Offset;
	private int data12Offset;
	private int sequenceOffset;
	private int fwoOffset;

	/**
	 * Constructor - takes input stream, and extracts the data
	 */
	public ABIChromatogram(InputStream IN) throws IOException {

		// Reads the whole stream and closes it.
		read(IN);

	}	// ************************************************* end constructor **

	/**
	 * Reads in an ABI chromatogram and sets global variables
	 */
	public void read(InputStream IN) throws IOException {

		DataInputStream dataIN = new DataInputStream(IN);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		//copy the whole input stream into baos
		BufferedInputStream bis = new BufferedInputStream(dataIN);
		int b;
		while ((b = bis.read()) >= 0) {
			baos.write(b);
		}
		bis.close();
		dataIN.close();
		baos.close();
		// All parsing below works on this in-memory copy.
		traceData = baos.toByteArray();

		// setting values based on traceData
		if (isABI()) {
			setIndex();
			setTraces();
			setSeq();
			setBasecalls();
		} else {
			System.out.println("[ABIChromatogram:read]: Not an ABI File");
		}

	}	// ***************************************************** end read() **

	/**
	 * Reads the index at the end of the ABI files to set the "absolute
	 * positions" of data. All the other functions rely on the ability to not
	 * only read the information in the file, but to find all the other
	 * information correctly.
	 */
	private void setIndex() {
		byte[] recNameArray = new byte[4]; // to hold record name for comparison
		int dataCounter = 0;
		int pbasCounter = 0;
		int plocCounter = 0;

		// read information from near the beginning of the file
		indexBase = getIntAt(absIndexBase + macJunk) + macJunk;
		int numRecords = getIntAt(absIndexBase - 8 + macJunk);

		// iterate through records at end of trace file
		for (int record = 0; record <= numRecords - 1; record++) {
			/**
			 * Directory entries are 28 bytes apart, and each begins with a 4-character name.
			 */
			getSubArray(recNameArray, indexBase + record * 28);
			String recName = new String(recNameArray);

			if (recName.equals("FWO_")) {
				// Stores the position of the field 20 bytes into the entry. FWO_ is read directly
				// there, while the other fields are resolved at the end of this method.
				fwoOffset = indexBase + record * 28 + 20;
			}

			if (recName.equals("DATA")) {
				// Only the 9th to 12th DATA entries, in file order, are kept; they hold the four
				// traces. PBAS and PLOC use their second occurrence.
				if (++dataCounter == 9) {
					data9Offset = indexBase + record * 28 + 20;
				}
				if (dataCounter == 10) {
					data10Offset = indexBase + record * 28 + 20;
				}
				if (dataCounter == 11) {
					data11Offset = indexBase + record * 28 + 20;
				}
				if (dataCounter == 12) {
					data12Offset = indexBase + record * 28 + 20;
				}
			}

			if (recName.equals("PBAS")) {
				if (++pbasCounter == 2) {
					sequenceOffset = indexBase + record * 28 + 20;
				}
			}
			if (recName.equals("PLOC")) {
				if (++plocCounter == 2) {
					plocOffset = indexBase + record * 28 + 20;
				}
			}
		}

		// Must run before the offsets are resolved below, because it reads the entries relative to
		// their directory positions.
		traceLength = getIntAt(data12Offset - 8);
		seqLength = getIntAt(sequenceOffset - 4);

		// Each trace sample takes 2 bytes, hence the half-length bound.
		if (traceLength < 0 || traceLength > traceData.length / 2
				|| seqLength < 0 || seqLength > traceData.length) {
			throw new IllegalArgumentException("ABI raw data file contains "
				+ "illegal values.");
		}

		// Turns each entry position into the absolute position of its data, shifted by macJunk.
		plocOffset = getIntAt(plocOffset) + macJunk;


		data9Offset = getIntAt(data9Offset) + macJunk;
		data10Offset = getIntAt(data10Offset) + macJunk;
		data11Offset = getIntAt(data11Offset) + macJunk;
		data12Offset = getIntAt(data12Offset) + macJunk;
		sequenceOffset = getIntAt(sequenceOffset) + macJunk;


	}	// ***************************************************** end setIndex() **

	/**
	 * Given the ABI basecall file index, returns the integer value at that
	 * "index" in the file.
	 */
	private int getIntAt(int pointer) {
		// Big-endian. Bytes past the end of traceData read as 0.
		int out = 0;

		byte[] temp = new byte[4];
		getSubArray(temp, pointer);

		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(temp));

			out = dis.readInt();
		} catch (IOException e) {
			throw new IllegalStateException("Unexpected IOException encountered " + "while manipulating internal streams.");
		}
		return out;

	} 	// ***************************************************** end getIntAt() **

	/**
	 * Reads the ABI traceData and extracts particular values of the four
	 * traces into numerical values.
	 */
	private void setTraces() {
		int[] pointers = new int[4];
		int[] datas = new int[4];
		char[] order = new char[4];

		datas[0] = data9Offset;
		datas[1] = data10Offset;
		datas[2] = data11Offset;
		datas[3] = data12Offset;

		for (int i = 0; i <= 3; i++) {
			// Four letters naming the base held by DATA 9 to 12, in that order.
			order[i] = (char) traceData[fwoOffset + i];
		}

		// The literal "ABIF" instead of base letters means DATA 9 to 12 are taken as A, C, G, T.
		// Any other letter throws.
		if (("" + order[0] + order[1] + order[2] + order[3]).equals("ABIF")) {
			System.out.println("ABIF");
			pointers[0] = datas[0];
			pointers[1] = datas[1];
			pointers[2] = datas[2];
			pointers[3] = datas[3];
		} else {
			for (int i = 0; i <= 3; i++) {
				switch (order[i]) {
				case 'A':
				case 'a':
					pointers[0] = datas[i];
					break;
				case 'C':
				case 'c':
					pointers[1] = datas[i];
					break;
				case 'G':
				case 'g':
					pointers[2] = datas[i];
					break;
				case 'T':
				case 't':
					pointers[3] = datas[i];
					break;
				default:
					throw new IllegalArgumentException("ABI raw data file contains "
						+ "illegal values.");
				}	// ********************************************** end switch **
			}	// ********************************************** end for i **
		}	// ************************************************ end else **

		aTrace = new int[traceLength];
		cTrace = new int[traceLength];
		gTrace = new int[traceLength];
		tTrace = new int[traceLength];

		byte[] traceBytes;
		DataInputStream dis;

		for (int i = 0; i <= 3; i++) {
			// Each sample is a signed 16-bit big-endian value.
			traceBytes = new byte[traceLength * 2];

			getSubArray(traceBytes, pointers[i]);

			dis = new DataInputStream(new ByteArrayInputStream(traceBytes));


			for (int x = 0; x <= traceLength - 1; x++) {
				try {
					if (i == 0) {
						aTrace[x] = (int) dis.readShort();
					}
					if (i == 1) {
						cTrace[x] = (int) dis.readShort();
					}
					if (i == 2) {
						gTrace[x] = (int) dis.readShort();
					}
					if (i == 3) {
						tTrace[x] = (int) dis.readShort();
					}
				} catch (IOException e) {
					throw new IllegalStateException("Unexpected IOException encountered "
						+ "while manipulating internal streams.");
				}
			}	// *************************************** end for x **
		}	// ******************************************* end for i **
	}	//**********************************************end setTraces() **


	/**
	 * loads a subarray of traceData into 'buffer', beginning at index
	 * 'traceDataOffset'
	 */
	private void getSubArray(byte[] buffer, int traceDataOffset) {
		for (int x = 0; x <= buffer.length - 1; x++) {
			// Bytes past the end of traceData are not copied. A negative offset copies nothing, so
			// the buffer keeps its previous contents, including a reused name buffer.
			if (traceDataOffset + x < traceData.length) {
				if (traceDataOffset > -1) {
					buffer[x] = traceData[traceDataOffset + x];
				}
			} else {
				break;
			}
		}

	}	// *********************************************** end getSubArray() **

	/**
	 * checks whether or not this is an ABI file.
	 */
	private boolean isABI() {
		char[] header = new char[4];

		// Only "ABI" is checked. Input shorter than 3 bytes, or shorter than 131 bytes without the
		// signature at 0, throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i <= 2; i++) {
			header[i] = (char) traceData[i];
		}

		if (header[0] == 'A' && header[1] == 'B' && header[2] == 'I') {
			return true;
		}

		//if it doesn't have the three letters, there may be
		//some extra junk we have to worry about - on the MacIntosh

		for (int i = 128; i <= 130; i++) {
			header[i - 128] = (char) traceData[i];
		}
		if (header[0] == 'A' && header[1] == 'B' && header[2] == 'I') {
			macJunk = 128;
			return true;
		}

		return false;

	}

	/**
	 * reads the ABI traceData and extracts values for the basecalls into a
	 * char array
	 */
	private void setSeq() {

		// The sum is computed as a long so a large offset plus length cannot wrap.
		if (seqLength > 0 && (sequenceOffset < 0
				|| (long) sequenceOffset + seqLength > traceData.length)) {
			throw new IllegalArgumentException("ABI raw data file contains "
				+ "illegal values.");
		}

		base = new char[seqLength];

		for (int x = 0; x <= seqLength - 1; x++) {
			// One base per byte.
			base[x] = (char) traceData[sequenceOffset + x];
		}

		baseSequence = new String(base);

	}	// ***************************************************** end setSeq() **

	/**
	 * Sets values for base positions. See: getBasePosition(int x)
	 */
	private void setBasecalls() {

		basePosition = new int[seqLength];
		// initialize new byte[] array to hold basecall positions...
		byte[] plocBytes = new byte[seqLength * 2];

		// fill byte array with Basecall information
		getSubArray(plocBytes, plocOffset);

		// conversion stream...
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(plocBytes));

		// convert to integer array
		for (int i = 0; i <= seqLength - 1; i++) {
			try {
				// Positions are read as signed 16-bit big-endian values.
				basePosition[i] = (int) dis.readShort();
			} catch (IOException e) {
				throw new IllegalStateException("Unexpected IOException encountered while manipulating internal streams.");
			}
		}
	}

	/**
	 * Accessor functions for raw data from ABI files
	 */
	public int getATrace(int x) {
		return aTrace[x];
	}

	public int getCTrace(int x) {
		return cTrace[x];
	}

	public int getGTrace(int x) {
		return gTrace[x];
	}

	public int getTTrace(int x) {
		return tTrace[x];
	}

	public int getTraceLength() {
		return traceLength;
	}

	public int[] getATrace() {
		return aTrace;
	}

	public int[] getCTrace() {
		return cTrace;
	}

	public int[] getGTrace() {
		return gTrace;
	}

	public int[] getTTrace() {
		return tTrace;
	}

	public char getBase(int x) {
		return base[x];
	}

	public char[] getBase() {
		return base;
	}

	public int getBasePosition(int x) {
		return basePosition[x];
	}

	public int[] getBasePosition() {
		return basePosition;
	}

	public String getSequence() {
		return baseSequence;
	}

	public String getComments() {
		return "";
	}

	/**
	 * Equals seqLength.
	 */
	public int getBaseNumber() {
		return base.length;
	}

	public String getVersion() {
		return "";
	}
        
        public String getDyeset() {
            String dyeset = "";
            char[] mob = new char[4];
            int pos = -1;
            int posStart = -1;
            
            // Input shorter than 5001 bytes returns an empty string.
            if(traceData.length < 5001) {
                System.out.println("ABIChromatogra337");
                return dyeset;
            }
            // Looks for ".mob" in the first 5000 positions. Setting i to 5000 stops at the first
            // match.
            for(int i = 0;i<5000;i++) {
                mob[0] = (char) traceData[i];
                mob[1] = (char) traceData[i+1];
                mob[2] = (char) traceData[i+2];
                mob[3] = (char) traceData[i+3];

                if(mob[0] == '.' && mob[1] == 'm' && mob[2] == 'o' && mob[3] == 'b') {
                    pos = i;
                    i = 5000;
                }
            }
            if(pos == -1) {
                //is this a new 310 dyeset file?
                dyeset = newDyeset();

                return dyeset;
            }
            // Scans back for a byte of 20 or 22. Index 0 is never checked.
            for(int i = pos;i>0;i--) {
                if(traceData[i] == 20 || traceData[i] == 22) {
                    posStart = i;
                    i = 0;
                }
            }
            if(posStart > 0) {
                // Covers posStart+1 through the end of ".mob", e.g. posStart 100 and pos 110 give
                // 13 characters, indices 101 to 113.
                char[] dyesetChar = new char[pos - posStart + 3];
                for(int i = posStart + 1;i<pos+4;i++) {
                    dyesetChar[i-posStart-1] = (char) traceData[i];
                }

                dyeset = new String(dyesetChar);
            }
            else dyeset = new3500Dyeset();

           return dyeset;
        }

    private String new3500Dyeset() {
        int posEnd = -1;
        int posStart = -1;
        String dyeset = "";

        try {
            // Uses the platform default charset.
            String traceDataString = new String(traceData);
            // Takes the text from 18 characters after the start of "MobilityFileName" through the
            // next ".mob". Any exception, such as a missing ".mob", logs a stack trace and returns
            // "".
            posStart = traceDataString.indexOf("MobilityFileName")+18;
            posEnd = traceDataString.indexOf(".mob",posStart)+4;
            dyeset = traceDataString.substring(posStart,posEnd);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return dyeset;

    }
        private String newDyeset() {
        int posEnd = -1;
        int posStart = -1;
        String dyeset = "";

        try {
            String traceDataString = new String(traceData);
            // Same as new3500Dyeset, but with "Mobility" and an offset of 25.
            posStart = traceDataString.indexOf("Mobility")+25;
            posEnd = traceDataString.indexOf(".mob",posStart)+4;
            dyeset = traceDataString.substring(posStart,posEnd);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return dyeset;
    }

}	//**************************************************** end ABIChromatogram
/* -- END OF FILE -------------------------------------------------------- */
