/*
 * Reads a tab-separated gene/condition table, fetched or reused through Cache, once in the
 * constructor, and turns it into two maps that never change afterwards. The first holds one
 * PhenotypeClinVar per disease ID. The second maps lowercased gene names to sets of those shared
 * objects. annotateGene looks a gene up by its lowercased name and passes the matching set to the
 * gene's OMIM phenotype setter, while getPhenotypes and hasPhenotypes read the per-disease map.
 */
package genetics.lib.resources.phenotypes.clinvar;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.phenotypes.PhenotypeProvider;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClinVarService implements PhenotypeProvider {

  private static final String URL = "ftp://ftp.ncbi.nlm.nih.gov/pub/clinvar/gene_condition_source_id";

  /**
   * Keys are lowercased gene names; the sets hold the same instances stored in phenotypes, so a
   * disease listed for several genes is a single object.
   */
  private final Map<String, Set<PhenotypeClinVar>> geneToPhenotype = new HashMap<>();
  /**
   * Keyed by disease ID; the first row seen for an ID fixes its name and OMIM number.
   */
  private final Map<String, PhenotypeClinVar> phenotypes = new HashMap<>();
  
  public ClinVarService() throws IOException {
    this.loadData();
  }

  private void loadData() throws IOException {
    // When Cache yields no file nothing is read, both maps stay empty and hasPhenotypes returns
    // false.
    File full = Cache.getLocalFile(URL, true, false, "ClinVar");
    if(full != null) {
      BufferedReader reader = new BufferedReader(new FileReader(full));
      String line = null;
      while((line = reader.readLine()) != null) {
        this.parseLine(line);
      }
      reader.close();
    }
  }

  private void parseLine(String line) {
    if(line.startsWith("#GeneID")) {
      //skip header line
      return;
    }
    // The -1 limit keeps trailing empty fields, so a row whose last columns are blank still splits
    // into 8 tokens; rows with any other count are skipped without warning.
    String[] tokens = line.split("\t", -1);
    if(tokens.length == 8) {
      String geneID = tokens[0];
      String geneName = tokens[1].toLowerCase();
      String diseaseID = tokens[2];
      String diseaseName = tokens[3];
      String sourceName = tokens[4];
      String sourceID = tokens[5];
      String omomID = tokens[6];
      String lastUpdated = tokens[7];

      PhenotypeClinVar phenotype = this.phenotypes.get(diseaseID);
      if(phenotype == null) {
        // A non-numeric OMIM column is handed to Utils.parseInt with -1 as the fallback.
        phenotype = new PhenotypeClinVar(diseaseID, diseaseName, Utils.parseInt(omomID, -1));
        this.phenotypes.put(diseaseID, phenotype);
      }
      
      Set<PhenotypeClinVar> phenotypes = this.geneToPhenotype.get(geneName);
      if(phenotypes == null) {
        phenotypes = new HashSet<PhenotypeClinVar>();
        this.geneToPhenotype.put(geneName, phenotypes);
      }
      phenotypes.add(phenotype);
    }
  }

  @Override
  public void annotateGene(Gene gene) {
    // Lowercasing matches the keys built in parseLine; a gene with no rows keeps its current OMIM
    // list.
    Set<PhenotypeClinVar> phenotypes = this.geneToPhenotype.get(gene.getName().toLowerCase());
    if (phenotypes != null) {
      gene.setPhenotypesOMIM(new ArrayList<Phenotype>(phenotypes));
    }
  }

  @Override
  public boolean hasPhenotypes() {
    return this.phenotypes.size() > 0;
  }
  
  @Override
  public String getPhenotypeSource() {
    return "ClinVar";
  }

  @Override
  public List<Phenotype> getPhenotypes() {
    return new ArrayList<Phenotype>(this.phenotypes.values());
  }
  
  public static void main(String[] args) throws IOException {
    new ClinVarService();
  }
}
