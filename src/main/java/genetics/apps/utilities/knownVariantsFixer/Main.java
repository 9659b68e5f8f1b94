/*
 * Lists stored known variants whose custom name contains a colon and whose first reporter name
 * contains a fixed name. For each it prints the save time, genomic and coding HGVS and the custom
 * name. It then prints how many matching variants each first reporter has. Variants are read from
 * variants.xml in the working directory.
 */
package genetics.apps.utilities.knownVariantsFixer;

import genetics.lib.algos.statistics.StringCounter;
import genetics.lib.data.variants.KnownVariantsXML;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.tools.Utils;

public class Main {

	public static void main(String[] args){
		KnownVariantsXML variantsReference=new KnownVariantsXML("variants.xml");
		StringCounter counter=new StringCounter();
		for (VariantStored stored:variantsReference.getAllVariants()){
			if (stored.getCustomKnownName().contains(":")&&
					stored.getReportersName().size()>0&&
					stored.getReportersName().get(0).contains("Morgan")){
				System.out.println(
						Utils.timestampToDate(stored.getSaveTime())+
						" "+stored.getGenomicHGVS()+
						" "+stored.getCodingHGVS()+
						" "+stored.getCustomKnownName());
				if (stored.getReportersName().size()>0)
					counter.addValue(stored.getReportersName().get(0), 1);
			}
		}
		for (String string:counter.getStrings()){
			System.out.println(string+" "+counter.getStringCount(string));
		}
	}
	
}
