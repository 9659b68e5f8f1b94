/*
 * Callback that is handed the changed object whenever that object changes.
 */
package genetics.lib.data.interfaces;

public interface ChangeListener<T> {

    public void changed(T source);
}
