/*
 * Callback that LauncherController runs on every registered listener whenever setGenome stores a
 * genome.
 */
package genetics.apps.visualization.launcher;

public interface GenomeListener
{
	void genomeUpdated();
}
