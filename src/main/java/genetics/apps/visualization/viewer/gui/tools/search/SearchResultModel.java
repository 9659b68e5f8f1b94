/*
 * Serves search hits as read-only table rows showing position, coverage and strand. Each hit is an
 * int whose sign carries the strand, and coverage is computed lazily per row and then cached until
 * the next setPositions.
 */
package genetics.apps.visualization.viewer.gui.tools.search;

import genetics.lib.data.alignments.Quality;
import genetics.lib.data.alignments.Sequence;

import java.util.Arrays;
import java.util.List;

import javax.swing.table.DefaultTableModel;

public class SearchResultModel extends DefaultTableModel {

	private String columns[] = new String[] {
			"Position", 
			"Coverage",
            "Direction"
	};
	
	private Sequence sequence;
	/**
	 * A hit p at or above zero is a "+" strand base p. A negative value v is a "-" strand base
	 * -(v+1), so -11 stands for base 10.
	 */
	private int[] positions;
	/**
	 * -1 marks a row whose coverage has not been computed yet.
	 */
	private int[] coverage;
	private int partLength;
	private int offset;
	
	public SearchResultModel(Sequence sequence, int offset) {
		this.offset = offset;
		this.sequence = sequence;
	}
	
	public String[] getColumnNames() {
		return columns;
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}
	
	
	public void setPositions(int[] positions, int partLength) {
		this.positions = positions;
		this.partLength = partLength;
		// getRowCount already reads the new positions here, so the cache gets one slot per new
		// hit.
		coverage = new int[getRowCount()];
		Arrays.fill(coverage, -1);
		fireTableDataChanged();
	}

	
	@Override
	public int getRowCount() {
		if (positions == null) {
			return 0;
		}
		return positions.length;
	}

	public int getPosition(int index) {
		if (positions[index] < 0) {
			return -(positions[index]+1);
		}
		return positions[index];
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch(columnIndex) {
		case 0:
			if (positions[rowIndex] < 0) {
				// With offset 1, the stored value -11 is shown as position 11.
				return -(positions[rowIndex]+1) + offset;
			} else {
				return positions[rowIndex] + offset;				
			}
		case 1:
			// Coverage for a hit is the integer mean of coverage(0) over partLength bases. For
			// example, 10, 11, 12 and 13 sum to 46, and 46/4 gives 11. The sequence's previously
			// loaded region is restored afterwards.
			if (coverage[rowIndex] == -1) {
				int start = sequence.getRegionStart();
				int stop = sequence.getRegionEnd();
				int index = positions[rowIndex];
				if (index < 0) {
					index = -(index+1);
				}
				sequence.loadRegion(index, index + partLength);
				List<Quality> region = sequence.getRegionQuality();
				int total = 0;
				for(int i = 0; i < partLength; i++) {
					total+=region.get(i).getCoverage(0);
				}
				coverage[rowIndex] = total/partLength;
				sequence.loadRegion(start, stop);
			}
			return coverage[rowIndex];
		case 2:
			if (positions[rowIndex] < 0) {
				return "-";				
			} else {
				return "+";
			}
		}
		return 0;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
	
	
}
