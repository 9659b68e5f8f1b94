/*
 * Collects values at consecutive integer positions, starting at 0, and saves them as a wiggle
 * file. The file has one track line and one variableStep block. The list index is the position
 * written, and each value is divided by the divider when saved. Writing past the end fills the gap
 * with zeros, and reading past the end returns 0.
 */
package genetics.lib.data.annotations.wiggle;

import genetics.lib.tools.Utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class WiggleFixedOut
{
	
	private String chromosome = "";
	private int span = 1;
	private ArrayList<Double> values = new ArrayList<Double>();
	private int divider = 1;
	
	private String name;

	public WiggleFixedOut(String chromosome)
	{
		this(chromosome, 1);
	}
	
	public WiggleFixedOut(String chromosome, int span)
	{
		this.chromosome = chromosome;
		this.span = span;
	}
	
	public void addValue(double value)
	{
		values.add(value);
	}
	
	public double getValue(int index)
	{
		// Reading past the end returns 0 without growing the list.
		if (index>values.size()-1) return 0;
		return values.get(index);
	}
	
	public void setValue(int index, double value)
	{
		while(index>values.size()-1) values.add(0.0);
		values.set(index, value);
	}
	
	public void addValue(int index, double value)
	{
		// Adds onto the value already stored, which starts at 0 for a new position.
		setValue(index, getValue(index)+value);
	}
	
	public void setDivider(int div)
	{
		this.divider = div;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}
	
	public void save(String file)
	{
		try
		{
			BufferedWriter out =new BufferedWriter(new FileWriter(file));
			out.write("track name=\"" + name + "\"\n");
			out.write("variableStep  chrom="+chromosome+" span="+span+"\n");
			System.out.println("we have "+values.size()+" values");
			for(int i = 0; i < values.size(); i++)
			{
				Double value = values.get(i);
				// The divider is applied as a double. For example, value 10 with divider 4 is
				// written as 2.5.
				out.write((i)+" "+(value/(double)divider)+"\n");
			}
			out.flush();
			out.close();
		}
		catch(IOException e)
		{
			Utils.logException(e);
		}
	}
	
	
}
