/*
 * Subclass of AlignerOptions that POP-Java can send over the wire. The copy constructor takes
 * every setting from a plain AlignerOptions through its getters. serialize writes the twelve
 * fields in a fixed order: four numeric, six flags, precision, then replaceN. deserialize reads
 * them back in the same order straight into the inherited fields.
 */
package genetics.apps.framework.data.external.align.gensearch2.nodes.remote.popjava;

import genetics.apps.framework.data.external.align.gensearch2.AlignerOptions;

import popjava.buffer.POPBuffer;
import popjava.dataswaper.IPOPBase;

public class POPAlignerOptions extends AlignerOptions implements IPOPBase {

	public POPAlignerOptions() {
		//Needs this for reflection 
	}

	/**
	 * The arguments follow the parent constructor's order, so a mismatch would silently swap
	 * values of the same type, such as two doubles or two booleans.
	 */
	public POPAlignerOptions(AlignerOptions alignerOptions) {
		super(alignerOptions.getErrorMargin(), alignerOptions.getIndelPercentage(), alignerOptions.getBorderSkipPercentage(),
				alignerOptions.getMaxIndelSize(), alignerOptions.isFullSearch(), alignerOptions.doImproved(),
				alignerOptions.allowMoreIndels(), alignerOptions.removeBadReads(), alignerOptions.isSplicedAlignment(),
				alignerOptions.isRNA(), alignerOptions.getPrecision(), alignerOptions.replaceN());
	}

	@Override
	public boolean deserialize(POPBuffer buffer) {
		// The read order and the types must mirror serialize exactly. For example, reading
		// maxIndelSize as a double would shift every later field.
		errorMargin = buffer.getDouble();
		indelPercentage = buffer.getDouble();
		borderSkipPercentage = buffer.getDouble();
		maxIndelSize = buffer.getInt();
		fullSearch = buffer.getBoolean();
		improved = buffer.getBoolean();
		moreIndels = buffer.getBoolean();
		removeBadReads = buffer.getBoolean();
		splicedAlignment = buffer.getBoolean();
		isRNA = buffer.getBoolean();
		precision = buffer.getDouble();
		replaceN = buffer.getBoolean();
		return true;
	}

	@Override
	public boolean serialize(POPBuffer buffer) {
		buffer.putDouble(errorMargin);
		buffer.putDouble(indelPercentage);
		buffer.putDouble(borderSkipPercentage);
		buffer.putInt(maxIndelSize);
		buffer.putBoolean(fullSearch);
		buffer.putBoolean(improved);
		buffer.putBoolean(moreIndels);
		buffer.putBoolean(removeBadReads);
		buffer.putBoolean(splicedAlignment);
		buffer.putBoolean(isRNA);
		buffer.putDouble(precision);
		buffer.putBoolean(replaceN);
		return true;
	}

}
