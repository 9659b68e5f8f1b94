/*
 * Declares the viewer settings that the configuration panels read and write: whether forward and
 * backward strands are shown separately, which graphs are visible, colours for the four bases and
 * for good and bad quality, an indexed list of variant filters, and the chosen gene and
 * transcripts. Persisting them is a separate call, saveConfig.
 */
package genetics.apps.visualization.viewer.data.interfaces;

import genetics.lib.tools.variants.VariantFilter;

import java.awt.Color;
import java.util.List;

public interface ViewerConfiguration {

	public void saveConfig();
	
	public boolean isForwardBackwardSeparated();
	public void setForwardBackawrdSeparation(boolean separated);

	/**
	 * The caller passes the value to use as the default, so each graph can choose its own initial
	 * visibility.
	 */
	public boolean isGraphVisible(String graphName, boolean defaultValue);
	public void setGraphIsVisible(String graphName, boolean visible);

	public void setColorA(Color color);
	public Color getColorA();

	public void setColorC(Color color);
	public Color getColorC();

	public void setColorT(Color color);
	public Color getColorT();

	public void setColorG(Color color);
	public Color getColorG();
	
	public void setColorGood(Color color);
	public Color getColorGood();
	public void setColorBad(Color color);
	public Color getColorBad();
	
	/**
	 * Looks up a colour from a base given as an int, next to the four colour accessors named by
	 * letter.
	 */
	public Color getColorBase(int base);
	
	public void addFilter(VariantFilter filter);
	/**
	 * Filters are addressed by their position in the list, which removeFilter and getFilter share.
	 */
	public void removeFilter(int filterIndex);
	public VariantFilter getFilter(int filterIndex);
	public int getFilters();
	public void setFilters(List<VariantFilter> filters);
	
	public String getGeneId();
	public void setGene(String gene);
	
	public List<Integer> getVisibleTranscripts();
	public void setVisibleTranscripts(List<Integer> transcripts);
	public void setSelectedTranscript(int transcriptId);
	public int getSelectedTranscript();
}
