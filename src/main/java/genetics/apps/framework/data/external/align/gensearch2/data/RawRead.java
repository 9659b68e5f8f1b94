/*
 * Wraps a read's name, bases and quality as byte arrays, stored without copying. toString decodes
 * the name with the platform default charset.
 */
package genetics.apps.framework.data.external.align.gensearch2.data;

public class RawRead {
	
	protected final byte[] dnaString;
	protected final byte[] quality;
	protected final byte[] name;
	
	public RawRead(byte[] name, byte[] dna, byte[] quality) {
		
		dnaString = dna;
		this.quality = quality;
		this.name = name;
	}
	
	public byte[] getName() {
		return name;
	}
	
	public byte[] getDNAString() {
		return dnaString;
	}
	
	public byte[] getQualityString() {
		return quality;
	}

	@Override
	public String toString() {
		return new String(name);
	}
	
}
