/*
 * One kept result from TrioAnalyzer: the child's variant with the matching father (A) and mother
 * (B) variants at the same position. A parent's variant is null when that parent has no equal
 * variant there.
 */
package genetics.apps.framework.gui.tools.compare.trio;

import genetics.lib.resources.variants.data.VariantGensearch;

public class TrioVariant {
  private VariantGensearch variantA;
  private VariantGensearch variantB;
  private VariantGensearch variantChild;

  public VariantGensearch getVariantA() {
    return variantA;
  }

  public void setVariantA(VariantGensearch variantA) {
    this.variantA = variantA;
  }

  public VariantGensearch getVariantB() {
    return variantB;
  }

  public void setVariantB(VariantGensearch variantB) {
    this.variantB = variantB;
  }

  public VariantGensearch getVariantChild() {
    return variantChild;
  }

  public void setVariantChild(VariantGensearch variantChild) {
    this.variantChild = variantChild;
  }
}
