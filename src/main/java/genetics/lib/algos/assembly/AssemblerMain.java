/*
 * Starts an assembly of one FASTQ file on its own thread, with no second file.
 */
package genetics.lib.algos.assembly;

import java.io.File;

public class AssemblerMain {

    public static void main(String[] args) {
        Assembler assembler = new Assembler(new File("data/ttn/ttn.fastq"),null);
        Thread assemblerThread = new Thread(assembler);

        assemblerThread.start();

    }

}
