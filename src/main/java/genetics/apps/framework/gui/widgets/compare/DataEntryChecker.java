package genetics.apps.framework.gui.widgets.compare;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;

/**
 * Interface to invoke tests for acceptable data entries in a DataSelector.
 *
 */
public interface DataEntryChecker
{

	/**
	 * Returns true if the specified entry is a valid entry to choose,
	 * otherwise false.
	 *
	 * @param entry the entry to test
	 *
	 * @return true if the specified entry is a valid entry to choose,
	 * otherwise false
	 */
	public boolean isValid(FrameWorkBaseElement entry);

	/**
	 * Returns true if the specified entry is eligible for selection, otherwise
	 * false (e.g. in case of lacking data).
	 *
	 * If this method returns true, the element will get a check box and appear
	 * enabled.
	 *
	 * @param entry the entry to test
	 *
	 * @return true if the specified entry is eligible for selection, otherwise
	 * false
	 */
	public boolean isEnabled(FrameWorkBaseElement entry);

	/**
	 * Retrieves the reason why an entry is disabled. This method should only be
	 * called if isEnabled() returns false.
	 *
	 * @param entry the entry to check
	 *
	 * @return the reason why an entry is disabled
	 */
	public String getDisabledReason(FrameWorkBaseElement entry);
}
