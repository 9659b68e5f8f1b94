/*
 * Finds coverage peaks by reading amounts one position at a time: a peak opens at a nonzero
 * amount, follows its running maximum and closes when an amount is zero or below a quarter of that
 * maximum. Peaks tall enough are kept for getPeaks.
 */
package genetics.apps.framework.gui.tools.statistics.coverage;

import genetics.lib.data.binaryamount.BinaryAmountFactory;
import genetics.lib.data.binaryamount.interfaces.SequentalBinaryAmountReader;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdvancedStatisticsCalculator implements Runnable{

	private SequentalBinaryAmountReader reader = null;
	
	private final List<CoveragePeak> peaks = new ArrayList<>();
	
	private static final int PEAK_END_SIZE_DIVIDER = 4;
	private static final int MIN_PEAK_HEIGHT = 10;
	
	private ProgressListener<AdvancedStatisticsCalculator> listener;
	
	public AdvancedStatisticsCalculator(String source){
		try {
			// If opening fails, the reader stays null and run returns at once with no peaks.
			reader = BinaryAmountFactory.createSequentialReader(source);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public void setListener(ProgressListener<AdvancedStatisticsCalculator> listener){
		this.listener = listener;
	}
	
	@Override
	public void run() {
		if(reader == null){
			return;
		}
		try {
			int position = -1, max = -1, start = -1;
			for(int i = 0; i < reader.getLength(); i++){
				int amount = reader.getAmount();
				if(start >= 0){
					// A larger amount moves the summit; otherwise, with integer division and max
					// 40, an amount of 10 keeps the peak open and 9 closes it.
					if(max < amount){
						max = amount;
						position = i;
					} else if(amount != 0 && !(amount < max / PEAK_END_SIZE_DIVIDER)){
						//Still part of the peak
					} else{
						//Stop
						if(max >= MIN_PEAK_HEIGHT){
							// The width i - start counts from the opening position up to the
							// closing one, excluding the closing one.
							peaks.add(new CoveragePeak(position, i - start, max));
						}
						
						start = -1;
					}					
				} else if(amount > 0){
					start = i;
					max = amount;
					position = i;
				}
				// Progress is reported every 10000 positions.
				if(listener != null && i % 10000 == 0){
					listener.progressChanged(this, (int) (((double) i / reader.getLength() * 100)));
				}
			}
		} catch (IOException e) {
			Utils.logException(e);
		}
		
	}
	
	public List<CoveragePeak> getPeaks(){
		return Collections.unmodifiableList(peaks);
	}
	
	
}
