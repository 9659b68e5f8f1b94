package genetics.apps.visualization.viewer.gui.infopanel;

/**
 * The base interface for elements in the Info panel
 */
public interface InfoPanelElement {
	/**
	 * Text shown as the titled border of this element.
	 */
	public String getElementName();
}
