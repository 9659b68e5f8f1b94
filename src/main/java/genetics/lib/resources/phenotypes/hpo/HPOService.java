/*
 * Downloads or reuses cached copies of two HPO annotation files and the HPO ontology, and builds a
 * shared pool of phenotype objects (HPO terms, OMIM and Orphanet diseases) keyed by unique id,
 * plus a list per lowercased gene name pointing into that pool. The full file links genes to HPO
 * terms and diseases, and the cancer file adds gene-to-term links. The ontology pass runs last: it
 * reuses the HPO objects already pooled, adds the remaining terms and sets each term's parents,
 * root and depth. annotateGene splits a gene's list by class into three name-sorted lists.
 */
package genetics.lib.resources.phenotypes.hpo;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.phenotypes.AbstractPhenotype;
import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.phenotypes.PhenotypeProvider;
import genetics.lib.resources.phenotypes.omim.PhenotypeOMIM;
import genetics.lib.resources.phenotypes.oprha.PhenotypeOrpha;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parse and hold data from HPO about Gene - Phenotypes associations
 * Data are loaded from the HPO website at {@link HPOService#HPO_SERVER}
 * 
 */
public class HPOService implements PhenotypeProvider {

  public static final String HPO_SERVER = "http://compbio.charite.de";
  public static final String HPO_ONTOLOGY = "http://compbio.charite.de/jenkins/job/hpo/lastStableBuild/artifact/hp/hp.obo";
  
  private static final String HPO_PATH = "/hudson/job/hpo.annotations.monthly/lastStableBuild/artifact/annotation/";
  private static final String FULL_URL = HPO_SERVER + HPO_PATH + "ALL_SOURCES_ALL_FREQUENCIES_diseases_to_genes_to_phenotypes.txt";
  private static final String GENE_TO_PHENOTYPE_URL = HPO_SERVER + HPO_PATH + "ALL_SOURCES_ALL_FREQUENCIES_genes_to_phenotype.txt";
  private static final String CANCER_GENES_TO_PHENOTYPE_URL = HPO_SERVER + HPO_PATH + "_cancergenes_to_phenotype.txt";

  /**
   * Lists keep insertion order; addPhenotypeToGene keeps each unique id at most once per gene.
   */
  private final Map<String, List<Phenotype>> geneToPhenotype = new HashMap<>();
  /**
   * Keyed by getUniqueId; addHPOPhenotype and addDisease hand back the instance already stored, so
   * gene lists and ontology links all point at one object per id.
   */
  private final Map<Integer, AbstractPhenotype> phenotypes = new HashMap<>();

  public HPOService() throws IOException {
    this.loadData();
  }

  /**
   * Load the annotation and ontology files, using local copies where present
   * and the url otherwise
   * @throws IOException
   */
  private void loadData() throws IOException {
    long start = System.currentTimeMillis();
        
    File full = Cache.getLocalFile(FULL_URL, true, false, "HBO");
    // The annotation files are read before the ontology so the ontology pass finds their HPO
    // objects in the pool and attaches relations to those same objects.
    loadFileFull(full);
    
    File cancer = Cache.getLocalFile(CANCER_GENES_TO_PHENOTYPE_URL, true, false, "HBO");
    loadFileCompact(cancer);

    File ontology = Cache.getLocalFile(HPO_ONTOLOGY, true, false, "HBO");
    loadOntology(ontology);
    
    System.out.println("Loaded HPO data in " + (System.currentTimeMillis() - start) + " ms");
  }

  /**
   * Load and parse the HPO ontology of phenotypes from the locale file
   * @param data
   * @throws IOException
   */
  private void loadOntology(File data) throws IOException {
    // Without a file no relations, roots or depths are set.
    if(data != null) {
      BufferedReader reader = new BufferedReader(new FileReader(data));
      String line = null;
      // Maps each kept term number to the numbers in its is_a lines; names collects the name lines
      // separately.
      Map<Integer, List<Integer>> relations = new HashMap<Integer, List<Integer>>();
      Map<Integer, String> names = new HashMap<Integer, String>();
      List<Integer> current = new ArrayList<Integer>();
      // -1 marks that no usable term stanza is open.
      int currentId = -1;
      while((line = reader.readLine()) != null) {
        // A line starting with "[" begins a new stanza, so the one just finished is stored; only
        // numbers above 1 are kept, which drops unparsable ids (-1) as well as term 1.
        if(line.startsWith("[")) {
          if(currentId > 1) {
            relations.put(currentId, current);
          }
          current = new ArrayList<Integer>();
          currentId = -1;
        } else if(line.startsWith("id: HP:")) {
          // Strips the 7 characters of "id: HP:", e.g. "id: HP:0001234" gives "0001234", which
          // parses to 1234.
          String id = line.substring(7);
          if(id != null) {
            int intId = Utils.parseInt(id, -1);
            currentId = intId;
          }
        } else if(line.startsWith("name: ")) {
          if(currentId > 1) {
            names.put(currentId, line.substring(6));
          }
        } else if(line.startsWith("is_a: ")) {
          // Skips the 9 characters of "is_a: HP:" and reads up to the next space, so "is_a:
          // HP:0001234 ! some name" yields 1234; the line must have a space after the number.
          String otherId = line.substring(9, line.indexOf(' ', 9));
          int id = Utils.parseInt(otherId, -1);
          if(id > 1) {
            current.add(id);
          }
        } else if (line.equals("is_obsolete: true")) {
          current = new ArrayList<Integer>();
          currentId = -1;
        }
      }
      // The last stanza has no following "[" line, so it is flushed here.
      if(currentId > 1) {
        relations.put(currentId, current);
      }
      reader.close();

      // Indexes HPO objects already created from annotation lines by their HPO number.
      Map<Integer, PhenotypeHPO> phenotypeHPO = new HashMap<Integer, PhenotypeHPO>();
      for(AbstractPhenotype phenotype : this.phenotypes.values()) {
        if(phenotype instanceof PhenotypeHPO) {
          PhenotypeHPO temp = (PhenotypeHPO) phenotype;
          phenotypeHPO.put(temp.getHPOId(), temp);
        }
      }
      
      // Terms seen only in the ontology get a new object, named from the stanza's name line (null
      // when it had none), and are added to the shared pool.
      for(int id : relations.keySet()) {
        if(phenotypeHPO.get(id) == null) {
          String name = names.get(id);
          PhenotypeHPO phenotype = new PhenotypeHPO(name, id);
          phenotypeHPO.put(id, phenotype);
          phenotypes.put(phenotype.getUniqueId(), phenotype);
        }
      }
      for(int id : relations.keySet()) {
        AbstractPhenotype child = phenotypeHPO.get(id);
        if (child == null) {
          Utils.warning("Phenotype HP:" + id + " is unknown");
          continue;
        }
        List<Phenotype> parents = new ArrayList<Phenotype>();
        // Parents that were never stored, such as obsolete terms or term 1, are reported and left
        // out.
        for(int parent : relations.get(id)) {
          Phenotype parentPhenotype = phenotypeHPO.get(parent);
          if(parentPhenotype != null) {
            parents.add(parentPhenotype);
          } else {
            Utils.warning("parent phenotype HP:" + parent + " is unknown");
          }
        }
        child.setRelations(parents);
      }
      // Covers annotation-created terms too; the root is set only when exactly one is found, and
      // depth is stored so later getDepth calls reuse it.
      for(AbstractPhenotype phenotype : phenotypeHPO.values()) {
        List<Phenotype> roots = getRoot(phenotype);
        if(roots.size() == 1) {
          phenotype.setRoot(roots.get(0));
        } else {
          Utils.warning("Entry " + phenotype.getID() + " has incorrect root count: " + roots.size());
        }
        phenotype.setDepth(getDepth(phenotype));
      }
    }
  }

  
  /**
   * Follows parent links recursively to terms without parents; the set merges roots reached
   * through several paths, so a term with two parents under one top term yields a single root.
   */
  private static List<Phenotype> getRoot(Phenotype phenotype) {
    if(phenotype.getRelations().size() == 0) {
      return Arrays.asList(phenotype);
    } else {
      Set<Phenotype> elements = new HashSet<Phenotype>();
      for(Phenotype entry : phenotype.getRelations()) {
        elements.addAll(getRoot(entry));
      }
      return new ArrayList<Phenotype>(elements);
    }
  }

  /**
   * Returns the length of the shortest parent chain to a parentless term, reusing any stored depth
   * of 0 or more; e.g. term, parent, top gives parent depth 1 plus 1 = 2.
   */
  private static int getDepth(Phenotype ontology) {
    if(ontology.getDepth() >= 0) {
      return ontology.getDepth();
    }
    if(ontology.getRelations().size() == 0) {
      return 0;
    } else {
      int min = Integer.MAX_VALUE;
      for(Phenotype element : ontology.getRelations()) {
        min = Math.min(min, getDepth(element) + 1);
      }
      return min;
    }
  }
  
  /**
   * Load data in the compact format from a local file;
   * this contains only the gene to hpo links
   * @throws IOException
   */
  private void loadFileCompact(File data) throws IOException {
    if(data != null) {
      BufferedReader reader = new BufferedReader(new FileReader(data));
      String line = null;
      while((line = reader.readLine()) != null) {
        this.parseLineCompact(line);
      }
      reader.close();
    }
  }

  /**
   * Load data from a local copy of {@link HPOService#FULL_URL};
   * this contains gene to hpo + disease (omim/orpha) links
   * @throws IOException
   */
  private void loadFileFull(File data) throws IOException {
    if(data != null) {
      BufferedReader reader = new BufferedReader(new FileReader(data));
      String line = null;
      while((line = reader.readLine()) != null) {
        this.parseLineFull(line);
      }
      reader.close();
    }
  }

  private void parseLineFull(String line) {
    // Blank lines and lines starting with "#" are skipped.
    if(line == null || line.length() <= 0 || line.charAt(0) == '#') {
      return;
    }

    String[] tokens = line.split("\t", -1);
    // Columns are disease id, gene name, Entrez id, HPO id and HPO name; rows with another count
    // are ignored silently.
    if(tokens.length == 5) {
      String diseaseID = tokens[0].toLowerCase();
      String geneEntrezId = tokens[2];
      String geneName = tokens[1].toLowerCase();
      String phenotypeName = tokens[4];
      String phenotypeId = tokens[3];

      // The HPO link is made first; when the HPO id does not parse, the disease is not added
      // either.
      if(!addHPOPhenotype(line, geneName, phenotypeName, phenotypeId)) {
        Utils.warning("Error while parsing phenotype: " + line);
        return;
      }
      // The lowercased disease id must start with "orphanet" or "omim"; otherwise a warning is
      // logged, but the HPO link already made stays.
      Phenotype phenotype = this.addDisease(diseaseID, geneName);
      if(phenotype == null){
        Utils.warning("Could not identify disease source for : " + diseaseID);
        return;
      }
      this.addPhenotypeToGene(geneName, phenotype);
    }
  }

  /**
   * Parse a phenotype string HPO:XXX
   * @param phenotypeId
   */
  private int getId(String phenotypeId) {
    // Reads the number after the first colon: "HP:0001234" gives 1234 and "omim:100100" gives
    // 100100; no colon, or a non-numeric tail, gives -1.
    int charIndex = phenotypeId.indexOf(":");
    if (charIndex < 0) {
      return -1;
    }
    return Utils.parseInt(phenotypeId.substring(charIndex + 1), -1);
  }

  /**
   * Find the correct phenotype for a Disease (omim / orpha) and register it
   * @param diseaseID
   * @param geneName
   */
  private Phenotype addDisease(String diseaseID, String geneName) {
    AbstractPhenotype phenotype = null;
    if (diseaseID.startsWith("orphanet")) {
      int id = getId(diseaseID);
      phenotype = new PhenotypeOrpha(id);
    } else if (diseaseID.startsWith("omim")) {
      int id = getId(diseaseID);
      phenotype = new PhenotypeOMIM(id);
    }
    if (phenotype != null) {
      // Returns the pooled instance when one with the same unique id exists, so the fresh object
      // only serves the lookup; the result is null when the prefix is neither kind.
      if (this.phenotypes.containsKey(phenotype.getUniqueId())) {
        phenotype = this.phenotypes.get(phenotype.getUniqueId());
      } else {
        this.phenotypes.put(phenotype.getUniqueId(), phenotype);
      }
    }
    return phenotype;
  }

  /**
   * Parse a line of the compact gene to phenotype data
   * @param line
   */
  private void parseLineCompact(String line) {
    if(line == null || line.length() <= 0 || line.charAt(0) == '#') {
      return;
    }
    String[] tokens = line.split("\t", -1);
    // Expected columns are Entrez id, gene name, HPO name and HPO id.
    if(tokens.length == 4) {
      String geneEntrezId = tokens[0];
      String geneName = tokens[1].toLowerCase();
      String phenotypeName = tokens[2];
      String phenotypeId = tokens[3];
      // Failures are only warned about; nothing else is done with the line.
      if(!addHPOPhenotype(line, geneName, phenotypeName, phenotypeId)) {
        Utils.warning("Error while parsing phenotype: " + line);
      }
    }
  }

  public boolean addHPOPhenotype(String line, String geneName, String phenotypeName, String phenotypeId) {
    // An unparsable id is printed to standard output and reported to the caller by returning
    // false.
    int phenoId = getId(phenotypeId);
    if (phenoId < 0) {
      System.out.println(phenotypeId);
      return false;
    }
    AbstractPhenotype phenotype = new PhenotypeHPO(phenotypeName, phenoId);
    // When the id is already pooled, the pooled object and its first-seen name are used.
    if (this.phenotypes.containsKey(phenotype.getUniqueId())) {
      phenotype = this.phenotypes.get(phenotype.getUniqueId());
    } else {
      this.phenotypes.put(phenotype.getUniqueId(), phenotype);
    }
    this.addPhenotypeToGene(geneName, phenotype);
    return true;
  }

  public void addPhenotypeToGene(String geneName, Phenotype phenotype) {
    List<Phenotype> genePhenotypes = this.geneToPhenotype.get(geneName);
    if (genePhenotypes == null) {
      genePhenotypes = new ArrayList<Phenotype>();
      this.geneToPhenotype.put(geneName, genePhenotypes);
    }
    // make sure we have only unique phenotypes?
    // be carefull - this has a runtime of O(n^2)
    // note that it could always be that we have the same name and differnet ID
    boolean present = false;
    // Compares unique ids rather than references, so equal ids from separate objects count once.
    for (Phenotype phenotypeTemp : genePhenotypes) {
      if (phenotypeTemp.getUniqueId() == phenotype.getUniqueId()) {
        present = true;
      }
    }
    if (!present) {
      genePhenotypes.add(phenotype);
    }
  }

  @Override
  public void annotateGene(Gene gene) {
    // Genes absent from the data are left untouched; otherwise all three lists are replaced,
    // possibly with empty ones.
    List<Phenotype> phenotypes = this.geneToPhenotype.get(gene.getName().toLowerCase());
    if (phenotypes == null) {
      return;
    }
    gene.setPhenotypesHPO(extractPhenotypesByType(phenotypes, PhenotypeHPO.class));
    gene.setPhenotypesOMIM(extractPhenotypesByType(phenotypes, PhenotypeOMIM.class));
    gene.setPhenotypesORPHA(extractPhenotypesByType(phenotypes, PhenotypeOrpha.class));
  }

  private List<Phenotype> extractPhenotypesByType(List<Phenotype> phenotypes, Class<? extends Phenotype> type) {
    List<Phenotype> result = new ArrayList<Phenotype>();
    for (Phenotype phenotype : phenotypes) {
      // True when the requested type is the object's own runtime class or a subclass of it; the
      // matches are then sorted by name.
      if (phenotype.getClass().isAssignableFrom(type)) {
        result.add(phenotype);
      }
    }
    Collections.sort(result, new Comparator<Phenotype>() {
      @Override
      public int compare(Phenotype o1, Phenotype o2) {
        return o1.getName().compareTo(o2.getName());
      };
    });

    return result;
  }
  
  @Override
  public boolean hasPhenotypes() {
    // Counts gene links only, so a pool filled purely from the ontology still reports no
    // phenotypes.
    return this.geneToPhenotype.size() > 0;
  }

  @Override
  public String getPhenotypeSource() {
    return "HPO, version XX, date DD.MM.YYYY";
  }

  @Override
  public List<Phenotype> getPhenotypes() {
    return new ArrayList<Phenotype>(this.phenotypes.values());
  }
  
  
  public static void main(String[] args) throws IOException {
    // Builds the hg19 human gene set, loads its details and prints the HPO phenotypes of the gene
    // looked up by name, each with its root.
    GenesGenome genome = GenesGenome.getSpeciesGenes(new Human(), Human.Version.HG19.id);
    genome.loadDetails();
    Gene brca1 = genome.getGeneByName(Chromosome.FAKE_CHROMOSOME, "BRCA2");
    System.out.println("");
    System.out.println("*****");
    for(Phenotype phenotype : brca1.getPhenotypesHPO()) {
      System.out.println(phenotype);
      System.out.println("----" + phenotype.getRoot());
    }
  }
}
