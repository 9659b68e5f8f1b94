// Stand-in for the POP-Java library, which no package registry serves: only the members this project calls.
package popjava.dataswaper;

import popjava.buffer.POPBuffer;

public interface IPOPBase {
	boolean serialize(POPBuffer buffer);

	boolean deserialize(POPBuffer buffer);
}
