/*
 * Reduces a tab-separated dbNSFP text dump to one entry per position and alternate allele, keeping
 * only rows that carry a SIFT or PolyPhen-2 score. It writes the entries, sorted, as
 * deflate-compressed binary next to the input. transformTextIntoHighlyCompressedData loads
 * everything into a HashMap in one pass and merges duplicate keys by keeping the worse prediction
 * and score for each tool. The two private helpers turn merged enum predictions back into the
 * letter codes an entry stores. Errors are printed with the last line read rather than thrown.
 */
package genetics.apps.utilities.dbnsfp;

import genetics.lib.resources.variants.data.PolyPhen2;
import genetics.lib.resources.variants.data.SIFT;
import genetics.lib.resources.variants.info.dbnsfp.DbnsfpEntry;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Compresses the dbNSFP database strongly
 * 
 */
public class DBNSFPCompressor
{

    public static void main(String[] args)
    {
	if (args.length != 1)
	{
	    System.out.println("You need to specifiy the input file");
	    return;
	}

	transformTextIntoHighlyCompressedData(args[0]);
    }

    public static void transformTextIntoHighlyCompressedData(String filename)
    {
	System.out.println("Converting : " + filename);
	String line = "";
	try {
	    BufferedReader in = new BufferedReader(new FileReader(filename));
	    // The map is presized for millions of keys so it does not rehash repeatedly while the
	    // whole file loads.
	    HashMap<String, DbnsfpEntry> hashMap = new HashMap<String, DbnsfpEntry>(3000000);
	    line = in.readLine();
	    while (line != null)
	    {
		if (line.length() <= 0 || line.toLowerCase().startsWith("#chr"))
		{
		    line = in.readLine();
		    continue;
		}
		String[] columns = line.split("\t");
		String ref = columns[2];
		String alt = columns[3];
		String hg19Position1based = columns[6];
		String siftScore = columns[18];
		String siftPrediction = columns[19];
		String polyPhen2Score = columns[20];
		String polyPhen2Prediction = columns[21];

		// A row is dropped only when the SIFT score is "NA" and the PolyPhen-2 score ends in "NA";
		// a score from either tool keeps it.
		if (siftScore.equals("NA") && polyPhen2Score.endsWith("NA"))
		{
		    line = in.readLine();
		    continue;
		}

		int hg19Position1basedInteger = -1;
		try {
		    hg19Position1basedInteger = Integer.parseInt(hg19Position1based); // position
		} catch (Exception e) {
		    System.out.println("Could not find valid hg19 position (NA), error caught in : " + filename);
		    System.out.println("Line: " + line);
		    line = in.readLine();
		    continue;
		}
		// The key is the position text followed by the alt allele. For example, "69091" + "C"
		// gives "69091C", so rows for the same site and allele merge.
		String key = hg19Position1based + alt;
		DbnsfpEntry entry = hashMap.get(key);

		if (entry == null)
		{
		    DbnsfpEntry dbNSFPData = new DbnsfpEntry(ref, alt, "", siftScore, siftPrediction, polyPhen2Score, polyPhen2Prediction);
		    dbNSFPData.setPosition(hg19Position1basedInteger);
		    hashMap.put(hg19Position1based + alt, dbNSFPData);
		} else
		{
		    // On a repeated key, the stored entry is updated in place with the worse of its old
		    // and new prediction and score for each tool; its position was already set.
		    DbnsfpEntry dbNSFPData = new DbnsfpEntry(ref, alt, "", siftScore, siftPrediction, polyPhen2Score, polyPhen2Prediction);
		    SIFT predictionS = SIFT.getWorsePrediction(entry.getSiftPrediction(), dbNSFPData.getSiftPrediction());
		    entry.setSiftPrediction(getSIFTPredictionString(predictionS));

		    PolyPhen2 predictionP = PolyPhen2.getWorsePrediction(entry.getPolyPhen2Prediction(), dbNSFPData.getPolyPhen2Prediction());
		    entry.setPolyPhen2Prediction(getPolyPhen2PredictionString(predictionP));

		    double siftScoreDouble = SIFT.getWorseScore(entry.getSiftScore(), dbNSFPData.getSiftScore());
		    entry.setSiftScore((float) siftScoreDouble);

		    double polyphen2ScoreDouble = PolyPhen2.getWorseScore(entry.getPolyPhen2Score(), dbNSFPData.getPolyPhen2Score());
		    entry.setPolyPhen2Score((float) polyphen2ScoreDouble);
		}
		line = in.readLine();
	    }
	    ArrayList<DbnsfpEntry> list = new ArrayList<DbnsfpEntry>(hashMap.values());
	    // Dropping the map reference lets the map be collected, since the list now holds the
	    // entries.
	    hashMap = null;
	    FileOutputStream out = new FileOutputStream(filename + ".highlyCompressedFiltered");
	    Deflater d = new Deflater();
	    DeflaterOutputStream dout = new DeflaterOutputStream(out, d);
	    // Entries are written in their natural order, each encoded with its own stored position.
	    Collections.sort(list);
	    for (DbnsfpEntry entry : list)
	    {
		byte[] dbNSFPDataAsByteArray = entry.getDbNSFPDataAsByteArray(entry.getPosition());
		dout.write(dbNSFPDataAsByteArray);
	    }
	    dout.close();
	    in.close();
	} catch (Exception e) {
	    System.out.println("Error caught in : " + filename);
	    System.out.println("Line: " + line);
	    e.printStackTrace();
	}

    }

    /**
     * Anything other than the two named cases becomes "NA". A null prediction makes this switch
     * throw NullPointerException.
     */
    private static String getSIFTPredictionString(SIFT prediction)
    {
	switch (prediction)
	{
	    case Deleterious:
		return "D";
	    case Tolerated:
		return "T";
	    default:
		return "NA";
	}
    }

    /**
     * Maps a merged PolyPhen-2 result back to its letter code, with "NA" for any other value.
     */
    private static String getPolyPhen2PredictionString(PolyPhen2 prediction)
    {
	switch (prediction)
	{
	    case Benign:
		return "B";
	    case Possibly_damaging:
		return "P";
	    case Probably_damaging:
		return "D";
	    default:
		return "NA";
	}
    }

}
