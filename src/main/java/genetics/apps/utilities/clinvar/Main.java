/*
 * Asks the shared Cache for a local file for the ClinVar VCF FTP source, passing three flags and a
 * label, and prints that file's absolute path.
 */
package genetics.apps.utilities.clinvar;

import genetics.lib.tools.Cache;

import java.io.File;
import java.io.IOException;

public class Main
{

    public static void main(String[] args) throws IOException
    {
	new File(Cache.getCacheFolder() + "/clinvar_hg20.gz");
	String source = "ftp://ftp.ncbi.nlm.nih.gov/snp/organisms/human_9606/VCF/clinical_vcf_set/clinvar.vcf.gz";
	File localFile = Cache.getLocalFile(source, true, false, false, "ClinVarVCF");
	System.out.println(localFile.getAbsolutePath());
    }

}
