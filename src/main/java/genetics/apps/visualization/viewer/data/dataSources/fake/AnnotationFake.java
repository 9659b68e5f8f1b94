/*
 * Empty annotation source that reports zero collections and zero elements, returns null for every
 * collection name or element lookup, is always ready and does nothing on close.
 */
package genetics.apps.visualization.viewer.data.dataSources.fake;

import genetics.lib.data.annotations.AnnotationCollection;
import genetics.lib.data.annotations.AnnotationElement;

public class AnnotationFake implements AnnotationCollection {

    @Override
    public int getCollections() {
        return 0;
    }

    @Override
    public String getCollectionName(int index) {
        return null;
    }

    @Override
    public int getElements(int index) {
        return 0;
    }

    @Override
    public AnnotationElement getElement(int collection, int index) {
        return null;
    }

    @Override
    public boolean isReady() {
        // Always true, so callers never wait on this source.
        return true;
    }

    @Override
    public String getName() {
        return "Fake Annotation";
    }


    @Override
    public void close() {

    }
}
