package genetics.apps.framework.data.internal.patients.ngs;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.lib.gui.Icons;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * A class that represents a variants data set.
 *
 * It stores the variants file path and the number of variants in the file.
 * Changing any value reports the change via informChange.
 */
public class VariantsInfoEntry extends FrameWorkBaseElement {
	/**
	 * The file path starts as null, not empty. A count of -1 means unknown.
	 */
	private String variantsFile;
	private int variantsCount = -1;
	
	/**
	 * Creates an empty variants node.
	 */
	public VariantsInfoEntry(String name) {
		super(name);
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	protected List<String> getContentToDeleteList() {
		return getContent();
	}

	@Override
	public List<String> getContent() {
		List<String> content = new ArrayList<String>();
		// The list holds null until a file has been set.
		content.add(variantsFile);
		return content;
	}
	
	@Override
	public Icon getIcon() {
		return Icons.getVariantsIcon();
	}
	
	/**
	 * Returns the variants file path
	 */
	public String getVariantsFile() {
		return variantsFile;
	}
	
	/**
	 * File and count are set together, and the change is reported once.
	 */
	public void setVariantsFile(String variants, int count) {
		this.variantsFile = variants;
		this.variantsCount = count;
		informChange();
	}
	
	public int getVariantsCount() {
		return variantsCount;
	}

	/**
	 * Sets the variants count.
	 * 
	 * @param variantsCount
	 */
	public void setVariantsCount(int variantsCount) {
		this.variantsCount = variantsCount;
		informChange();
	}	
}
