/*
 * Finds exact occurrences of a pattern in a char array, and optionally of the pattern built by
 * Utils.reverseComplement. search stores both patterns in shared fields, runs one SearchThread per
 * slice of the array, joins the threads and concatenates their hits in slice order, with forward
 * hits before reverse hits within each slice.
 */
package genetics.lib.data.search;

import genetics.lib.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class DNASearch {

	private int threads = Runtime.getRuntime().availableProcessors();
	
	private char[] reference;
	private int offset;
	
	private boolean checkReverse;
	private char[] code;
	private char[] codeReverse;
	
	/**
	 * Describe a searching thread, so that it can be later joined
	 *
	 */
	private class SearchThread extends Thread {

		private int[] result;
		private int start, stop;
		
		public SearchThread(int start, int stop) {
			this.start = start;
			this.stop = stop;
		}
		
		@Override
		public void run() {
			result = null;
			List<Integer> positions = new ArrayList<Integer>();

			/** Forward search */
			for (int i=start; i<stop; i++) {
				int loop = 0;
				
				// Matching may run past stop, so a hit that crosses a slice boundary is still
				// found, once, by the thread owning its first base.
				while ((loop < code.length) && (i+loop < reference.length)) {
					if (code[loop] == reference[i+loop]) {
						loop++;
					} else {
						break;
					}
				}
				
				/** Found? */
				if (loop == code.length) {
					positions.add(i+offset);
					System.out.println("Found forward at " + (i+offset));
				}
			}

			/** Backward search */
			if (checkReverse) {
				for (int i=start; i<stop; i++) {
					int loop = 0;
					
					while ((loop < codeReverse.length) && (i+loop < reference.length)) {
						if (codeReverse[loop] == reference[i+loop]) {
							loop++;
						} else {
							break;
						}
					}
					
					/** Found? */
					if (loop == codeReverse.length) {
						// Negated and shifted by one so that index 0 still gives a negative value:
						// offset 100 and index 5 give -106, decoded as -v-1.
						positions.add(-(i+offset+1));
						System.out.println("Found backward at " + (i+offset));
					}
				}
			}

			result = new int[positions.size()];
			for (int i=0; i<result.length; i++) {
				result[i] = positions.get(i);
			}
		}
		
		public int[] getResult() {
			return result;
		}
		
	}
	
	public DNASearch(String reference, int offset) {
		this.reference = reference.toCharArray();
		this.offset = offset;
	}
	
	public int[] search(String code, boolean checkReverse) {
		this.checkReverse = checkReverse;
		
		// Only the pattern is uppercased, so the reference must already be uppercase to match; the
		// threads read these fields, so calls on one instance must not overlap.
		this.code = code.toUpperCase().toCharArray();
		codeReverse = Utils.reverseComplement(code.toUpperCase()).toCharArray();
		
		/** Start up threads */
		SearchThread[] threadArray = new SearchThread[threads];

		// With 10 characters and 4 threads part is 2, giving slices 0-2, 2-4 and 4-6, then 6-10
		// because the last slice is stretched; the minimum of 1 covers references shorter than the
		// thread count.
		int part = Math.max(reference.length / threads, 1);
		
		for (int i=0; i<threads; i++) {
			int start = i * part;
			int stop = (i+1) * part;
			
			if (i == threads - 1) {
				stop = reference.length;
			}
			
			Utils.info("Thread " + i + " : " + start + " -> " + stop);
			
			threadArray[i] = new SearchThread(start, stop);
			threadArray[i].start();
		}
		
		int totalPositions = 0;
		
		/** Now all threads are started, so wait for the results to come in */
		for (int i=0; i<threads; i++) {
			
			try {
				threadArray[i].join();
				
				if (threadArray[i].getResult() != null) {
					totalPositions += threadArray[i].getResult().length;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
		
		/** Aggregate results */
		int[] result = new int[totalPositions];
		int index = 0;
		
		for (int i=0; i<threads; i++) {
			int[] threadResult = threadArray[i].getResult();
			
			if (threadArray[i].getResult() != null) {
				for (int loop=0; loop<threadResult.length; loop++) {
					result[index++] = threadResult[loop];
				}
			}
		}
		
		return result;
	}
	
}
