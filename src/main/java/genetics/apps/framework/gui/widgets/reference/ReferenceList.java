package genetics.apps.framework.gui.widgets.reference;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.resources.genome.Chromosome;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * ReferenceList is a {@link JComponent} which shows the available
 * {@link FrameWorkReference}s. Unreadable references cannot be selected.
 */
public class ReferenceList extends JPanel {
	private JList references;
	private ReferenceRenderer renderer;

	private FrameWorkController controller;

	private PatientRawData patientRead;

	/**
	 * One flag per reference, index-aligned with the model. It stays null until updateList is
	 * called. The renderer holds this same array, so in-place changes show on repaint.
	 */
	private boolean[] selectionTable;
	
	private List<ChangeListener<ReferenceList>> listeners = new ArrayList<ChangeListener<ReferenceList>>();

	private ReferenceModel model;
	/**
	 * Creates a new ReferenceList which shows the {@link ReferenceManager}
	 * contents.
	 * 
	 * @param controller
	 *            The {@link FrameWorkController} containing the
	 *            {@link ReferenceManager}
	 */
	public ReferenceList(FrameWorkController controller) {
		this.controller = controller;
		setLayout(new BorderLayout());
		model = new ReferenceModel(controller);
		references = new CustomReferenceList(model);
		references.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int index = references.locationToIndex(e.getPoint());
				FrameWorkReference ref = model.getElementAt(index);
				// The trailing empty model row has index equal to the table length, so this bound
				// excludes it along with -1.
				if (index != -1 && index < selectionTable.length) {
					// Toggling is allowed only when there is no imported read, the project is
					// writable and the reference is usable.
					if ((patientRead == null || !patientRead.isImported())
							&& !ReferenceList.this.controller.getProject().isReadOnly()
							&& ref.isUsable()) {
						selectionTable[index] = !selectionTable[index];
						renderer.setSelected(selectionTable);
						references.repaint();
						informListeners();
					}
				}
			}
		});

		// Until updateList supplies an array, every cell renders as an empty panel.
		renderer = new ReferenceRenderer(null);
		references.setCellRenderer(renderer);

		// With a fixed height, the list does not ask the renderer for each cell's size.
		references.setFixedCellHeight(30);
		references.setOpaque(false);
		
		JScrollPane referencesArea = new JScrollPane(references);
		add(referencesArea, BorderLayout.CENTER);
	}

	/**
	 * Selects all full references (offset 0) and, for chromosomes without a
	 * full reference, the other references of that chromosome.
	 */
	public void selectBestReferences() {
		Set<Chromosome> fullReferences = new HashSet<Chromosome>();
		// The bound getSize() - 1 skips the model's trailing null element. This method only adds
		// selections and informs no listeners.
		for (int i = 0; i < model.getSize() - 1; i++) {
			FrameWorkReference reference = model.getElementAt(i);
			if (reference.getOffset() == 0) {
				fullReferences.add(reference.getChromsome());
				selectionTable[i] = true;
			}
		}
		// For example, chr1 full plus chr1 partial plus chr2 partial selects chr1 full and chr2
		// partial.
		for (int i = 0; i < model.getSize() - 1; i++) {
			FrameWorkReference reference = model.getElementAt(i);
			if (reference.getOffset() != 0 && !fullReferences.contains(reference.getChromsome())) {
				selectionTable[i] = true;
			}
		}
		renderer.setSelected(selectionTable);
	}

	/**
	 * Updates the list to contain references enabled for the current project
	 * and the given {@link PatientRawData}. The selected references of the read
	 * are selected, when the read is not null.
	 * 
	 * @param read
	 *            A {@link PatientRawData} whose selected references are
	 *            selected in the list or null when no read is selected.
	 */
	public void updateList(PatientRawData read) {
		this.patientRead = read;
		// The table is resized to the current reference count and left all false when read is
		// null. The renderer's enabled state is then left unchanged.
		selectionTable = new boolean[controller.getReferences().getReferences()];
		if(read != null) {
			for (int ref = 0; ref < selectionTable.length; ref++) {
				boolean selected = false;
				for (int i = 0; i < read.getReferences(); i++) {
					if (read.getReference(i)
							.equals(controller.getReferences().getReference(ref).getId())) {
						selected = true;
					}
				}
				selectionTable[ref] = selected;
			}
			renderer.setEnabled(!patientRead.isImported()
					&& !controller.getProject().isReadOnly());
		}
		renderer.setSelected(selectionTable);
	}

	/**
	 * Get the selected references as a List.
	 * 
	 * @return A {@link List} containing the IDs of the selected references.
	 */
	public List<String> getReferences() {
		List<String> referenceIDs = new ArrayList<String>();
		for (int ref = 0; ref < selectionTable.length; ref++) {
			if (selectionTable[ref]) {
				referenceIDs.add(controller.getReferences().getReference(ref).getId());
			}
		}
		return referenceIDs;
	}

	/**
	 * Get the total length of the selected references.
	 * 
	 * @return The summed length of the selected references, 0 if none are
	 *         selected.
	 */
	public long getSelectedReferenceLength() {
		long length = 0;
		for (int ref = 0; ref < selectionTable.length; ref++) {
			if (selectionTable[ref]) {
				length += controller.getReferences().getReference(ref).getLength();
			}
		}
		return length;
	}

	/**
	 * Get the amount of selected references.
	 * 
	 * @return The amount of selected references.
	 */
	public int selectionCount() {
		// Before the first updateList there is no table, so the count is 0.
		if (selectionTable == null)
			return 0;
		int count = 0;
		for (int ref = 0; ref < selectionTable.length; ref++) {
			if (selectionTable[ref]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Checks whether the selected references can be aligned on.
	 * 
	 * @return true when alignable otherwise false e.g. no reference is
	 *         selected or one selected reference is not usable.
	 */
	public boolean canAlign() {
		if (selectionTable == null)
			return false;
		// The result is true only if at least one reference is selected and every selected one is
		// usable.
		boolean ok = false;
		// Both bounds are checked because the manager's count can change after the table was
		// built.
		for (int ref = 0; ref < controller.getReferences().getReferences()
				&& ref < selectionTable.length; ref++) {
			if (selectionTable[ref]) {
				if (!controller.getReferences().getReference(ref).isUsable()) {
					ok = false;
					break;
				} else {
					ok = true;
				}
			}
		}
		return ok;
	}

	/**
	 * Checks whether the selected references differ from the references of
	 * the patient.
	 * 
	 * @return true when the selectedReferences are not equal to the references
	 *         of the patient.
	 */
	public boolean isChanged() {
		if (selectionTable != null) {
			for (int ref = 0; ref < controller.getReferences().getReferences()
					&& ref < selectionTable.length; ref++) {
				boolean selected = false;
				// Without a read, the patient has no references.
				for (int i = 0; patientRead != null && i < patientRead.getReferences(); i++) {
					if (patientRead.getReference(i).equals(
							controller.getReferences().getReference(ref).getId())) {
						selected = true;
					}
				}
				if (selected != selectionTable[ref]) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Adds a ChangeListener which informs when the contents change
	 * 
	 * @param listener
	 *            The listener to inform.
	 */
	public void addListener(ChangeListener<ReferenceList> listener){
		listeners.add(listener);
	}
	
	public void informListeners(){
		for(ChangeListener<ReferenceList> listener:listeners){
			listener.changed(this);
		}
	}
	
	/**
	 * Selects all usable references.
	 */
	public void selectAll(){
		// Unusable references keep their previous flag. Nothing is repainted here.
		for(int i=0; i<selectionTable.length; i++){
			FrameWorkReference ref = model.getElementAt(i);
			if(ref.isUsable()){
				selectionTable[i]=true;
			}
		}
		informListeners();
	}
	public void unselectAll(){
		// Clears every flag, including those of unusable references.
		for(int i=0; i<selectionTable.length; i++){
			selectionTable[i]=false;
		}
		informListeners();
	}
}
