/*
 * Holds one row of a .meth file as MethylationReader fills it: region, gene id, span, CpG counts,
 * the mean per-read methylation and the four read bins, plus ratios derived from them.
 */
package genetics.lib.algos.methylation;

public class MethylationStored {
    private String regionName;
    private String geneId;
    private int start;
    private int stop;

    private long cpg;
    private long meth;
    private long normal;
    private long others;
    private double avgMethylation;
    private long[] binnedCount;

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getGeneId() {
        return geneId;
    }

    public void setGeneId(String geneId) {
        this.geneId = geneId;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getStop() {
        return stop;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public long getCpg() {
        return cpg;
    }

    public void setCpg(long cpg) {
        this.cpg = cpg;
    }

    public long getMeth() {
        return meth;
    }

    /**
     * Methylated CpG calls divided by all covered CpG sites, e.g. 30 of 120 gives 0.25; returns -1
     * when no CpG was seen.
     */
    public double getCpGMethylation() {
        double percentage = -1;
        if (cpg > 0) {
            percentage = ((double) meth) / ((double) cpg);
        }
        return percentage;
    }

    /**
     * Non-CpG C calls are divided by the CpG count, not by the number of non-CpG sites, and this
     * ratio falls back to 0 rather than -1.
     */
    public double getOtherMethylation() {
        double percentage = 0;
        if (cpg > 0) {
            percentage = ((double) others) / ((double) cpg);
        }
        return percentage;
    }

    public void setMeth(long meth) {
        this.meth = meth;
    }

    public long getNormal() {
        return normal;
    }

    public void setNormal(long normal) {
        this.normal = normal;
    }

    public long getOthers() {
        return others;
    }

    public void setOthers(long others) {
        this.others = others;
    }

    public double getAvgMethylation() {
        return avgMethylation;
    }

    public void setAvgMethylation(double avgMethylation) {
        this.avgMethylation = avgMethylation;
    }

    public long[] getBinnedCount() {
        return binnedCount;
    }

    /**
     * Keeps the given array itself, so later changes to that array show through here.
     */
    public void setBinnedCount(long[] binnedCount) {
        this.binnedCount = binnedCount;
    }

    /**
     * Sums the four bins, which equals the number of reads that covered at least one CpG;
     * binnedCount must be set before calling this.
     */
    public long getTotalCount() {
        long total = 0;
        for (long temp : binnedCount) {
            total += temp;
        }
        return total;
    }
}
