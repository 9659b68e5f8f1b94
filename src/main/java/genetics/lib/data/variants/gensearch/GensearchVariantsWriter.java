/*
 * Writes variants as the tab-separated "##version=6" compact format that VariantsGensearch reads
 * back. The constructor writes the version line and column header at once, and write() adds one
 * line for each variant until close() flushes and closes the file. Missing values use two markers:
 * an empty column means not checked, and "." means checked but unknown.
 */
package genetics.lib.data.variants.gensearch;

import genetics.lib.data.variants.writer.VariantsWriter;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.PolyPhen2;
import genetics.lib.resources.variants.data.SIFT;
import genetics.lib.resources.variants.data.Variant;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class GensearchVariantsWriter implements VariantsWriter {
		private final PrintWriter out;
		
		public GensearchVariantsWriter(File output) throws FileNotFoundException {
			out = new PrintWriter( new BufferedOutputStream( new FileOutputStream(output)));
			// The header is written before any variant, so the version line is always the first
			// line that VariantsGensearch.loadFile looks at.
			writeHeader(out);
		}
		
		private static void writeHeader(PrintWriter output) {
			output.println("##version=6");
			output.println("Chrom	Position	Ref	Var	Coverage+	Coverage-	Reads+	Reads-	Quality	ID	Pato	SIFT	Poly2	MAF");
		}
		
		/**
		 * An empty chr falls back to the variant's own chromosome name. The 0-based stored
		 * position is written 1-based.
		 */
		@Override
		public void write(String chr, VariantGensearch variant) {			
			String reference = variant.getReference();
			String read = variant.getReality();
			
			int position = variant.getPosition() + 1;
			writeVariantCompact(out,chr.isEmpty()?
					variant.getChromosomeName():chr, 
					position, reference, read, 
					variant.getCoverage(1),	variant.getCoverage(2), 
					variant.getReads(1), variant.getReads(2),
					variant.getQuality(),variant.getID(), 
					variant.getClinicalSignificance().clinsig, //int
					variant.getSiftScore(), variant.getSiftPrediction(),
					variant.getPolyPhen2Score(),variant.getPolyPhen2Prediction(),
					variant.getPopulationFrequency()
					);
		}

		private static void writeVariantCompact(PrintWriter out, String chromosome, int position, String reference, String readString, 
				int forwardCoverage, int backwardCoverage, int forwardRead, int backwardRead, double quality
				, String id, int clinsig, double siftScore, SIFT sift, double poly2Score, PolyPhen2 poly2,
				double maf) {
			// An empty ID is written as "." because the reader drops the clinical-significance,
			// SIFT, PolyPhen-2 and MAF columns when the ID column is empty. A null ID is written
			// empty, and those columns are then lost on reading.
			if(id == null)
				id = "";
			else if(id.isEmpty())
				id = ".";
			
			String qualityString =""+Utils.normalizeDouble(quality,4);
			String clingSigString = "";
			// Codes at or below UNKNOWN are written as an empty column, which the reader parses
			// back to the EMPTY default and leaves unset.
			if( clinsig>ClinicalSignificance.UNKNOWN.clinsig )
				clingSigString = ""+clinsig;
			
			//empty if unchecked, "." if unknown, otherwise the compressed score and prediction
			String siftString = "";
			if( sift!=SIFT.Unchecked) {
				if(sift == SIFT.Unknown)
					siftString =".";
				else {
					// The score and the prediction code are packed into one short that starts with
					// every bit set. It prints as a signed decimal, which the reader parses back
					// with Utils.parseShort into the raw field.
					short base = (short)0xFFFF;
					base = Variant.compressScore(base, siftScore);
					base = Variant.compressPrediction(base, sift.getCode()); 
					siftString = ""+base;
				}
			}
						
			String polyphen2String = "";
			if( poly2 !=PolyPhen2.Unchecked) {
				if(poly2 == PolyPhen2.Unknown)
					polyphen2String =".";
				else {
					short base = (short)0xFFFF;
					base = Variant.compressScore(base, poly2Score);
					base = Variant.compressPrediction(base, poly2.getCode()); 
					polyphen2String = ""+base;
				}
			}
			
			String mafString = "";
			// A MAF of 0 or more is kept to 5 decimals, negative infinity becomes ".", and any
			// other negative value, such as -1, is left empty. The reader maps these back to the
			// value, negative infinity and -1.
			if( maf>=0 )
				mafString = ""+Utils.normalizeDouble(maf,5);				
			else if(maf == Double.NEGATIVE_INFINITY)
				mafString = ".";
			
			out.println(chromosome+"\t" + position + "\t"+reference+"\t"+readString+"\t"
					+forwardCoverage+"\t"+backwardCoverage+"\t"+forwardRead+"\t"+backwardRead+"\t"
					+qualityString+"\t"+id+"\t"
					+clingSigString+"\t"+siftString+"\t"+polyphen2String+"\t"+mafString);
		}
		
		@Override
		public void close() {
			// Closing the PrintWriter also flushes the buffered stream, so lines written without
			// calling close may never reach the file.
			out.close();
		}
	}
