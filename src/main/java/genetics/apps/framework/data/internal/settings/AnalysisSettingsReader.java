/*
 * Read-only view of saved analysis settings: default aligner name, scan-after-import and
 * scan-after-alignment flags, the experimental-annotation flag, option lists grouped by key,
 * variant filters, references and region groups.
 */
package genetics.apps.framework.data.internal.settings;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.roi.RegionGroupContainer;
import genetics.lib.tools.variants.VariantFilter;

import java.util.List;
import java.util.Map;

public interface AnalysisSettingsReader {

	public String getDefaultAligner();

	public boolean scanAfterAlignment();

	public boolean scanAfterImport();

	public boolean useExperimentalAnnotation();

	public Map<String, List<ConfigOption>> getOptions();

	public List<VariantFilter> getFilters();

	public List<FrameWorkReference> getReferences();

	public List<RegionGroupContainer> getRois();

}
