/*
 * A variants dialog that keeps the list of reference alignments passed to its constructor, and
 * whose die override returns false.
 */
package genetics.apps.framework.gui.tools.variants.merged;

import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.gui.variants.list.GenericVariantsDialog;

import java.util.List;

public class MergedVariantsList extends GenericVariantsDialog {
    private final List<ReferenceAlignment> alignments;

    public MergedVariantsList(List<ReferenceAlignment> alignments) {
        this.alignments = alignments;
    }

    @Override
    protected boolean die() {
        return false;
    }
}
