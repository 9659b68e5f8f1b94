/*
 * Checks StringCounter: a new counter reports zero uniques, and addValue("a",1) must leave
 * getStringCount("a") at 1.
 */
package genetics.tests.localTests.algorithms;

import genetics.lib.algos.statistics.StringCounter;

import org.junit.Assert;
import org.junit.Test;

public class StringCounterTests {


    public StringCounterTests() {

    }

    @Test
    public void testUniqueCounter(){
        StringCounter counter=new StringCounter();
        Assert.assertEquals(0,counter.getUniques());
        counter.addValue("a",1);
        Assert.assertEquals(1,counter.getStringCount("a"));

    }

}
