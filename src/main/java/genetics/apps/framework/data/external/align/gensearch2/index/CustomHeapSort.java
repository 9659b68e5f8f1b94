/*
 * Packs a hash and a position into one long, with the hash in the high 32 bits and the position in
 * the low 32. It also sorts such longs in place by the hash half alone, using a binary max-heap,
 * which yields ascending signed hash order. Entries that share a hash end up in no defined order.
 */
package genetics.apps.framework.data.external.align.gensearch2.index;

public class CustomHeapSort {
	
	public static void heapsort(long[] a) { 
		for(int i = a.length / 2; i >= 0; i--)
			percDown(a, i, a.length);
		for(int i = a.length - 1; i > 0; i--) { 
			swapReferences(a, 0, i);
			percDown(a, 0, i);
		}
	}	
	private static int leftChild(int i) { 
		return 2 * i + 1; 
	}	
	/**
	 * Sifts a[i] down within the first n entries, lifting the larger-hash child until the saved
	 * value's hash is not smaller than that child's hash.
	 */
	private static void percDown(long[] a, int i, int n) { 
		long tmp = a[i];
		int left = getHash(tmp); 
		int child;
		while(leftChild(i) < n) { 
			child = leftChild(i);
			if(child != n - 1 && getHash(a[child]) < getHash(a[child + 1]))
				child++;
			if(left < getHash(a[child]))
				a[i] = a[child]; 
			else
				break;
			i = child; 
		}
		a[i] = tmp; 
	}
	
	/**
	 * Arithmetic shift, so a hash whose top bit is set comes back negative.
	 */
	public static int getHash(long value) {
		return (int)(value >> 32);
	}
	
	public static int getPosition(long value) {
		return (int)(value & 0x00000000FFFFFFFFL);
	}
	
	public static long combineInts(int hash, int index) {
	    return ((((long) hash) << 32) | (long) index);
	}
	
	private static final void swapReferences(long[] a, int index1, int index2) {
		long tmp = a[index1]; 
		a[index1] = a[index2]; 
		a[index2] = tmp;
	}
	
}
