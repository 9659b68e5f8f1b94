/*
 * Parses wiggle text into value tracks. Each "track" line starts a track, and the variableStep or
 * fixedStep block after it fills that track when its chrom matches the requested chromosome.
 * Parsing state is carried from line to line in fields, so lines must be read in file order. This
 * state is the block type, span, next fixed position and step, whether the range is fixed, and
 * whether data lines are kept. The wiggles, names, region and ranges lists all grow by one per
 * track line and share indices. getRegion caches each track's elements that overlap the window,
 * and setRegion clears that cache.
 */
package genetics.lib.data.annotations.wiggle;

import genetics.lib.tools.Cache;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class WiggleFile implements Wiggle
{
	
	/* Wiggle file structure
	
		[header line][data line][Data line]...[Header line][Data line]...
	
	
		Three line types: Comment, Header, Data
		Comment line starts with #: Ignored as entire line
		Header line: Info about data in this groups
		Data line: One piece of actual data
	
		The data line can be of two types, fixed or variable.
		Header line can be "variableStep" or "fixedStep"
		When in variable mode, the header indicates chromosome.
	
		Variable:
	
		variableStep chrom=chr19 span=5
		300701  12.5
		300702  12.5
		300703  12.5
		300704  12.5
		300705  12.5
		etc..

		Fixed:
		The top line is the header, number of data rows is fixed 
	
		fixedStep chrom=chr3 start=1 step=300 span=200
		12.5
		11.0
		etc...

	*/
	
	private ArrayList<ArrayList<WiggleElement>> wiggles;
	private ArrayList<String> names;
	/**
	 * Null for a track until getRegion computes it for the current window.
	 */
	private ArrayList<ArrayList<WiggleElement>> region;
	/**
	 * For each track, a is the minimum and b is the maximum.
	 */
	private ArrayList<Pair<Double,Double>> ranges;
	private int start;
	private int stop;
	private int trackType = 0;
	private int span = 1;
	private int fixedPosition;
	private int fixedStep;
	private boolean rangeFixed = false;
	/**
	 * Says whether data lines go into the current track. It is cleared by a track line, by a
	 * comment line, and by a block header whose chrom does not match.
	 */
	private boolean validLine = false;
	private String chromosome;
	
	private final static int VARIABLE_STEP = 0;
	private final static int FIXED_STEP = 1;

	private boolean valid;
	
	
	
	public WiggleFile()
	{
		this.wiggles = new ArrayList<ArrayList<WiggleElement>>();
		this.region = new ArrayList<ArrayList<WiggleElement>>();
		this.names = new ArrayList<String>();
		this.ranges = new ArrayList<Pair<Double,Double>>();
		this.valid = false;
	}
	
	/**
	 * Returns the text after id= up to the next end string, or to the end of the line, and "" when
	 * the key is absent. With end set to a quote, the opening quote is skipped. For example, from
	 * track name="Reads" viewLimits=0:10 this returns Reads for name and 0:10 for viewLimits.
	 */
	private String getValue(String line, String id, String end)
	{
		if(line.indexOf(id+"=")<0) return "";
		int index = line.indexOf(id+"=")+(id+"=").length();
		if(end.equals("\"")) index++;
		int endIndex = line.indexOf(end, index);
		if(endIndex<index) endIndex = line.length();
		return line.substring(index, endIndex);
	}
	
	private void readWiggleHeader(String line, BufferedReader in) throws IOException
	{
		while(line.endsWith("\\")) line = line.substring(0, line.length()-1)+in.readLine();
		names.add(getValue(line, "name", "\""));
		String range = getValue(line, "viewLimits", " ");
		String[] r = range.split(":");
		double min = 0, max = 0;
		// viewLimits "min:max" fixes the range. Otherwise the range starts at 0..0 and only grows,
		// so values 3 and 7 give a range of 0..7.
		if(!range.isEmpty())
		{
			min = Double.parseDouble(r[0]);
			max = Double.parseDouble(r[1]);
			rangeFixed = true;
		}
		else
		{
			rangeFixed = false;
		}
		this.wiggles.add(new ArrayList<WiggleElement>());
		this.region.add(null);
		this.ranges.add(new Pair<Double,Double>(min, max));
		// Data lines are ignored until a matching block header follows.
		this.validLine = false;
	}
	
	private void readTrackHeader(String line)
	{
		if(line.startsWith("variableStep")) this.trackType = VARIABLE_STEP;
		else this.trackType = FIXED_STEP;
		String chrom = getValue(line, "chrom", " ").trim();
		// Matches the chromosome exactly, with "chr" added, or with "chr" removed. For example,
		// "19" matches chrom=chr19, and an empty chromosome accepts every block.
		if(chrom.equals(chromosome)||chrom.equals("chr"+chromosome)||chrom.equals(chromosome.replace("chr", ""))||chromosome.isEmpty())
		{
			this.validLine = true;
		}
		else
		{
			this.validLine = false;
			return;
		}
		// The span resets to 1 for each block unless the block gives its own.
		this.span = 1;
		String spanString = getValue(line, "span", " ");
		if(!spanString.isEmpty()) this.span = Integer.parseInt(spanString);
		if(this.trackType == FIXED_STEP)
		{
			String startString = getValue(line, "start", " ");
			String stepString = getValue(line, "step", " ");
			// A fixedStep block needs start= and step=. A missing one yields "", and parseInt then
			// throws.
			this.fixedStep = Integer.parseInt(stepString);
			this.fixedPosition = Integer.parseInt(startString);
		}
	}
	
	private void updateRange(double value)
	{
		if(rangeFixed) return;
		// Widens the range of the newest track only.
		if (value<this.ranges.get(this.ranges.size()-1).a)
		{
			this.ranges.get(this.ranges.size()-1).a = value;
		}
		if (value>this.ranges.get(this.ranges.size()-1).b)
		{
			this.ranges.get(this.ranges.size()-1).b = value;
		}
	}
	
	private void parseVariableLine(String line)
	{
		String[] parts = line.split("\t");
		// Falls back to splitting on runs of whitespace; a line that yields other than two fields is
		// skipped.
		if(parts.length!=2) parts = line.trim().split("\\s+");
		if (parts.length==2)
		{
			WiggleElement last = null;
			// The most recent element of the current track, if any.
			if (wiggles.size()>0&&wiggles.get(wiggles.size()-1).size()>0) last = wiggles.get(wiggles.size()-1).get(wiggles.get(wiggles.size()-1).size()-1);
			int index = Integer.parseInt(parts[0]);
			double value = Double.parseDouble(parts[1]);
			// Extends the last element instead of adding one when the values are equal and
			// Utils.isOverlapping reports an overlap. For example, with span 5, 300701 gives
			// [300701,300706), and 300702 with the same value stretches the stop to 300707.
			if (last!=null&&last.getValue()==value&&Utils.isOverlapping(last.getStart(), last.getStop(), index, index+span))
			{
				last.setStart(Math.min(last.getStart(),index));
				last.setStop(Math.max(last.getStop(),index+span));
			} 
			else
			{
				WiggleElement element = new WiggleElement();
				element.setStart(index);
				element.setStop(index+span);
				element.setValue(value);
				updateRange(value);
				wiggles.get(wiggles.size()-1).add(element);
			}
		}
	}
	
	private void parseFixedLine(String line)
	{
		// All spaces are removed, and blank lines add nothing and do not advance the position.
		line = line.replaceAll(" ", "");
		if(line.isEmpty()) return;
		double value = Double.parseDouble(line);
		WiggleElement element = new WiggleElement();
		element.setStart(fixedPosition);
		element.setStop(fixedPosition+span);
		element.setValue(value);
		updateRange(element.getValue());
		// For example, with start=1, step=300 and span=200, the values fill 1..201, then 301..501,
		// and so on.
		fixedPosition+=fixedStep;
		wiggles.get(wiggles.size()-1).add(element);
	}

	@Override
	public void addSource(String file, String chromosome) throws IOException
	{
		if (chromosome==null) chromosome = "";
		this.chromosome = chromosome;
		boolean hasTrack = false;
		File temp = Cache.getLocalFile(file, false, false, "");
		if (temp != null && temp.exists())
		{
			BufferedReader in = new BufferedReader(new FileReader(temp));
			String line = "";
			while((line = in.readLine()) != null)
			{
				// A comment line stops data lines until the next matching block header.
				if(line.length()>0&&line.charAt(0)=='#')
				{
					this.validLine = false;
				}
				else if(line.startsWith("track"))
				{
					readWiggleHeader(line, in);
					hasTrack = true;
				}
				else if(validLine)
				{
					// trackType starts as variable, so data follows the last block header that was
					// read.
					if(this.trackType==WiggleFile.FIXED_STEP) parseFixedLine(line);
					else parseVariableLine(line);
				}
				// hasTrack is reset after each block header, so every block header needs its own
				// preceding track line. A second block under one track line throws.
				if (line.startsWith("variableStep")||line.startsWith("fixedStep"))
				{
					if(!hasTrack)
					{
						in.close();
						throw new IOException("Invalid format, no track line found");
					}
					readTrackHeader(line);
					hasTrack = false;
				}
			}
			in.close();
		}
		// Set even when no local file was found.
		this.valid = true;
	}

	@Override
	public int getWiggles()
	{
		return this.wiggles.size();
	}
	
	@Override
	public void setRegion(int start, int stop)
	{
		// Clears every cached window so that getRegion rebuilds it with the new bounds.
		for(int i = 0; i < region.size(); i++)
		{
			region.set(i, null);
		}
		this.start = start;
		this.stop = stop;
	}
	
	@Override
	public void unloadRegion()
	{
		for(int i = 0; i < region.size(); i++)
		{
			region.set(i, null);
		}
	}

	@Override
	public ArrayList<WiggleElement> getRegion(int wiggle)
	{
		// Scans the whole track once and keeps the result until setRegion or unloadRegion.
		if(region.get(wiggle)==null)
		{
			ArrayList<WiggleElement> temp = new ArrayList<WiggleElement>();
			for(int i = 0; i < this.wiggles.get(wiggle).size(); i++)
			{
				WiggleElement wElement = wiggles.get(wiggle).get(i);
				if(Utils.isOverlapping(start, stop, wElement.getStart(), wElement.getStop())) temp.add(wElement);
			}
			region.set(wiggle, temp);
		}
		return region.get(wiggle);
	}
	
	@Override
	public String getWiggleName(int wiggle)
	{
		return names.get(wiggle);
	}

	@Override
	public double getMinimum(int wiggle)
	{
		return ranges.get(wiggle).a;
	}

	@Override
	public double getMaximum(int wiggle)
	{
		return ranges.get(wiggle).b;
	}
	
	@Override
	public boolean isReady()
	{
		return valid;
	}

	@Override
	public String getName()
	{
		return "Wiggle file";
	}
	
	@Override
	public void close()
	{
		this.wiggles.clear();
		this.region.clear();
		this.ranges.clear();
		this.names.clear();
	}

}
