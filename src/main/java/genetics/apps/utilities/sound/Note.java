/*
 * Each constant builds its waveform once in its constructor, when the enum is loaded, and data
 * returns that same array on every call, so all callers share it.
 */
package genetics.apps.utilities.sound;

/**
 * Musical notes as ready-made 8-bit signed mono sine waves at 16384 samples per second, the
 * format FastqSound opens its line with. Each note holds two seconds of samples, the longest
 * FastqSound plays.
 */
public enum Note {

    E4(-5), G4(-2), A4(0), B4(2);

    /** Samples per second. */
    public static final int SAMPLE_RATE = 16384;
    /** Seconds of sound held by each note. */
    private static final int SECONDS = 2;

    private final byte[] sin = new byte[SAMPLE_RATE * SECONDS];

    /**
     * @param semitones distance from A4 (440 Hz) in equal-tempered semitones
     */
    Note(int semitones) {
        // Equal temperament: for E4, -5 gives 440 * 2^(-5/12), about 329.6 Hz.
        double frequency = 440.0 * Math.pow(2, semitones / 12.0);
        for (int i = 0; i < sin.length; i++) {
            // Scaling by 127 maps the sine's range -1..1 onto a signed byte without overflow.
            sin[i] = (byte) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 127);
        }
    }

    /**
     * @return the samples of this note, two seconds long
     */
    public byte[] data() {
        return sin;
    }
}
