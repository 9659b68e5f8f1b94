package genetics.apps.framework.interfaces;

/**
 * Listener for data updates.
 *
 * @param <E> Type of data which is updated.
 */
public interface DataUpdatedListener<E> {

    /**
     * Method which is called when the data is updated.
     *
     * @param data Updated data.
     */
    public void dataUpdated(E data);

}
