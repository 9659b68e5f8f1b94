/*
 * Plays each read of a FASTQ file as a melody. Bases map to notes: A to A4, C to B4, G to G4, T to
 * E4, and any other character to A4. One signed 8-bit mono audio line is opened at
 * Note.SAMPLE_RATE and stays open for every read. For each read, the per-base notes are packed
 * into one buffer by play and written to that line. The line is drained and closed after the last
 * read.
 */
package genetics.apps.utilities.sound;

import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastq.FastqRecord;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Converts fastq to sound
 */
public class FastqSound {

    public static void main(String[] args) throws LineUnavailableException {

        AudioFormat af = new AudioFormat(Note.SAMPLE_RATE, 8, 1, true, true);
        SourceDataLine line = AudioSystem.getSourceDataLine(af);
        // The line buffer holds 16384 bytes, and a write larger than the free space waits until
        // playback frees room.
        line.open(af, 16384);
        line.start();

        FastqReader reader = new FastqReader("data/ttn/ttn.fastq");

        while (reader.hasNext()){

            FastqRecord read = reader.next();

            Note notes[] = new Note[read.getRead().length()];

            for (int i=0;i<notes.length;i++){

                char base = read.getRead().charAt(i);

                // Starting from A4 gives a note to characters the switch does not list, such as N.
                Note note = Note.A4;
                switch(base){
                    case 'A':
                        note = Note.A4;
                        break;
                    case 'C':
                        note = Note.B4;
                        break;
                    case 'G':
                        note = Note.G4;
                        break;
                    case 'T':
                        note = Note.E4;
                        break;
                }
                notes[i] = note;
            }

            // Each base lasts 100 ms, so a 150-base read plays for 15 seconds.
            play(line, notes, 100);
        }

        // drain waits until the queued audio has played, so close does not cut off the final read.
        line.drain();
        line.close();
    }

    /** Play the given notes one after another.
     *
     * @param line Line to play sound to.
     * @param note Notes to play.
     * @param ms Number of milliseconds to play each note.  */

    private static void play(SourceDataLine line, Note note[], int ms) {
        // Durations are capped at 2000 ms per note.
        ms = Math.min(ms, 2000);
        // Bytes per note: with one byte per sample, 100 ms gives a tenth of SAMPLE_RATE.
        int length = Note.SAMPLE_RATE * ms / 1000;

        byte buffer[] = new byte[length * note.length];
        for (int i=0;i<note.length;i++){
            // Notes are laid end to end at offsets i*length, and each note's data must hold at
            // least length bytes or arraycopy throws.
            System.arraycopy(note[i].data(),0,buffer,i*length,length);
        }

        // One write per read, which blocks until the whole buffer has been handed to the line.
        line.write(buffer, 0, buffer.length);
    }

    /**
     * Plays a single note by writing the first length bytes of its data, with the same 2000 ms
     * cap.
     */
    private static void play(SourceDataLine line, Note note, int ms) {
        ms = Math.min(ms, 2000);
        int length = Note.SAMPLE_RATE * ms / 1000;
        line.write(note.data(), 0, length);
    }
}
