/*
 * Scores diploid genotypes against the base counts held in a Quality for one position. pdgi gives
 * an unnormalised likelihood for one genotype. The other methods divide it by a sum over genotypes
 * to get shares, then test a base, pick a single genotype, or collect genotypes until a cumulative
 * share is reached. test and getProbableGenotype also print their scores to standard output.
 */
package genetics.lib.algos.statistics;

import genetics.lib.data.alignments.Quality;
import genetics.lib.tools.variants.VariantTools;

import htsjdk.samtools.util.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Bayes {

    /**
     * Base miss rate; pdgi scales it by the Watterson factor of the coverage.
     */
    private static double PRIOR = 0.001;
    /**
     * Each unordered pair of A, C, G, T and '-' appears exactly once, homozygous pairs included,
     * giving 15 genotypes.
     */
    private static final String GENOTEYPES_DIPLOID[] = new String[]{
        "AA", "CC", "TT", "GG", "--",
        "AC", "AG", "AT", "A-",
        "CG", "CT", "C-",
        "GT", "G-",
        "T-"};
    private static final String GENOTYPES_HAPLOID[] = new String[]{"A", "C", "T", "G"};

    /**
     * Prints each genotype's share of the summed likelihood over all 15 genotypes.
     */
    public static void test(Quality qual) {
        double score[] = new double[GENOTEYPES_DIPLOID.length];
        for (int i = 0; i < GENOTEYPES_DIPLOID.length; i++) {
            double top = pdgi(GENOTEYPES_DIPLOID[i], qual);
            double bottom = 0.0;
            for (int j = 0; j < GENOTEYPES_DIPLOID.length; j++) {
                bottom += pdgi(GENOTEYPES_DIPLOID[j], qual);
            }
            score[i] = top / bottom;
        }
        for (int i = 0; i < GENOTEYPES_DIPLOID.length; i++) {
            System.out.println(GENOTEYPES_DIPLOID[i] + " " + score[i]);
        }
    }

    /**
     * Adds the shares of genotypes containing the base in array order and returns true as soon as
     * the running sum reaches minProbability. For 'A' these are AA, AC, AG, AT and A-.
     */
    public static boolean isProbable(char base, Quality q, double minProbability) {
        double bottom = 0.0;
        for (int j = 0; j < GENOTEYPES_DIPLOID.length; j++) {
            bottom += pdgi(GENOTEYPES_DIPLOID[j], q);
        }
        double totalScore = 0.0;
        for (int i = 0; i < GENOTEYPES_DIPLOID.length; i++) {
            if(GENOTEYPES_DIPLOID[i].contains("" + base)) {
                double top = pdgi(GENOTEYPES_DIPLOID[i], q);
                totalScore += top / bottom;
                if (totalScore >= minProbability) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the highest share among genotypes whose bases were both observed. Because the test is
     * >=, a tie goes to the later genotype. Returns "" when none qualify.
     */
    public static String getProbableGenotype(Quality q) {
        int best = 0;
        double bestScore = 0.0;
        String genotypes[] = getPossibleGenotypes(q);
        if (genotypes.length == 0) {
            return "";
        }
        for (int i = 0; i < genotypes.length; i++) {
            double score = getGenotypeProbability(genotypes[i], q);
            System.out.println(genotypes[i] + " " + score);
            if (score >= bestScore) {
                best = i;
                bestScore = score;
            }
        }
        return genotypes[best];
    }

    /**
     * A genotype qualifies only when each of its bases has a nonzero count; a homozygous pair
     * therefore needs just one observed base.
     */
    private static String[] getPossibleGenotypes(Quality q) {
        List<String> genotypes = new ArrayList<>(GENOTEYPES_DIPLOID.length);
        for (String temp : GENOTEYPES_DIPLOID) {
            int typeA = VariantTools.getBaseType(temp.charAt(0));
            int typeB = VariantTools.getBaseType(temp.charAt(1));
            if (q.getBase(typeA, 0) > 0 && q.getBase(typeB, 0) > 0) {
                genotypes.add(temp);
            }
        }
        return genotypes.toArray(new String[0]);
    }

    /**
     * Shares are normalised over the possible genotypes only, not all 15. If the reference
     * homozygote's share reaches the threshold, the result is empty. Otherwise genotypes are taken
     * in descending share until the running total reaches the threshold, and the reference is
     * skipped but still counted. Example: AG 0.6, AA (reference) 0.3, GG 0.1 with threshold 0.95
     * gives [AG, GG]. With no possible genotypes the shares are NaN and the list stays empty.
     */
    public static List<String> getProbableGenotypes(Quality q, double probability, char reference) {
        List<Tuple<String, Double>> genotypesWithScores = new ArrayList<>();
        String genotypes[] = getPossibleGenotypes(q);
        double scores[] = new double[genotypes.length];
        double bottom = 0.0;
        double refScore = 0.0;
        String referenceGenotype = reference + "" + reference;
        for (int i = 0; i < genotypes.length; i++) {
            scores[i] = pdgi(genotypes[i], q);
            bottom += scores[i];
            if(genotypes[i].equals(referenceGenotype)) {
                refScore = scores[i];
            }

        }
        refScore /= bottom;
        if(refScore >= probability) {
            return Collections.emptyList();
        }
        for (int i = 0; i < genotypes.length; i++) {
            String genotype = genotypes[i];
            double score = scores[i] / bottom;
            genotypesWithScores.add(new Tuple<>(genotype, score));
        }
        Collections.sort(genotypesWithScores, new Comparator<Tuple<String, Double>>() {
            @Override
            public int compare(Tuple<String, Double> o1, Tuple<String, Double> o2) {
                return Double.compare(o2.b, o1.b);
            }
        });
        List<String> genotypesRaw = new ArrayList<>();
        double scoreTotal = 0.0;
        for(int i=0; i<genotypesWithScores.size() && scoreTotal < probability; i++) {
            Tuple<String, Double> tuple = genotypesWithScores.get(i);
            if(!tuple.a.equals(referenceGenotype)) {
                genotypesRaw.add(tuple.a);
            }
            scoreTotal += tuple.b;
        }
        return genotypesRaw;
    }

    /**
     * Turns the best-covered base into its homozygous genotype; any other character yields "".
     */
    public static String getBestCoveredGenotype(Quality q) {
        char best = q.getBestCoveredBase();
        if(best == 'A' || best == 'C' || best == 'T' || best == 'G') {
            return "" + best + best;
        }
        return "";
    }


    /**
     * Each genotype's score is raised by the scores of other homozygous entries whose base it
     * contains. Example: AG 0.4, AA 0.3, GG 0.2 gives AG 0.9, which wins. Ties keep the first
     * entry. An empty list returns "" and 0.
     */
    public static Tuple<String, Double> rescueGenotypes(List<Tuple<String, Double>> genotypesWithScores) {
        String bestGenotype = "";
        double bestScore = 0.0;
        for (Tuple<String, Double> genotype : genotypesWithScores) {
            double score = genotype.b;
            for (Tuple<String, Double> merger : genotypesWithScores) {
                if (merger != genotype && genotype.a.contains("" + merger.a.charAt(0))) {
                    if (merger.a.charAt(0) == merger.a.charAt(1)) {
                        score += merger.b;
                    }
                }
            }
            if (score > bestScore) {
                bestScore = score;
                bestGenotype = genotype.a;
            }
        }
        return new Tuple<>(bestGenotype, bestScore);
    }

    /**
     * Normalises against the sum over all 15 diploid genotypes, unlike getProbableGenotypes.
     */
    public static double getGenotypeProbability(String genotype, Quality qual) {
        double top = pdgi(genotype, qual);
        double bottom = 0.0;
        for (int j = 0; j < GENOTEYPES_DIPLOID.length; j++) {
            bottom += pdgi(GENOTEYPES_DIPLOID[j], qual);
        }
        return top / bottom;

    }

    /**
     * For each base index 0 to 4 with a nonzero count, the per-read likelihood is the mean of two
     * allele terms: probabilityCorrect when the allele matches, otherwise the miss rate. This
     * value is raised to the count plus the count at index 5. Example: coverage 3 gives a factor
     * of 1.5 and a miss rate of 0.0015. An A read under AC then scores 0.5 per read, and under AA
     * it scores 0.9985.
     */
    public static double pdgi(String genotype, Quality qual) {
        double score = 1.0; //Simplification from the full equation.
        int coverage = qual.getCoverage(0);
        for (int base = 0; base <= 4; base++) {
            qual.getQuality(base, 0);
            int count = qual.getBase(base, 0);
            if (count > 0) {
                count += qual.getBase(5, 0);
                double top = 0.0;
                char baseChar = VariantTools.getBaseChar(base);
                double probablityMiss = PRIOR * Statistics.getWattersonFactor(coverage);
                double probabilityCorrect = 1.0-probablityMiss;
                if (baseChar == genotype.charAt(0)) {
                    top += probabilityCorrect;
                } else {
                    top += probablityMiss;
                }
                if (baseChar == genotype.charAt(1)) {
                    top += probabilityCorrect;
                } else {
                    top += probablityMiss;
                }
                score *= Math.pow(top / 2.0, count);
            }
        }
        return score;
    }


}
