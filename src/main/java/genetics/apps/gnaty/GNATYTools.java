package genetics.apps.gnaty;

import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.data.roi.ROITools;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.resources.genome.Chromosome;

import java.util.ArrayList;
import java.util.List;

public class GNATYTools {

    /**
     * Number of alignment reads which can be stored between the reader and variant caller thread before the reader thread is stopped for
     * some time.
     */
    public static final int BAM_INPUT_BUFFER = 700;

    /**
     * Load ROI regions from a RegionsOfInterest object and apply merging to simplify the region group.
     *
     * @param roiManager ROI manager to load data from.
     * @param chromosome Chromosome to load regions for.
     * @return Group of regions for variant calling.
     */
    public static RegionGroup<Region> loadRoiRegions(RegionsOfInterest roiManager, Chromosome chromosome) {
        // Returns null when there is no ROI manager or no region list for the chromosome.
        if (roiManager != null) {
            List<RegionGroup<? extends Region>> filtered = new ArrayList<>();

            List<RegionOfInterest<? extends Region>> regionsOnChr = roiManager.getRegionsOnChromosome(chromosome);

            if (regionsOnChr != null) {
                // return merged regions
                for (RegionOfInterest<? extends Region> region : regionsOnChr) {
                    // Copied into a list of region groups because that is the type mergeRegions
                    // accepts.
                    filtered.add(region);
                }

                return ROITools.mergeRegions(filtered);
            }
        }

        return null;

    }

}
