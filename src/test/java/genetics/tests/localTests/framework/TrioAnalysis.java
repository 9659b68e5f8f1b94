/*
 * Checks that TrioAnalyzer rejects one fixed set of allele values as invalid under the
 * MendelianViolation analysis type.
 */
package genetics.tests.localTests.framework;

import genetics.apps.framework.gui.tools.compare.trio.TrioAnalyzer;

import org.junit.Assert;
import org.junit.Test;

public class TrioAnalysis
{

    @Test
    public void testVariantValidation()
    {
        Assert.assertFalse(TrioAnalyzer.isVariantValid(0.5, 1, 0.5, false, false, TrioAnalyzer.TrioAnalysisType.MendelianViolation));
    }
}
