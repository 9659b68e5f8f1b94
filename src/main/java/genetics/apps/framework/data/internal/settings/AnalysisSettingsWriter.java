/*
 * Collects analysis settings through setters so they can be saved together. The setters mirror the
 * reader's getters, and the options map and filter list use the reader's types, while references
 * and regions are handed over as their manager objects.
 */
package genetics.apps.framework.data.internal.settings;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.tools.variants.VariantFilter;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

/**
 * Extending Closeable makes close() part of the contract, so callers can use try-with-resources.
 */
public interface AnalysisSettingsWriter extends Closeable {

	void setRegionsOfInterst(RegionsOfInterest regions);

	void setReferences(ReferenceManagerXML references);

	void setFilters(List<VariantFilter> filters);

	void setOptions(Map<String, List<ConfigOption>> options);

	void setDefaultAligner(String alignerName);

	void setScanAfterImport(boolean scan);

	void setScanAfterAlign(boolean alignScan);

	void setUseExperimentalAnnotation(boolean useExperimental);

}
