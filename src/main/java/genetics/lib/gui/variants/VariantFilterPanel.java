/*
 * Keeps a vertical stack of filter editors in step with the filters saved in the project. The
 * editor list always ends with one blank editor. Once that editor is filled in, a new blank one is
 * added, and an editor switched to an invalid type is dropped. Each editor reports changes through
 * filterChanged, which copies the settings into the project filter at the same list position,
 * saves the project and notifies the listener. loadFilters adds the stored filters after
 * construction.
 */
package genetics.lib.gui.variants;

import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.variants.VariantFilter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class VariantFilterPanel extends JPanel implements VariantFilterChangeListener {
    /**
     * Editors in the same order as the project's filters, with the blank editor last, so a list
     * position doubles as the project filter index.
     */
    private final List<VisualVariantFilter> filters;

    private DataUpdatedListener<VariantFilterPanel> listener;
    private XMLProject project;
    private Chromosome chromosome;
    private RegionsOfInterest roi;
    private final KnownVariants knownVariants;
    private final VisualVariantFilter.FilterEnvironment environment;
    /**
     * False while the panel builds or loads editors, so change callbacks during that time write
     * nothing and notify no one.
     */
    private boolean setup = false;    

    public VariantFilterPanel(
        DataUpdatedListener<VariantFilterPanel> listener,
        XMLProject project,
        KnownVariants knownVariants,
        Chromosome chromosome,
        RegionsOfInterest roi,
        VisualVariantFilter.FilterEnvironment environment
    ) {
        this.listener = listener;
        this.project = project;
        this.chromosome = chromosome;
        this.roi = roi;
        this.knownVariants = knownVariants;
        this.environment = environment;
        filters = new ArrayList<>();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // The blank editor is in place before loadFilters runs, which that method relies on when
        // it inserts before the last slot.
        addEmptyFilter();

        setup = true;
    }

    public void loadFilters() {
        setup = false;

        // The project size is re-read on each pass because invalid entries are removed inside the
        // loop.
        for (int i = 0; i < project.getFilters(); i++) {
            VariantFilter filter = project.getFilter(i);
            filter.setRoI(roi);
            filter.setKnownVariants(knownVariants);

            if (filter.getType() != VariantFilter.FilterType.Invalid) {
                VisualVariantFilter newFilter = new VisualVariantFilter(
                    this,
                    filter,
                    environment
                );

                // Inserting before the last slot keeps the blank editor at the end of the list, so
                // loaded filter i sits at list index i.
                filters.add(filters.size() - 1, newFilter);
                add(newFilter);
            } else {
                project.removeFilter(i);
                // Steps back so the entry that moved into slot i is checked next; with [A, bad,
                // C], removing bad at 1 leaves C at 1, which is read on the next pass.
                i--;
            }
        }

        setup = true;
    }

    private void addEmptyFilter() {
        VisualVariantFilter filter = new VisualVariantFilter(
            this,
            roi,
            knownVariants,
            chromosome,
            environment
        );

        filters.add(filter);

        // Component index 0 puts the blank editor at the top of the panel, although it is the last
        // entry in the list.
        add(filter, 0);
    }

    private int getFilterIndex(VisualVariantFilter filter) {
        for (int i = 0; i < filters.size(); i++) {
            if (filter == filters.get(i)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void filterChanged(VisualVariantFilter filter) {
        if (setup == false) {
            return;
        }

        if (filter.isValidType()) {
            // When the blank editor has just been filled in, a new blank one is added before
            // saving.
            if (isTopFilterEmpty() == false) {
                addEmptyFilter();
            }

            {
                int index = getFilterIndex(filter);

                if (index >= 0) {
                    VariantFilter filterConfig = project.getFilter(index);

                    // No project filter at this index means the edited editor was the blank one,
                    // so a new filter is created and appended to the project.
                    if (filterConfig == null) {
                        filterConfig = new VariantFilter(
                            knownVariants,
                            chromosome
                        );

                        project.addFilter(filterConfig);
                    } else {
                        filterConfig.setChromosome(chromosome);
                        filterConfig.setKnownVariants(knownVariants);
                    }

                    filterConfig.setValue(filter.getValue());
                    filterConfig.setComparison(filter.getComparison());
                    filterConfig.setType(filter.getType());

                    project.saveFile();
                }
            }
        } else {
            // The blank last editor is never removed, so there is always one left to fill in.
            if (isTopFilter(filter) == false) {
                int index = getFilterIndex(filter);

                // Relies on the list and project indices matching.
                project.removeFilter(index);
                remove(filter);
                filters.remove(filter);
            }
        }

        listener.dataUpdated(this);
    }

    private boolean isTopFilter(VisualVariantFilter filter) {
        if (filters.size() == 0) {
            return false;
        }

        return filters.get(filters.size() - 1) == filter;
    }

    private boolean isTopFilterEmpty() {
        // Assumes the list is non-empty, which the constructor ensures.
        return filters.get(filters.size() - 1).isValidType() == false;
    }

    public List<VisualVariantFilter> getVisualFilters() {
        return filters;
    }

    /**
     * Builds a fresh list with one entry per editor, including the trailing blank one.
     */
    public List<VariantFilter> getFilters() {
        List<VariantFilter> filtersRaw = new ArrayList<>();

        for (VisualVariantFilter filter : filters) {
            filtersRaw.add(filter.getFilter());
        }

        return filtersRaw;
    }
}
