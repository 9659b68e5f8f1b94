package genetics.lib.data.annotations;

import genetics.lib.data.DataSource;

/***
 * Annotation collection interface
 *
 * Allows to access region annotations
 */
public interface AnnotationCollection extends DataSource {

    /**
     * Retuns the number of collections provided by this AnnotationCollection object
     * @return  number
     */
    public int getCollections();

    /***
     * Return the name of an feature collection
     * @param index feature index
     * @return  name of giver feature index
     */
    public String getCollectionName(int index);

    /***
     * Return the number of available features in the given collection
     * @param index feature index
     * @return  number
     */
    public int getElements(int index);

    /***
     * Return the n-th AnnotationElement from a collection
     * @param collection    collection index
     * @param index element index
     * @return  AnnotationElement or null if not existing
     */
    public AnnotationElement getElement(int collection,int index);
}
