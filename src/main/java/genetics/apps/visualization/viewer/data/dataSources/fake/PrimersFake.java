/*
 * Empty primer source: size is zero, getRegion and getAll return a new empty list whatever the
 * arguments, it is always ready, and close does nothing.
 */
package genetics.apps.visualization.viewer.data.dataSources.fake;

import genetics.apps.visualization.viewer.data.beans.Primer;
import genetics.apps.visualization.viewer.data.interfaces.Primers;

import java.util.ArrayList;

public class PrimersFake implements Primers {


    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public ArrayList<Primer> getRegion(int start, int end) {
        // A fresh list on each call, so a caller that adds to it does not affect later results.
        return new ArrayList<>();
    }

    @Override
    public ArrayList<Primer> getAll() {
        return new ArrayList<>();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public String getName() {
        return "Fake Primers";
    }


    @Override
    public void close() {

    }
}
