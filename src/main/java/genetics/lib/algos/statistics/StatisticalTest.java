/*
 * Contract for comparing an expected and an observed two-way count split.
 */
package genetics.lib.algos.statistics;

public interface StatisticalTest {
    public double isEqual(int expectedA, int expectedB, int actualA, int actualB);
}
