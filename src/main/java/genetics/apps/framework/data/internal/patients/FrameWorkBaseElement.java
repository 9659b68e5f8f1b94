/*
 * Base tree node for patient data. Each subclass is a DefaultMutableTreeNode holding a name, a
 * blocked flag and a validation stamp, and every setter here calls informChange so that registered
 * PatientDataChangedListeners hear of the change. Listeners are kept per node, and parents copy
 * theirs onto each new child with inheritListeners, so one listener sees changes anywhere below.
 * Subclasses supply the file paths they own through getContentToDeleteList; deleteContent removes
 * those files from disk, and getContentToDelete hands the paths out as a fresh copy.
 */
package genetics.apps.framework.data.internal.patients;

import genetics.apps.framework.data.internal.interfaces.PatientDataChangedListener;
import genetics.lib.tools.Utils;
import genetics.lib.tools.enums.ValidationState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class FrameWorkBaseElement extends DefaultMutableTreeNode {

	private String name = "";
	private boolean blocked;

	private ValidationState validated = ValidationState.Neutral;
	private String validatedName = "";
	private long validateDate = -1;


	/**
	 * A synchronized list guarded again by synchronized methods. Adding skips a listener that is
	 * already present, so inheriting the same listeners twice does not double the notifications.
	 */
	private List<PatientDataChangedListener> listeners = Collections.synchronizedList(new ArrayList<PatientDataChangedListener>());

	public FrameWorkBaseElement(String name) {
		this.name = name;
	}


	public synchronized void addChangeListener(PatientDataChangedListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeChangeListener(PatientDataChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Passes this node as the source, together with the child, index and change type; the type
	 * codes are listed just below.
	 */
	protected synchronized void informListeners(DefaultMutableTreeNode child, int index, int type) {
		for(PatientDataChangedListener listener: this.listeners) {
			listener.dataChanged(this, child, index, type);
		}
	}

	// change types: 0 = change, 1 = delete, 2 = insert
	protected void informChange() {
		informListeners(null, 0, 0);
	}

	protected void informDelete(DefaultMutableTreeNode child, int index) {
		informListeners(child, index, 1);
	}

	protected void informInsert() {
		// The index is getChildCount() - 1, so this must be called right after the new child is
		// appended, as the subclasses' add methods do.
		informListeners(null, getChildCount() - 1, 2);
	}

	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		informChange();
	}


	public ValidationState getValidationStatus() {
		return validated;
	}

	public String getValidationName() {
		return validatedName;
	}

	public long getValidationDate() {
		return validateDate;
	}

	/**
	 * A non-Neutral state stamps the current user and time, while Neutral clears them to "" and
	 * -1. setValidated instead stores all three values exactly as given.
	 */
	public void validate(ValidationState state) {
		validated = state;
		if (validated != ValidationState.Neutral) {
			validatedName = Utils.getUsername();
			validateDate = System.currentTimeMillis();
		} else {
			validatedName = "";
			validateDate = -1;
		}
		informChange();
	}

	public void setValidated(ValidationState valid, String name, long time) {
		validated = valid;
		validatedName = name;
		validateDate = time;
		informChange();
	}


	public synchronized void inheritListeners(FrameWorkBaseElement entry) {
		for(PatientDataChangedListener listener : this.listeners) {
			entry.addChangeListener(listener);
		}
	}

	/**
	 * Failures of File.delete are ignored, so missing paths, including empty strings, are skipped
	 * silently.
	 */
	public void deleteContent() {
		for( String file : this.getContentToDeleteList() ) {
			new File(file).delete();
		}
	}

	public abstract int getType();

	protected abstract List<String> getContentToDeleteList();

	public List<String> getContentToDelete() {
		List<String> content ;
		content = new ArrayList<String>(getContentToDeleteList());

		return content;
	}


	public abstract List<String> getContent();

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
		informChange();
	}


	public boolean isBlocked() {
		return blocked;
	}


	public abstract Icon getIcon();

	public boolean isItalic() { return false; }

}
