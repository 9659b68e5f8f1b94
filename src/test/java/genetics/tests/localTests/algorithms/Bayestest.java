/*
 * Checks genotype calling in Bayes against read evidence built up in a Quality object. Each test
 * fills per-base counts and qualities through addToBase and addToQuality. It then asks for the
 * most probable genotype, a score per genotype, or every genotype above a cutoff. Going by the
 * genotypes each test compares, base indices 0, 1, 2 and 3 stand for A, C, T and G.
 */
package genetics.tests.localTests.algorithms;

import genetics.lib.algos.statistics.Bayes;
import genetics.lib.data.alignments.Quality;

import htsjdk.samtools.util.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class Bayestest {

	@Test
	public void testBasics() {

		Quality quality = new Quality();
		quality.addToBase(0, 0, 4);
		quality.addToQuality(0, 0, 4.0);

		// Four reads of base 0 and nothing else must call homozygous AA.
		Assert.assertEquals("AA", Bayes.getProbableGenotype(quality));
		// One more read, of base 1, must tip the call from AA to AC. pdgi scores both genotypes so
		// the printout shows the margin.
		quality.addToBase(1, 0, 1);
		quality.addToQuality(1, 0, 0);
		
		double scoreHomo=Bayes.pdgi("AA", quality);
		double scoreHetero=Bayes.pdgi("AC", quality);
		
		System.out.println("AA: "+scoreHomo+" AC: "+scoreHetero);

		Assert.assertEquals("AC", Bayes.getProbableGenotype(quality));
	}

	@Test
	public void testBug() {

		Quality quality = new Quality();
		quality.addToBase(0, 0, 8);
		quality.addToQuality(0, 0, 5.985196707708966);
		quality.addToBase(3, 0, 30);
		quality.addToQuality(3, 0, 21.273717905078644);

		double scoreHomo=Bayes.getGenotypeProbability("GG", quality);
		double scoreHetero=Bayes.getGenotypeProbability("AG", quality);
		
		System.out.println("GG: "+scoreHomo+" AG: "+scoreHetero);
		// With 8 reads of A against 30 of G, heterozygous AG must still outscore GG.
		Assert.assertTrue(scoreHetero > scoreHomo);
	}
	@Test
	public void testBug2() {

		Quality quality = new Quality();
		quality.addToBase(1, 0, 2);
		quality.addToQuality(1, 0, 0);
		quality.addToBase(2, 0, 1);
		quality.addToQuality(3, 0, 0);

		double scoreHomo=Bayes.getGenotypeProbability("CC", quality);
		double scoreHetero=Bayes.getGenotypeProbability("CT", quality);
		
		System.out.println("GG: "+scoreHomo+" AG: "+scoreHetero);
		Assert.assertTrue(scoreHomo < scoreHetero);
	}
	
	@Test
	public void testBugBig() {

		Quality quality = new Quality();
		quality.addToBase(0, 0, 279);
		quality.addToQuality(0, 0, 0);
		quality.addToBase(1, 0, 2);
		quality.addToQuality(1, 0, 0);

		double scoreHomo=Bayes.getGenotypeProbability("AA", quality);
		double scoreHetero=Bayes.getGenotypeProbability("AC", quality);
		
		System.out.println("AA: "+scoreHomo+" AC: "+scoreHetero);
		// At 279 A reads to 2 C reads, AC must stay under 0.05 while AA stays over it.
		Assert.assertTrue(scoreHetero < 0.05);
		Assert.assertTrue(scoreHomo > 0.05);
		Assert.assertTrue(scoreHomo > scoreHetero);
	}
	
	@Test
	public void testProblems() {

		Quality quality = new Quality();
		quality.addToBase(0, 0, 20);
		quality.addToQuality(0, 0, 0);
		quality.addToBase(1, 0, 20);
		quality.addToQuality(1, 0, 0);
		quality.addToBase(3, 0, 5);
		quality.addToQuality(3, 0, 0);
		List<String> genotypes=Bayes.getProbableGenotypes(quality, 0.95,'G');
		Assert.assertTrue(genotypes.size()>0);
		for (String g:genotypes){
			System.out.println(g);
		}
		
	}
	
	@Test
	public void testGenotypeRescue(){
		List<Tuple<String,Double>> genotypesWithScores= new ArrayList<Tuple<String,Double>>();
		genotypesWithScores.add(new Tuple<String,Double>("AA",1e-6));
		genotypesWithScores.add(new Tuple<String,Double>("CC",0.7834103909679756));
		genotypesWithScores.add(new Tuple<String,Double>("AC",0.2142523110928297));
		// CC has the highest single score, yet the rescued result must be AC with a score above
		// 0.95, which none of the three input scores reaches on its own.
		Tuple<String,Double> result= Bayes.rescueGenotypes(genotypesWithScores);
		Assert.assertEquals("AC",result.a);
		Assert.assertTrue(result.b>0.95);
	}
}
