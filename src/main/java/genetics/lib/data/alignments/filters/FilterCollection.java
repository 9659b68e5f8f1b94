/*
 * Holds the read filters offered to the viewer, each paired with an on/off flag, and combines the
 * switched-on ones into one keep-or-drop test. The constructor builds both lists in step, so index
 * i in one list refers to index i in the other. setActive, getFilter and getFiltersCount all
 * address filters by that shared index.
 */
package genetics.lib.data.alignments.filters;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.sequences.SequencingType;

import java.util.ArrayList;

public class FilterCollection {

    private ArrayList<Filter> filterList;
    private ArrayList<Boolean> active;

    /**
     * The four methylation filters are added only for DNA_Meth data, between the pair filters and
     * the strand filters. The strand filters therefore sit at indexes 4 and 5 for other data but
     * at 8 and 9 for DNA_Meth, so callers must not assume fixed indexes.
     */
    public FilterCollection(ViewerController controller, Reference reference, SequencingType dataType) {
        filterList = new ArrayList<Filter>();
        active = new ArrayList<Boolean>();

        //fill list with available filters
        filterList.add(new FilterQualityMaximum());
        filterList.add(new FilterQualityMinimum());
        filterList.add(new FilterUnpaired());
        filterList.add(new FilterPaired());
        if (dataType==SequencingType.DNA_Meth) {
            filterList.add(new MethylationFilter(reference,true,controller));
            filterList.add(new MethylationFilter(reference,false,controller));
            filterList.add(new WrongMethylationFilter(reference,true,controller));
            filterList.add(new WrongMethylationFilter(reference,false,controller));
        }
        filterList.add(new FilterForwardOnly());
        filterList.add(new FilterReverseOnly());

        // Every filter starts switched off, so a new collection keeps every read.
        for (int i=0; i<filterList.size(); i++) {
            active.add(false);
        }
    }

    /**
     * Returns false at the first active filter that rejects the read, without asking later
     * filters; with no active filters it returns true.
     */
    public boolean isValid(AlignedRead snippet) {
        for (int i = 0; i<filterList.size(); i++) {
            Filter filter = filterList.get(i);
            boolean isActive = active.get(i);

            if (isActive) {
                if (!filter.isValid(snippet)) {
                    return false;
                }
            }
        }
        return true;
    }

    public Filter[] getActiveFilters() {
        // First pass counts the active flags to size the array exactly; the second pass fills it
        // in list order.
        int active_count = 0;

        for (boolean isActive : this.active) {
            if (isActive) {
                active_count++;
            }
        }

        int index = 0;
        Filter[] filters = new Filter[active_count];
        for (int i=0; i<filterList.size(); i++) {
            Filter filter = filterList.get(i);
            boolean isActive = active.get(i);

            if (isActive) {
                filters[index++] = filter;
            }
        }

        return filters;
    }

    public void setActive(int index, boolean active) {
        this.active.set(index, active);
    }

    public int getFiltersCount() {
        return filterList.size();
    }

    public Filter getFilter(int index) {
        return filterList.get(index);
    }
}
