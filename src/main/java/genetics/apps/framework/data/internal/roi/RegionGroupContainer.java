/*
 * Named, switchable group holding an ordered list of BED file sources.
 */
package genetics.apps.framework.data.internal.roi;

import java.util.ArrayList;
import java.util.List;

public class RegionGroupContainer
{
	public boolean activated;
	public String name;
	public List<RegionFileSource> sources = new ArrayList<>();
}
