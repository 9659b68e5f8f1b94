/*
 * Common contract for gene annotations: name, lowercase name, URL and ID.
 */
package genetics.lib.resources.annnotations;

public interface GeneAnnotation {



    public String getName();

    public String getLowercaseName();

    public String getURL();

    public String getID();

}
