/*
 * Contract for a source that downloads a chromosome's reference sequence into a target file,
 * reports progress to a listener, and states which species and versions it handles.
 */
package genetics.lib.resources.geneinfo;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.DownloadProgressListener;

import java.io.File;

public interface ReferenceDownloader {

    File downloadChromosome(Chromosome chromosome, File target, DownloadProgressListener listener);

    boolean supportsSpecies(Species species, int version);

}
