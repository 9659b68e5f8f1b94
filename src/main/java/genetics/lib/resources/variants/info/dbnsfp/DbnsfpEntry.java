/*
 * Packs one prediction record into nine bytes: a big-endian position, a flag byte holding the
 * reference and alternative nucleotides plus the SIFT and PolyPhen2 prediction codes at two bits
 * each, and two scores scaled to signed shorts. The byte-array constructor and
 * getDbNSFPDataAsByteArray mirror each other, so a record written by one reads back through the
 * other. Entries are ordered by position, then by alternative nucleotide, which is the order that
 * DbnsfpCollection's binary search depends on.
 */
package genetics.lib.resources.variants.info.dbnsfp;

import genetics.lib.resources.variants.data.PolyPhen2;
import genetics.lib.resources.variants.data.SIFT;

import java.nio.ByteBuffer;

public class DbnsfpEntry implements Comparable<DbnsfpEntry>
{
	private String geneName = "";
	/**
	 * Scores are kept as fractions of Short.MAX_VALUE so that each one fits into two bytes of the
	 * record.
	 */
	private short siftScoreShort = 0;
	private short polyPhen2ScoreShort = 0;
	public static final int BYTE_ARRAY_SIZE = 9;
	private int position = -1;
	
	// AllInformation:
	// 0 = ref nucleotide 1st bit
	// 1 = ref nucleotide 2nd bit
	// 2 = alt nucleotide 1st bit 
	// 3 = alt nucleotide 2nd bit
	// 4 = siftPrediction 1st bit
	// 5 = siftPrediction 2nd bit
	// 6 = polyPhen2Prediction 1st bit
	// 7 = polyPhen2Prediction 2nd bit
	private byte allInformation = 0;
	
	/**
	 * Builds a search key: only the position and the alt bits are set, which is all that compareTo
	 * reads.
	 */
	public DbnsfpEntry (int position, String alt)
	{
		this.geneName = "";
		this.siftScoreShort = 0;
		this.polyPhen2ScoreShort = 0;
		this.allInformation = 0;
		this.setAltNucleotide(alt);
		this.position = position;
	}
	
	/**
	 * The position stays at its initial -1 here and must come from setPosition or from the
	 * argument to getDbNSFPDataAsByteArray. Score strings are parsed by Float, so a non-numeric
	 * value throws NumberFormatException.
	 */
	public DbnsfpEntry (String ref, String alt, String geneName, String siftScore, String siftPrediction, String polyPhen2Score, String polyPhen2Prediction)
	{
		this.allInformation = 0;
		this.setRefNucleotide(ref);
		this.setAltNucleotide(alt);
		this.setGeneName(geneName);
		this.setSiftScore(new Float (siftScore));
		this.setPolyPhen2Score(new Float (polyPhen2Score));
		this.setSiftPrediction(siftPrediction);
		this.setPolyPhen2Prediction(polyPhen2Prediction);
	}
	
	/**
	 * Creates an entry from its compressed byte form.
	 * 
	 * @param byteArray Position (4 bytes), all information (1 byte), SIFT score and PolyPhen2 score (2 bytes each).
	 */
	public DbnsfpEntry (byte[] byteArray)
	{
		// Byte 4 is the flag byte, and bytes 5-6 and 7-8 are the big-endian scores, matching the
		// write order in getDbNSFPDataAsByteArray.
		this.allInformation = byteArray[4];
		this.siftScoreShort = bytesToShort(new byte[]{byteArray[5], byteArray[6]});
		this.polyPhen2ScoreShort = bytesToShort(new byte[]{byteArray[7], byteArray[8]});
		this.position = DbnsfpEntry.hg19PositionFromCompressedData(byteArray);
	}

	public int getPosition()
	{
		return this.position;
	}
	
	public static int hg19PositionFromCompressedData(byte[] b)
	{
		// The three lower bytes are masked with 0xFF so their sign bit does not spread; the top
		// byte stays signed and carries the sign of the int. Example: bytes 00 01 00 FF give 65536
		// + 255 = 65791.
		return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
	}
	
	public static short bytesToShort(byte[] shortBytes) {
		return ByteBuffer.wrap(shortBytes).getShort();
	}

	/**
	 * Stores all data of this object into a byte array and returns that array.
	 * 
	 * @return Byte-Array that contains a compressed form of all data of this object.
	 */
	public byte[] getDbNSFPDataAsByteArray(int hg19Position)
	{	
		// ByteBuffer writes big-endian by default, giving 4 bytes of position, 1 flag byte and two
		// 2-byte scores, exactly BYTE_ARRAY_SIZE.
		ByteBuffer returnValue = ByteBuffer.allocate(BYTE_ARRAY_SIZE).putInt(hg19Position);
		returnValue.put(this.allInformation);
	    returnValue.putShort(this.siftScoreShort);
	    returnValue.putShort(this.polyPhen2ScoreShort);
	    return returnValue.array();
	}
	
	/**
	 * Sets the position
	 * @param position to be set. Will be an hg19 position
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public String getRefNucleotide()
	{
		String returnString = "";
		
		// Bit 0 and bit 1 both clear is A, bit 1 alone is C, bit 0 alone is G, and both set is T;
		// every pattern maps to a base, so an empty string is never returned.
		if (((this.allInformation & 1) << 0) == 0 && ((this.allInformation & 2) << 0) == 0)
		{
			returnString = "A";
		}
		if (((this.allInformation & 1) << 0) == 0 && ((this.allInformation & 2) << 0) != 0)
		{
			returnString = "C";
		}
		if (((this.allInformation & 1) << 0) != 0 && ((this.allInformation & 2) << 0) == 0)
		{
			returnString = "G";
		}
		if (((this.allInformation & 1) << 0) != 0 && ((this.allInformation & 2) << 0) != 0)
		{
			returnString = "T";
		}
		
		return returnString;
	}

	public void setRefNucleotide(String refNucleotide)
	{
		// Each case sets or clears both bits, so the previous base is fully overwritten; strings
		// other than A, C, G or T, in either letter case, leave the bits unchanged.
		if (refNucleotide.equalsIgnoreCase("A"))
		{
			this.allInformation = (byte)(this.allInformation & (byte)~1);
			this.allInformation = (byte)(this.allInformation & (byte)~2);
		}
		if (refNucleotide.equalsIgnoreCase("C"))
		{
			this.allInformation = (byte)(this.allInformation & (byte)~1);
			this.allInformation = (byte)(this.allInformation | (byte)2);
		}
		if (refNucleotide.equalsIgnoreCase("G"))
		{
			this.allInformation = (byte)(this.allInformation | (byte)1);
			this.allInformation = (byte)(this.allInformation & (byte)~2);
		}
		if (refNucleotide.equalsIgnoreCase("T"))
		{
			this.allInformation = (byte)(this.allInformation | (byte)1);
			this.allInformation = (byte)(this.allInformation | (byte)2);
		}
	}

	public String getAltNucleotide()
	{
		String returnString = "";
		
		// Same two-bit code as the reference nucleotide, held on bits 2 and 3 (values 4 and 8).
		if (((this.allInformation & 4) << 0) == 0 && ((this.allInformation & 8) << 0) == 0)
		{
			returnString = "A";
		}
		if (((this.allInformation & 4) << 0) == 0 && ((this.allInformation & 8) << 0) != 0)
		{
			returnString = "C";
		}
		if (((this.allInformation & 4) << 0) != 0 && ((this.allInformation & 8) << 0) == 0)
		{
			returnString = "G";
		}
		if (((this.allInformation & 4) << 0) != 0 && ((this.allInformation & 8) << 0) != 0)
		{
			returnString = "T";
		}
		
		return returnString;
	}

	public void setAltNucleotide(String altNucleotide)
	{
		if (altNucleotide.equalsIgnoreCase("A"))
		{
			this.allInformation = (byte)(this.allInformation & (byte)~4);
			this.allInformation = (byte)(this.allInformation & (byte)~8);
		}
		if (altNucleotide.equalsIgnoreCase("C"))
		{
			this.allInformation = (byte)(this.allInformation & (byte)~4);
			this.allInformation = (byte)(this.allInformation | (byte)8);
		}
		if (altNucleotide.equalsIgnoreCase("G"))
		{
			this.allInformation = (byte)(this.allInformation | (byte)4);
			this.allInformation = (byte)(this.allInformation & (byte)~8);
		}
		if (altNucleotide.equalsIgnoreCase("T"))
		{
			this.allInformation = (byte)(this.allInformation | (byte)4);
			this.allInformation = (byte)(this.allInformation | (byte)8);
		}
	}

	public String getGeneName()
	{
		return this.geneName;
	}

	public void setGeneName(String geneName)
	{
		this.geneName = geneName;
	}

	public float getSiftScore()
	{
		// Example: a stored 16383 reads back as 16383 / 32767 ≈ 0.49998.
		return  1.0f * this.siftScoreShort / Short.MAX_VALUE ;
	}
	
	public void setSiftScore(float siftScore)
	{
		// The cast truncates toward zero, so 0.5 becomes 16383.
		this.siftScoreShort = (short)(siftScore * Short.MAX_VALUE);
	}
	
	public float getPolyPhen2Score()
	{
		return 1.0f * this.polyPhen2ScoreShort / Short.MAX_VALUE;
	}
	
	public void setPolyPhen2Score(float polyPhen2Score)
	{
		this.polyPhen2ScoreShort = (short)(polyPhen2Score * Short.MAX_VALUE);
	}

	public SIFT getSiftPrediction()
	{
		SIFT returnValue = SIFT.Unknown;
		// Bits 4 and 5 (values 16 and 32): both clear is Deleterious, bit 5 alone is Unknown, bit
		// 4 alone is Tolerated, and both set is Unchecked; the setter never writes the both-set
		// pattern.
		if (((this.allInformation & 16) << 0) != 0 && ((this.allInformation & 32) << 0) != 0)
		{
			returnValue = SIFT.Unchecked;
		}
		if (((this.allInformation & 16) << 0) == 0 && ((this.allInformation & 32) << 0) == 0)
		{
			returnValue = SIFT.Deleterious;
		}
		if (((this.allInformation & 16) << 0) == 0 && ((this.allInformation & 32) << 0) != 0)
		{
			returnValue = SIFT.Unknown;
		}
		if (((this.allInformation & 16) << 0) != 0 && ((this.allInformation & 32) << 0) == 0)
		{
			returnValue = SIFT.Tolerated;
		}
		return returnValue;
	}
	

	public void setSiftPrediction(String siftPredictionStr)
	{
		// Accepts D, NA or T in either letter case; any other string leaves both bits as they
		// were.
		if (siftPredictionStr.equalsIgnoreCase("D"))
		{
			this.allInformation = (byte)(this.allInformation & (byte)~16);
			this.allInformation = (byte)(this.allInformation & (byte)~32);
		}
		if (siftPredictionStr.equalsIgnoreCase("NA"))
		{
			this.allInformation = (byte)(this.allInformation & (byte)~16);
			this.allInformation = (byte)(this.allInformation | (byte)32);
		}
		if (siftPredictionStr.equalsIgnoreCase("T"))
		{
			this.allInformation = (byte)(this.allInformation | (byte)16);
			this.allInformation = (byte)(this.allInformation & (byte)~32);
		}
	}

	public PolyPhen2 getPolyPhen2Prediction()
	{
		PolyPhen2 returnValue = PolyPhen2.Unknown;
		// Bits 6 and 7 (values 64 and 128): both clear is Probably_damaging, bit 7 alone is
		// Unknown, bit 6 alone is Benign, and both set is Possibly_damaging.
		if (((this.allInformation & 64) << 0) != 0 && ((this.allInformation & 128) << 0) != 0)
		{
			returnValue = PolyPhen2.Possibly_damaging;
		}
		if (((this.allInformation & 64) << 0) == 0 && ((this.allInformation & 128) << 0) == 0)
		{
			returnValue = PolyPhen2.Probably_damaging;
		}
		if (((this.allInformation & 64) << 0) == 0 && ((this.allInformation & 128) << 0) != 0)
		{
			returnValue = PolyPhen2.Unknown;
		}
		if (((this.allInformation & 64) << 0) != 0 && ((this.allInformation & 128) << 0) == 0)
		{
			returnValue = PolyPhen2.Benign;
		}
		
		return returnValue;
	}

	public void setPolyPhen2Prediction(String polyPhen2PredictionStr)
	{
		// D, NA, B and P, in either letter case, select the four patterns read back by
		// getPolyPhen2Prediction; any other string changes nothing.
		if (polyPhen2PredictionStr.equalsIgnoreCase("D"))
		{
			this.allInformation = (byte)(this.allInformation & (byte)~64);
			this.allInformation = (byte)(this.allInformation & (byte)~128);
		}
		if (polyPhen2PredictionStr.equalsIgnoreCase("NA"))
		{
			this.allInformation = (byte)(this.allInformation & (byte)~64);
			this.allInformation = (byte)(this.allInformation | (byte)128);
		}
		if (polyPhen2PredictionStr.equalsIgnoreCase("B"))
		{
			this.allInformation = (byte)(this.allInformation | (byte)64);
			this.allInformation = (byte)(this.allInformation & (byte)~128);
		}
		if (polyPhen2PredictionStr.equalsIgnoreCase("P"))
		{
			this.allInformation = (byte)(this.allInformation | (byte)64);
			this.allInformation = (byte)(this.allInformation | (byte)128);
		}
	}

	@Override
	public int compareTo(DbnsfpEntry o)
	{
		int posOther = o.position;
		// Equal positions fall back to the alt letter, and A, C, G, T compare in the same order as
		// their two-bit codes.
		if (this.position == posOther)
		{
			return this.getAltNucleotide().compareTo(o.getAltNucleotide());
		}
		return this.position - posOther;		
	}
	
}
