/*
 * Reads a tab-separated file whose lines give a family in column 0, a gene in column 2 and a
 * status in column 3. For each family it counts the rows per gene whose status is Expansion. It
 * then prints the number of families and, for each gene, how many families have at least one
 * expansion on it. Next it prints how many families have expansions on zero, one, two, or three or
 * more distinct genes. Finally it lists the families with exactly two.
 */
package genetics.apps.utilities.simone;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Calculates gene expansion statistics per family
 */
public class Main {

    private static class Family{

        final String name;

        public Family(String name){
            this.name = name;
        }

        /**
         * Maps each gene seen for this family to its number of Expansion rows, so a gene that
         * appears only with other statuses stays at 0.
         */
        private HashMap<String,Integer> geneExpansion = new HashMap<>();

    }

    public static void main(String[] args) throws IOException {

        BufferedReader reader = new BufferedReader(new FileReader("/home/user/temp/DM1+2-Expansionen.csv"));
        String line = null;

        HashMap<String,Family> families = new HashMap<>();
        Set<String> genes = new HashSet<>();

        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so a line ending in tabs still yields
            // every column; columns 2 and 3 must exist on every line.
            String parts[] = line.split("\t",-1);
            String familyName = parts[0];
            String geneName = parts[2];

            if (!families.containsKey(familyName)){
                families.put(familyName, new Family(familyName));
            }
            Family family = families.get(familyName);

            genes.add(geneName);

            if (!family.geneExpansion.containsKey(geneName)){
                family.geneExpansion.put(geneName, 0);
            }

            // Exact, case-sensitive match, so any other text in the fourth column leaves the count
            // unchanged.
            if (parts[3].equals("Expansion")){
                family.geneExpansion.put(geneName,family.geneExpansion.get(geneName)+1);
            }


        }

        System.out.println("Families "+families.keySet().size());
        // genes is the union over all families, so a family that never mentions a gene simply does
        // not count toward it.
        for (String gene : genes){
            int counter = 0;
            for (Family family : families.values()){
                if (family.geneExpansion.containsKey(gene)){
                    if (family.geneExpansion.get(gene)>0){
                        counter++;
                    }
                }
            }
            System.out.println(counter+" families had an expansion on "+gene);
        }

        int zero = 0;
        int one = 0;
        int two = 0;
        int three = 0;

        List<Family> doubleFamily = new ArrayList<>();

        for (Family family : families.values()){
            // Counts distinct expanded genes rather than total expansions, so a family with gene X
            // expanded three times and gene Y once gets 2.
            int geneCounter = 0;
            for (String gene : genes){
                if (family.geneExpansion.containsKey(gene)){
                    if (family.geneExpansion.get(gene)>0){
                        geneCounter++;
                    }
                }
            }

            if (geneCounter == 0){
                zero++;
            }
            if (geneCounter == 1){
                one++;
            }
            // Only families with exactly two expanded genes are collected for the final listing,
            // and anything above two goes into the three-or-more bucket.
            if (geneCounter == 2){
                two++;
                doubleFamily.add(family);
            } else if (geneCounter > 2){
                three++;
            }

        }

        System.out.println();
        System.out.println(zero+" families had no expansion");
        System.out.println(one+" families had one expansion");
        System.out.println(two+" families had two expansions");
        System.out.println(three+" families had three or more expansions");

        System.out.println();
        // Families come out in HashMap iteration order, not in input order.
        for (Family family : doubleFamily) {
            System.out.println(family.name);
        }



    }





}
