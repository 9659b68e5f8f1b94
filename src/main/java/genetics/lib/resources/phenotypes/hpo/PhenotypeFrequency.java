/*
 * Pairs a frequency category with an optional measured fraction, where NaN means no measured
 * value. getBestFrequency falls back to the category's fraction in that case, and compareTo orders
 * instances by that best value.
 */
package genetics.lib.resources.phenotypes.hpo;

public class PhenotypeFrequency implements Comparable<PhenotypeFrequency>{
  public enum Type {
    // very rare ca. 1%
    // rare ca. 5 %
    // occasional ca. 7.5 %
    // frequent ca. 30-35 %
    // typical ca. 50 %
    // Variable most often translates into 50 %
    // common ca. 75 %
    // hallmark ca. 90 %
    // obligate ca. 100 %
    VeryRare("Very rare", 0.01),
    Rare("Rare",  0.05),
    Occasional("Occasional", 0.075),
    Frequent("Frequent",  0.33),
    Typical("Typical", 0.5),
    Variable("Variable",  0.5),
    Common("Common", 0.75),
    Hallmark("Hallmark", 0.9),
    Obligate("Obligate", 1.0),
    /**
     * Negative infinity sorts Negative below every other value; Unknown uses Double.MIN_VALUE, the
     * smallest positive double, so it sits just above zero and below VeryRare.
     */
    Negative("Negative", Double.NEGATIVE_INFINITY),
    Unknown("Unknown", Double.MIN_VALUE);

    private final String name;
    private final double frequency;
    
    private Type(String name, double expectedFrequency) {
      this.name = name;
      this.frequency = expectedFrequency;
    }
    
    public String getName() {
      return this.name;
    }
    
    public double getFrequency() {
      return this.frequency;
    }

    /**
     * An instance method; matches the display name ignoring case, e.g. "very rare" gives VeryRare,
     * and any other text gives Unknown.
     */
    public Type fromName(String name) {
      for(Type type: values()) {
        if(type.getName().equalsIgnoreCase(name)) {
          return type;
        }
      }
      return Unknown;
    }
  }
  
  private final Type type;
  private final double frequency;

  public PhenotypeFrequency(Type type, double frequency) {
    this.type = type;
    this.frequency = frequency;
  }
  
  /**
   * Defaults to Unknown with NaN, so the best frequency is Double.MIN_VALUE.
   */
  public PhenotypeFrequency() {
    this(Type.Unknown, Double.NaN);
  }
  
  /**
   * E.g. Common with NaN gives 0.75, while Common with 0.6 gives 0.6.
   */
  public double getBestFrequency() {
    if(Double.isNaN(this.frequency)) {
      return this.type.frequency;
    }
    return this.frequency;
  }

  @Override
  public int compareTo(PhenotypeFrequency arg0) {
    double myFrequency = this.getBestFrequency();
    double otherFrequency = arg0.getBestFrequency();
    return Double.compare(myFrequency, otherFrequency);
  }
}
