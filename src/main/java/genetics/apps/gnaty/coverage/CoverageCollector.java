/*
 * Turns blocks of per-position quality data into run-length coverage regions and keeps summary
 * statistics along the way. Each non-null position's coverage is compared with the open run: an
 * adjacent equal value extends it, and anything else closes it as a CoverageRegion and starts a
 * new run. On the empty-array end marker the last run is emitted, followed by a region with start
 * -1 that tells the writer to stop. Statistics are updated for every emitted region and are read
 * through the getters after the thread ends.
 */
package genetics.apps.gnaty.coverage;

import genetics.apps.framework.data.external.coverage.CoverageCalculatorPlugin;
import genetics.apps.gnaty.caller.ReferenceStepContainer;
import genetics.lib.data.alignments.Quality;

import java.util.concurrent.BlockingQueue;

public class CoverageCollector implements Runnable {

    private final BlockingQueue<ReferenceStepContainer[]> in;
    private final BlockingQueue<CoverageRegion> out;
    /**
     * regionStart of -1 means no run is open yet; regionEnd is the inclusive last position of the
     * open run.
     */
    private int regionStart = -1, regionEnd = 0, regionValue = 0;
    private final String chromosome;
    private boolean countDeletions = false;
    private boolean countN = true;
    private int maxCoverage = 0;
    private long totalCoverage = 0, positions = 0;
    private static final int COVERAGE_BUFFER = 5000;
    /**
     * Positions per coverage value. The last bucket collects every coverage at or above it, so
     * coverage 7200 is counted in bucket 4999.
     */
    private int[] coverageCounter = new int[COVERAGE_BUFFER];

    public CoverageCollector(String chromosome, BlockingQueue<ReferenceStepContainer[]> in, BlockingQueue<CoverageRegion> out) {
        this.in = in;
        this.out = out;
        this.chromosome = chromosome;
    }

    @Override
    public void run() {
        boolean poisonPill = false;
        boolean error = false;

        while (!poisonPill && !error && !Thread.currentThread().isInterrupted()) {
            try {
                ReferenceStepContainer[] qualities = in.take();
                if (qualities.length == 0) {
                    poisonPill = true;
                } else {
                    for (ReferenceStepContainer quality : qualities) {
                        processCoverage(quality.getQuality(), quality.getStart(), quality.getStop());
                    }
                }
            } catch (InterruptedException e) {
                // Restoring the flag ends the loop and also skips the trailing puts, which could
                // otherwise block with no consumer.
                Thread.currentThread().interrupt();
            }
        }
        if (!Thread.currentThread().isInterrupted()) {
            try {
                // Flushes the run that is still open.
                createRegion(chromosome, regionValue, regionStart, regionEnd);
            } catch (InterruptedException e) {
            }
        }
        if (!Thread.currentThread().isInterrupted()) {
            try {
                // The end marker has start -1 for the writers; its Integer.MIN_VALUE value is
                // negative, so updateStats ignores it.
                createRegion(null, Integer.MIN_VALUE, -1, -1);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Turns the inclusive end into an exclusive stop: a run from 10 to 14 adds length 5 to the
     * statistics and is queued with stop 15.
     */
    private void createRegion(String chromosome, int value, int start, int stop) throws InterruptedException {
        updateStats(value, stop - start + 1);
        out.put(new CoverageRegion(chromosome, value, start, stop + 1));
    }

    private void updateStats(int coverage, int length) {
        if (coverage >= 0) {
            maxCoverage = Math.max(coverage, maxCoverage);
            // Only covered positions count toward positions. Runs of value 10 over 5 positions and
            // value 0 over 5 positions give a total of 50 over 5 positions, so the average is 10.
            totalCoverage += coverage * length;
            if (coverage > 0) {
                positions += length;
            }
            coverageCounter[Math.min(coverageCounter.length - 1, coverage)] += length;
        }
    }

    public void processCoverage(Quality[] qualities, int start, int end) throws InterruptedException {
        for (int i = 0; i < qualities.length; i++) {
            Quality q = qualities[i];
            if (q != null) {
                int position = start + i;
                int coverage = q.getCoverage(0);
                if (!countDeletions) {
                    // When countDeletions is false, getBase(4, 0) is taken off the coverage;
                    // likewise getBase(5, 0) is taken off when countN is false.
                    coverage -= q.getBase(4, 0);
                }
                if (!countN) {
                    coverage -= q.getBase(5, 0);
                }
                // An equal value that is not adjacent, because a null position was skipped, still
                // starts a new region. For example, 3 at 10 to 12, null at 13 and 3 at 14 give two
                // regions.
                if (coverage == regionValue && regionStart >= 0) {
                    if (regionEnd + 1 == position) {
                        regionEnd = position;
                    } else {
                        createRegion(chromosome, regionValue, regionStart, regionEnd);
                        regionStart = position;
                        regionEnd = position;
                    }
                } else {
                    // The first position reaches this branch with regionStart still -1, so nothing
                    // is emitted before the first run opens.
                    if (regionStart >= 0) {
                        createRegion(chromosome, regionValue, regionStart, regionEnd);
                    }
                    regionValue = coverage;
                    regionStart = position;
                    regionEnd = position;
                }
            }
        }
    }

    public void setCountDeletions(boolean deletions) {
        this.countDeletions = deletions;
    }

    public int getMaxCoverage() {
        return maxCoverage;
    }

    public int getAverage() {
        if (positions <= 0) {
            return 0;
        }
        // Integer division truncates, so a total of 17 over 5 positions gives 3.
        return (int) (totalCoverage / positions);
    }

    public int getFastMedian() {
        int coverageCounterTotal = CoverageCalculatorPlugin.getCoverageTotalCounter(coverageCounter);
        return CoverageCalculatorPlugin.calculateFastMedian(coverageCounter, coverageCounterTotal);
    }

    public int getMode() {
        return CoverageCalculatorPlugin.calculateMode(coverageCounter);
    }
}
