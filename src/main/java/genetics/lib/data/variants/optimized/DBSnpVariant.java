/*
 * Holds one variant with a numeric identifier, keeping the observed and reference allele arrays
 * exactly as passed in and returning them without copying.
 */
package genetics.lib.data.variants.optimized;

public class DBSnpVariant implements BasicVariant {

    private int position;
    private int id;
    private byte[] observed;
    private byte[] reference;

    public DBSnpVariant(int pos, int id, byte[] observed, byte[] reference) {
        this.position = pos;
        this.id = id;
        this.observed = observed;
        this.reference = reference;

    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public String getId() {
        // A negative id means no identifier and gives null; otherwise the number gets an rs
        // prefix, so 123 becomes "rs123".
        if (id < 0) return null;
        return "rs" + id;
    }

    @Override
    public byte[] getObserved() {
        return observed;
    }

    @Override
    public byte[] getReference() {
        return reference;
    }


}
