/*
 * Presents several AnnotationCollection sources as one flat list of collection indices, laid end
 * to end in the order they were added. Each lookup walks the sources and subtracts each source's
 * collection count until the index falls inside one, then forwards the local index. Readiness
 * requires every source to be ready, and close only empties the list.
 */
package genetics.lib.data.annotations;

import java.util.ArrayList;

/***
 * Annotation group class
 *
 * This class combines multiple AnnotationCollection objects under this single collection unit
 */
public class AnnotationGroup implements AnnotationCollection{

    private ArrayList<AnnotationCollection> collections = new ArrayList<>();

    public AnnotationGroup() {
    }

    /***
     * Add a new annotation source to this group
     * @param collection annotation source
     */
    public void addCollection(AnnotationCollection collection){
        // Null sources are dropped so the lookup loops never dereference null.
        if (collection != null){
            collections.add(collection);
        }
    }

    @Override
    public int getCollections() {
        int total = 0;
        for(AnnotationCollection col : collections){
            total += col.getCollections();
        }
        return total;
    }

    @Override
    public String getCollectionName(int index) {
        // Example: sources with 2 and 3 collections; index 3 fails 3 < 2, becomes 1, and the
        // second source returns its collection 1.
        for(AnnotationCollection col : collections){
            if (index < col.getCollections()){
                return col.getCollectionName(index);
            }else {
                index -= col.getCollections();
            }
        }
        // Indices past the last source yield an empty name.
        return "";
    }

    @Override
    public int getElements(int index) {
        for(AnnotationCollection col : collections){
            if (index < col.getCollections()){
                return col.getElements(index);
            }else {
                index -= col.getCollections();
            }
        }
        // Out-of-range collection indices report zero elements.
        return 0;
    }

    @Override
    public AnnotationElement getElement(int collection, int index) {
        for(AnnotationCollection col : collections){
            if (collection < col.getCollections()){
                return col.getElement(collection,index);
            }else {
                collection -= col.getCollections();
            }
        }
        // Only the collection index is remapped; the element index is forwarded unchanged.
        return null;
    }

    @Override
    public boolean isReady() {
        // An empty group has nothing to wait on and is ready.
        for(AnnotationCollection col : collections){
            if (!col.isReady()){
                return false;
            }
        }
        return true;
    }

    @Override
    public String getName() { return "Annotation group"; }

    /**
     * Sources are removed but not closed themselves.
     */
    @Override
    public void close() { collections.clear(); }
}
