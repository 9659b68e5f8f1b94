package genetics.apps.framework.gui.widgets.compare;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;

import java.io.File;

/**
 * Checks whether alignments are compatible with a base alignment.
 */
public class AlignmentChecker implements DataEntryChecker
{

	private ReferenceAlignment base;
	private boolean requireVariants = false;

	/**
	 * Creates a new instance with the original alignment to base the check on.
	 *
	 * @param base the original alignment
	 */
	public AlignmentChecker(ReferenceAlignment base)
	{
		this.base = base;
	}

	/**
	 * Changes the original alignment to use as a base for the check.
	 *
	 * If base is set to null, only some type checking will be performed.
	 *
	 * @param base the original alignment
	 */
	public void setBase(ReferenceAlignment base)
	{
		this.base = base;
	}

	public void setRequireVariants(boolean requireVariants)
	{
		this.requireVariants = requireVariants;
	}

	@Override
	public boolean isValid(FrameWorkBaseElement entry)
	{
		// This is an identity check. The base is excluded even when other entries match it field
		// for field.
		if (entry == base)
		{
			// we don't want the base in the list
			return false;
		}
		if (entry instanceof ReferenceAlignment)
		{
			// Without a base, any ReferenceAlignment is accepted, with no reference comparison.
			if (base == null)
			{
				return true;
			}
			ReferenceAlignment alignment = (ReferenceAlignment)entry;
			// The chromosome name, reference version and reference must all be equal to the
			// base's.
			if (!alignment.getReferenceChromosomeName().equals(base.getReferenceChromosomeName()))
			{
				return false;
			}
			if (!alignment.getReferenceVersion().equals(base.getReferenceVersion()))
			{
				return false;
			}
			if (!alignment.getReference().equals(base.getReference()))
			{
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isEnabled(FrameWorkBaseElement entry)
	{
		// This cast assumes the entry is a ReferenceAlignment, i.e. it has already passed
		// isValid(). Any other type throws ClassCastException.
		ReferenceAlignment alignment = (ReferenceAlignment)entry;
		if (requireVariants)
		{
			String file = alignment.getVariants();
			// An empty path means no variants file. Otherwise the file's existence is checked on
			// disk on every call.
			if (file.isEmpty())
			{
				return false;
			}
			File f = new File(file);
			if (f.exists())
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public String getDisabledReason(FrameWorkBaseElement entry)
	{
		ReferenceAlignment alignment = (ReferenceAlignment)entry;
		if (requireVariants)
		{
			String file = alignment.getVariants();
			if (file.isEmpty())
			{
				return "No variant file specified.";
			}
			File f = new File(file);
			if (f.exists())
			{
				// Returns null when the entry is enabled, matching the isEnabled() result for the
				// same entry.
				return null;
			}
			return "The specified variant file does not exist";
		}
		return "Not a valid entry";
	}

}
