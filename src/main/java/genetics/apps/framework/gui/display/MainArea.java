/*
 * Central card panel that switches among nine views according to the selection reported by the
 * controller. Each selection change first clears every view, then picks a card and the matching
 * index into views, records it in active, and passes the selection to that view. active also
 * decides which view answers saveNeeded and save. Data-change notices received here are forwarded
 * to every listener registered through addEntryChangedListener.
 */
package genetics.apps.framework.gui.display;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.interfaces.PatientSelectionListener;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.patients.ngs.VariantsInfoEntry;
import genetics.apps.framework.gui.display.alignment.AlignmentDisplay;
import genetics.apps.framework.gui.display.alignment.AlignmentGroupDisplay;
import genetics.apps.framework.gui.display.patient.PatientDisplay;
import genetics.apps.framework.gui.display.patient.PatientGroupDisplay;
import genetics.apps.framework.gui.display.raw.RawReadDisplay;
import genetics.apps.framework.gui.display.raw.RawReadGroupDisplay;
import genetics.apps.framework.gui.display.rawAlignment.RawDataAlignmentDisplay;
import genetics.apps.framework.gui.display.variants.VariantsDisplay;
import genetics.apps.framework.interfaces.DataUpdatedListener;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class MainArea extends JPanel implements PatientSelectionListener, DataUpdatedListener {

	private final CardLayout layout;
	private final List<DataUpdatedListener> listeners = new ArrayList<>();

	/**
	 * Order matters because active is an index into this list: 0 neutral, 1 patient, 2 read, 3
	 * alignment, 4 patientGroup, 5 rawGroup, 6 alignmentGroup, 7 rawAlignmentGroup, 8 variants.
	 */
	private final List<MainViewInterface> views = new ArrayList<>();

	/**
	 * Stays -1 until the first selection arrives; until then save does nothing and saveNeeded
	 * returns false.
	 */
	private int active = -1;

	public MainArea(final FrameWorkController controller) {
		this.layout = new CardLayout();
		this.setLayout(this.layout);
		controller.addSelectionListeners(this);

		final NeutralView neutral = new NeutralView();
		this.views.add(neutral);
		this.add(neutral, "main");

		final PatientDisplay patient = new PatientDisplay(controller, this);
		this.views.add(patient);
		this.add(patient, "patient");

		// Here the card is added before the list entry; only the order of the views list counts
		// for active.
		final RawReadDisplay read = new RawReadDisplay(this, controller);
		this.add(read, "read");
		this.views.add(read);

		final AlignmentDisplay alignment = new AlignmentDisplay(controller, this);
		this.add(alignment, "alignment");
		this.views.add(alignment);

		final PatientGroupDisplay patientGroup = new PatientGroupDisplay(controller);
		this.add(patientGroup, "patientGroup");
		this.views.add(patientGroup);

		final RawReadGroupDisplay rawGroup = new RawReadGroupDisplay();
		this.add(rawGroup, "rawGroup");
		this.views.add(rawGroup);

		final AlignmentGroupDisplay alignmentGroup = new AlignmentGroupDisplay(controller, this);
		this.add(alignmentGroup, "alignmentGroup");
		this.views.add(alignmentGroup);

		final RawDataAlignmentDisplay rawAlignmentGroup = new RawDataAlignmentDisplay(controller, this);
		this.add(rawAlignmentGroup, "rawAlignmentGroup");
		this.views.add(rawAlignmentGroup);

		final VariantsDisplay variantsDisplay = new VariantsDisplay(this);
		this.add(variantsDisplay, "variants");
		this.views.add(variantsDisplay);
	}

	private void resetAllViews() {
		for (final MainViewInterface view : this.views)
			view.setDataEntry(null);
	}

	/**
	 * Returns a code from 1 to 5 when every recognised entry is of one kind, or -1 for mixed kinds
	 * or when none is recognised; entries of other types are skipped. Example: two Patient entries
	 * give 1, while a Patient followed by a PatientRawData returns -1 on the second entry.
	 */
	private int getGroupType(final List<FrameWorkBaseElement> entries) {
		int type = -1;

		for (final FrameWorkBaseElement entry : entries)
			if (entry instanceof Patient) {
				if (type == -1) type = 1;
				else if (type != 1) return -1;
			} else if (entry instanceof PatientRawData) {
				if (type == -1) type = 2;
				else if (type != 2) return -1;
			} else if (entry instanceof ReferenceAlignment) {
				if (type == -1) type = 3;
				else if (type != 3) return -1;
			} else if (entry instanceof RawDataAlignment) {
				if (type == -1) type = 4;
				else if (type != 4) return -1;
			} else if (entry instanceof VariantsInfoEntry) {
				if (type == -1) type = 5;
				else if (type != 5) return -1;
			}

		return type;
	}

	@Override
	public void selectionUpdated(final List<FrameWorkBaseElement> entries) {
		// Clearing first means views not chosen below hold no stale selection.
		resetAllViews();

		if (entries.size() == 0) { //Neutral element
			selectNeutralElement();
		} else if (entries.size() == 1 && !(entries.get(0) instanceof RawDataAlignment)) {
			selectSingleEntry(entries.get(0));
		} else { //Group
			selectGroup(entries);
		}
	}

	private void selectNeutralElement() {
		this.layout.show(MainArea.this, "main");
		this.active = 0;
	}

	private void selectGroup(final List<FrameWorkBaseElement> entries) {
		final int group = getGroupType(entries);
		// Mixed selections fall back to the neutral card, which then receives the entries and
		// ignores them.
		if (group == -1) selectNeutralElement();
		else {
			// Group codes map to views indices by adding 3; for example, code 2 (raw data) becomes
			// index 5.
			switch (group) {
			case 1:
				this.layout.show(MainArea.this, "patientGroup");
				this.active = 4;
				break;
			case 2:
				this.layout.show(MainArea.this, "rawGroup");
				this.active = 5;
				break;
			case 3:
				this.layout.show(MainArea.this, "alignmentGroup");
				this.active = 6;
				break;
			case 4:
				this.layout.show(MainArea.this, "rawAlignmentGroup");
				this.active = 7;
				break;
			case 5:
				this.layout.show(MainArea.this, "variants");
				this.active = 8;
				break;
			}
		}

		final MainViewInterface view = this.views.get(this.active);
		view.setDataEntry(entries);
	}

	private void selectSingleEntry(final FrameWorkBaseElement entry) {
		if (entry instanceof PatientRawData) {
			this.layout.show(MainArea.this, "read");
			this.active = 2;
		} else if (entry instanceof ReferenceAlignment) {
			this.layout.show(MainArea.this, "alignment");
			this.active = 3;
		} else if (entry instanceof Patient) {
			this.layout.show(MainArea.this, "patient");
			this.active = 1;
		} else if (entry instanceof RawDataAlignment) {
			this.layout.show(MainArea.this, "rawAlignmentGroup");
			this.active = 7;
		} else if (entry instanceof VariantsInfoEntry) {
			this.layout.show(MainArea.this, "variants");
			this.active = 8;
		}

		final MainViewInterface view = this.views.get(this.active);
		// Views always receive a list, so a single entry is wrapped into a one-element list.
		final List<FrameWorkBaseElement> entries = new ArrayList<>();
		entries.add(entry);
		view.setDataEntry(entries);
	}

	public void addEntryChangedListener(final DataUpdatedListener listener) {
		this.listeners.add(listener);
	}

	public boolean saveNeeded() {
		// Delegates to whichever view is showing; returns false before any selection.
		return this.active != -1 && this.views.get(this.active).isSaveNeeded();
	}

	public void save() {
		if (this.active != -1) this.views.get(this.active).save();
	}

	@Override
	public void dataUpdated(final Object source) {
		// Rebroadcasts in registration order, passing the source object on unchanged.
		for (final DataUpdatedListener listener : this.listeners)
			listener.dataUpdated(source);
	}
}
