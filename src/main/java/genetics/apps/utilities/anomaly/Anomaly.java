/*
 * Bins reads of one BAM file into 40-base windows by the midpoint of start and stop, counts reads
 * whose start-to-mapped-start plus mapped-stop-to-stop gaps exceed 4 bases, and prints window
 * start and abnormal fraction for windows over 10 reads and 10 percent.
 */
package genetics.apps.utilities.anomaly;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.bam.SequenceBAM;

import htsjdk.samtools.util.CloseableIterator;

import java.io.IOException;

public class Anomaly {

	public static void main(String[] args) throws IOException {



		SequenceBAM bam = new SequenceBAM("/media/researcher/Elements/Data/würzburg/DMD/42001-Muskelpanel03-Lauf20/data/5467/116478_S9.bam",
				null,"2","",0);
		CloseableIterator<AlignedRead> iterator = bam.iterator();

		System.out.println(bam.getLength());

		// Ceiling division, e.g. length 100 gives 3 bins.
		int[] abnormal = new int[(bam.getLength()+39)/40];
		int[] total = new int[(bam.getLength()+39)/40];

		while (iterator.hasNext()){
			AlignedRead read = iterator.next();
			if (read!=null){
				int skippedLeft = read.getMappedStart()-read.getStart();
				int skippedRight = read.getStop()-read.getMappedStop();

				int binIndex = Math.min((read.getStop()+read.getStart())/2/40, total.length-1);

				total[binIndex]++;

				if (skippedLeft+skippedRight>4){
					abnormal[binIndex]++;
				}

			}
		}

		iterator.close();

		for (int i=0;i<abnormal.length;i++){
			if (total[i]>10){
				double abnormalPercentage = (double)abnormal[i]/total[i];
				if (abnormalPercentage>0.1){
					System.out.println(i*40+" "+abnormalPercentage);
				}
			}
		}


	}

}
