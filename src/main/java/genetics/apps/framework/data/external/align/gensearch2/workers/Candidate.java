/*
 * Stores one seed hit as plain fields. The constructor fixes where the seed lies in the read and
 * in the reference, its alternatives and its distance to the middle seed. The four short counters
 * start at zero and are filled in later; as shorts they hold at most 32767.
 */
package genetics.apps.framework.data.external.align.gensearch2.workers;

/**
 * One seed hit: a seed of the read found at a reference position. The fields are public and
 * mutable because AlignmentWorker sorts millions of them and updates the counters in place while
 * counting neighbours.
 */
public class Candidate {

    /**
     * Seed offset in the read.
     */
    public int readPosition;

    /**
     * Position of the seed hit in the reference.
     */
    public int refPosition;

    /**
     * Fewest index hits of any seed in the chain; lower means more unique.
     */
    public short alternatives;

    /**
     * Number of later seeds that fit on the same alignment.
     */
    public short neighbours = 0;

    /**
     * Length in seeds of the exact chain that follows this seed.
     */
    public short expanded = 0;

    /**
     * Length in seeds of the exact chain that leads up to this seed.
     */
    public short preExpanded = 0;

    /**
     * Neighbours plus the exact chain on both sides; set by AlignmentWorker.
     */
    public short score = 0;

    /**
     * Distance of the seed from the middle seed of the read.
     */
    public int middleDistance;

    /**
     * Values are stored as given; no position or count is range-checked here.
     */
    public Candidate(int readPosition, int refPosition, short alternatives, int middleDistance) {
        this.readPosition = readPosition;
        this.refPosition = refPosition;
        this.alternatives = alternatives;
        this.middleDistance = middleDistance;
    }

}
