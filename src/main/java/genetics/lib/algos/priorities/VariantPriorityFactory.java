/*
 * Hands out a new MyPrioritizer on each call to getPriorizizer.
 */
package genetics.lib.algos.priorities;

public class VariantPriorityFactory {

    public static VariantPrioritizer getPriorizizer() {
        return new MyPrioritizer();
    }

}
