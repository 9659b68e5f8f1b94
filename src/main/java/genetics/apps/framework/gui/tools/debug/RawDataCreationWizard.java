/*
 * Builds a framework-type dialog whose content() returns an empty panel that stacks children
 * vertically; die() performs no teardown.
 */
package genetics.apps.framework.gui.tools.debug;

import genetics.apps.framework.gui.tools.importer.alignment.ReferenceList;
import genetics.lib.gui.dialog.AbstractDialog;

import java.awt.Dialog;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class RawDataCreationWizard extends AbstractDialog{

	private ReferenceList references;
	
	public RawDataCreationWizard(Dialog root) {
		super(root, "Rawdata creation wizard", DialogType.Framework);
	}

	@Override
	protected void die() {
		
	}

	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content,BoxLayout.Y_AXIS));
		
		return content;
	}
	

}
