/*
 * Shows the controller's references in a list and, when Add is pressed, hands the indices of the
 * selected rows to the controller for the given alignment entry, then hides the dialog. The list
 * is built in content(), which selects every row at once, so pressing Add without changing
 * anything passes every index.
 */
package genetics.apps.framework.gui.tools.references.refAdder;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.gui.tools.importer.alignment.ReferenceList;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ReferenceAdder extends AbstractDialog{

	/**
	 * Created only in content(), so preselect() and the Add action depend on content() having run
	 * first.
	 */
	private JList list;
	private ReferenceList model;
	private RawDataAlignment entry;
	private FrameWorkController controller;

	public ReferenceAdder(JFrame root, FrameWorkController controller, RawDataAlignment entry) {
		super(root, "Reference addition", DialogType.Framework);
		// The list model is built from whatever controller.getReferences() returns when the dialog
		// is constructed.
		model = new ReferenceList(controller.getReferences());
		this.entry = entry;
		this.controller = controller;
	}

	@Override
	protected void die() {
	}

	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		list = new JList(model);
		content.add(new JScrollPane(list));


		JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());

		content.add(SwingTools.createRightAlignedLine(new JButton(add), closeButton));

		// Must come after the list is created above, because preselect() reads the list and its
		// model.
		preselect();

		return content;
	}

	private void preselect(){
		// Selects the interval from 0 to size - 1, which covers every row; with three references
		// that is rows 0 to 2.
		list.getSelectionModel().setSelectionInterval(0, list.getModel().getSize() - 1);
	}

	private AbstractAction add = new AbstractAction("Add", Icons.getAdd()) {

		@Override
		public void actionPerformed(ActionEvent event) {
			// Passes positions in the list model, not reference objects; the patient is reached
			// through the entry's raw data.
			controller.addReferenceToAlignment(entry.getRawData().getPatient(), entry, entry.getName(), list.getSelectedIndices());

			hideDialog();
		}

	};

}
