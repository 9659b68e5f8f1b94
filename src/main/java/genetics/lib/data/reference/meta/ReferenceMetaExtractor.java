/*
 * Counts reference headers in a file and returns each raw header by index.
 */
package genetics.lib.data.reference.meta;

public interface ReferenceMetaExtractor {

	int getReferences();
	String getRawReferenceHeader(int index);
	
}
