package genetics.lib.gensearch.sanger;

/**
 * Static helpers for complementing bases and reversing sequences.
 */
public class ReverseSequence {
	
	/**
	 * This method returns the reverse complement of the array passed
	 * as parameter.
	 * @param refBase
	 * @return
	 */
	public static char[] reverseBase(char[] refBase){
		char[] refBaseReversed = new char[refBase.length];
		
		for(int i = 0; i<refBase.length; i++){
			
			// Position i takes the complement of the mirrored base. Example: with length 4, index
			// 0 reads index 3.
			refBaseReversed[i] = reverseBase(refBase[refBase.length - i - 1]);
		}

		return refBaseReversed;
	}

	/**
	 * This method returns the reverse complement of the string passed
	 * as parameter.
	 * @param bases
	 * @return
	 */
	public static String reverseBase(String bases){
		char[] tmp = new char[bases.length()];
		char[] tmp2 = new char[bases.length()];
		String	reversed = "";
		
		
		tmp = bases.toCharArray();
		tmp2 = reverseBase(tmp);
		
		for(int i=0; i<bases.length(); i++){
			
			reversed = reversed + tmp2[i];

		}
		
		return reversed;
	}

	/**
	 * This method returns the complement of the char passed as a parameter,
	 * or 'N' for an unknown character.
	 * @param base
	 * @return
	 */
	public static char reverseBase(char base){
		char baseReversed = base;

		if(base == 'A')
			baseReversed = 'T';
		else  if(base == 'T')
			baseReversed = 'A';

		else  if(base == 'G')
			baseReversed = 'C';

		else  if(base == 'C')
			baseReversed = 'G';
		else  if(base == 'a')
			baseReversed = 't';

		else  if(base == 't')
			baseReversed = 'a';

		else  if(base == 'g')
			baseReversed = 'c';
		else if(base == ' ')
			baseReversed = ' ';

		else  if(base == 'c')
			baseReversed = 'g';
		else if(base == '_')
			baseReversed = '_';
		else
			baseReversed = 'N';

		return baseReversed;
	}
}
