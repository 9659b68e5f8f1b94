/*
 * Placeholder card shown when nothing, or a mixed group, is selected; it displays two fixed text
 * lines and holds no data.
 */
package genetics.apps.framework.gui.display;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.gui.SwingTools;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NeutralView extends JPanel implements MainViewInterface<Patient> {

	public NeutralView() {
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Main area"))));

		this.add(SwingTools.createLeftAlignedLine(new JLabel("Select an entry from the patient explorer to visualize its details")));
	}

	@Override
	public boolean isSaveNeeded() {
		// Nothing is edited here, so saveNeeded reports false while this card is active.
		return false;
	}

	@Override
	public void save() {
	}

	/**
	 * Selections are ignored, even though a group that falls back to this card is still passed
	 * here.
	 */
	@Override
	public void setDataEntry(final List<Patient> entry) {
	}
}
