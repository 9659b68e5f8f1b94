/*
 * Adapts the default tree cell renderer to patient elements. Each call first lets the superclass
 * set up the label, then overrides icon, font, colour and enabled state from the element; values
 * that are not FrameWorkBaseElement keep the default look. The checker and entryType together
 * decide which selectable entries are greyed out.
 */
package genetics.apps.framework.gui;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.gui.widgets.compare.DataEntryChecker;
import genetics.lib.tools.Colors;
import genetics.lib.tools.enums.ValidationState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the elements of the patient tree with their own icon, in italics where the element asks
 * for it, and coloured by validation state. Blocked elements (in use by a job) are shown disabled.
 * <p>
 * In selector mode, entries of the selectable type that the {@link DataEntryChecker} does not
 * enable are shown disabled, with the reason as tooltip.
 * </p>
 */
public class PatientTreeRenderer extends DefaultTreeCellRenderer {

	public static final Color VALIDATED_COLOR = Colors.DARK_GREEN;
	private static final Color REJECTED_COLOR = Color.RED;

	private final int entryType;
	private DataEntryChecker checker = null;

	public PatientTreeRenderer() {
		// With -1 as the entry type, the checker branch applies only to elements whose type is -1.
		this(-1);
	}

	/**
	 * @param entryType the type (FrameWorkBaseElement.getType()) of the selectable entries
	 */
	public PatientTreeRenderer(int entryType) {
		this.entryType = entryType;
	}

	public void setDataChecker(DataEntryChecker checker) {
		this.checker = checker;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// The superclass call resets foreground and enabled state for the reused component, so a
		// colour or disabled state does not carry over from the previous cell.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		// The same component renders every cell, so the previous cell's tooltip is cleared first.
		setToolTipText(null);
		if (value instanceof FrameWorkBaseElement) {
			FrameWorkBaseElement element = (FrameWorkBaseElement) value;
			setIcon(element.getIcon());
			// Derived from the tree font on each call, so the reused component never keeps the
			// previous cell's style.
			setFont(tree.getFont().deriveFont(element.isItalic() ? Font.ITALIC : Font.PLAIN));
			// Selected cells keep the foreground the superclass chose for selection.
			if (!selected && element.getValidationStatus() == ValidationState.Validated) {
				setForeground(VALIDATED_COLOR);
			} else if (!selected && element.getValidationStatus() == ValidationState.Rejected) {
				setForeground(REJECTED_COLOR);
			}
			// Blocking takes precedence: a blocked element is disabled with no tooltip, even when
			// the checker would give a reason.
			if (element.isBlocked()) {
				setEnabled(false);
			} else if (checker != null && element.getType() == entryType && checker.isValid(element)
					&& !checker.isEnabled(element)) {
				// Only entries the checker accepts but does not enable are greyed out; rejected
				// entries keep their normal look.
				setEnabled(false);
				setToolTipText(checker.getDisabledReason(element));
			}
		}
		return this;
	}
}
