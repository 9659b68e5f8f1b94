/*
 * Builds Swing popup-menu content for a genetic variant: plugin info items, per-gene link and
 * annotation submenus, transcript lists and, for several genes, merged annotation menus plus a GML
 * ontology-graph export. addVariantPluginMenu collects the variant's genes and passes them to
 * addGeneInfoPlugin, which lays out menus per gene and then merges annotations across genes. Every
 * annotation source is converted into AnnotationElement records and rendered through
 * createAnnotationsMenu, which splits long lists into fixed-size pages. Apart from static
 * constants, no state is shared between calls.
 */
package genetics.lib.gui.variants;

import genetics.apps.visualization.viewer.gui.tools.VariantPopup;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.graph.GraphWriter;
import genetics.lib.data.graph.GraphWriterFactory;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.annnotations.DirectedAcyclicGraphAnnotation;
import genetics.lib.resources.annnotations.GeneAnnotation;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.ontology.GeneOntologyElement;
import genetics.lib.resources.ontology.GeneOntologyImpl;
import genetics.lib.resources.pathways.Pathway;
import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Triplet;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.math3.util.Pair;

public class VariantGuiUtils
{
	/**
	 * Shared icon for generic link items and for the per-gene and HPO submenus.
	 */
	private static final ImageIcon WEB_ICON = Icons.getWeb();

	/**
	 * Annotation lists longer than this are split into paged submenus holding this many items
	 * each; see createAnnotationsMenu.
	 */
	private static final int MAX_PHENOTYPE_MENU_SIZE = 25;

	private static final int MAX_PHENOTYPE_COUNT = 500;

	/**
	 * Per-gene menus are built only when fewer genes than this are given; with 60 or more genes,
	 * only the merged menus are added.
	 */
	private static final int MAX_GENE_COUNT = 60;

	/**
	 * Multiplies by 100 and keeps at most one decimal, so 0.4567 formats as "45.7%" and 0.75 as
	 * "75%".
	 */
	private static final NumberFormat PERCENT_FORMATTER = new DecimalFormat("##.#%");

	/**
	 * Menu row data: percentage below zero means no frequency is shown, weight is the sort key
	 * used by createOntologyMenu (annotation depth), and count is how many genes share the
	 * annotation in merged lists.
	 */
	private static class AnnotationElement
	{
		public final String name, url;

		public final double percentage;

		public final int weight, count;

		public AnnotationElement(String name, String url, double percentage, int weight, int count)
		{
			super();
			this.name = name;
			this.url = url;
			this.percentage = percentage;
			this.weight = weight;
			this.count = count;
		}
		
		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}

		public double getFrequency() {
			return percentage;
		}

		public int getCount() {
			return count;
		}
	}

	/**
	 * Adds the plugin info item when VariantPopup supplies one, then a separator and the gene
	 * menus, but only if the variant has at least one gene with a non-empty id.
	 */
	public static void addVariantPluginMenu(JPopupMenu menu, VariantGensearch variant, Transcript transcript, List<AbstractVariantsPlugin> plugins)
	{
		JMenuItem infos = VariantPopup.getVariantInfoMenu(plugins, variant, transcript);
		if (infos != null)
		{
			menu.add(infos);
		}

		List<Gene> genes = getGenesOnVariant(variant);
		if (genes.size() > 0)
		{
			menu.addSeparator();
			addGeneInfoPlugin(menu, genes);
		}
	}

	/**
	 * Returns a new list holding only genes whose id is non-empty; a null variant yields an empty
	 * list rather than null.
	 */
	public static List<Gene> getGenesOnVariant(VariantGensearch variant)
	{
		List<Gene> genes = new ArrayList<Gene>();
		if (variant != null)
		{
			for (int i = 0; i < variant.getGenesCount(); i++)
			{
				Gene gene = variant.getGene(i);

				if (!gene.getId().isEmpty())
				{
					genes.add(gene);
				}
			}
		}
		return genes;
	}

	/**
	 * Convenience overload for a variant; returns true when at least one gene with a non-empty id
	 * was found.
	 */
	public static boolean addGeneInfoPlugin(JPopupMenu menu, VariantGensearch variant)
	{
		List<Gene> genes = getGenesOnVariant(variant);
		return addGeneInfoPlugin(menu, genes);
	}

	/**
	 * Returns true exactly when the list is non-empty, whether or not the per-gene menus were
	 * built because of MAX_GENE_COUNT.
	 */
	public static boolean addGeneInfoPlugin(JPopupMenu menu, List<Gene> genes)
	{
		JMenu geneMenu = null;

		// With five or more genes, the per-gene entries are grouped under one extra "Gene
		// information" menu to keep the popup short.
		if (genes.size() > 4)
		{
			geneMenu = new JMenu("Gene information");
			menu.add(geneMenu);
		}

		if (genes.size() < MAX_GENE_COUNT)
		{
			for (final Gene gene : genes)
			{
				List<AbstractAction> actions = new ArrayList<AbstractAction>();

				// The Ensembl and Expression Atlas links both need the gene id; genes that come
				// from getGenesOnVariant always pass this check.
				if (!gene.getId().isEmpty())
				{
					actions.add(new AbstractAction("Open " + gene.getName() + " in Ensembl", Icons.getEnsembl())
					{
						public void actionPerformed(ActionEvent arg0)
						{
							String searchUrl = GenesEnsembl.getGeneSearchUrlStatic(gene.getChromosome().getSpecies(), gene.getChromosome().getVersion()) + gene.getId();
							SwingTools.openBrowser(searchUrl);
						}
					});
					actions.add(new AbstractAction("Open " + gene.getName() + " in Expression Atlas", Icons.getEBI())
					{
						public void actionPerformed(ActionEvent arg0)
						{
							String searchUrl = "http://www.ebi.ac.uk/gxa/genes/" + gene.getId();
							SwingTools.openBrowser(searchUrl);
						}
					});
				}
				// An OMIM id of -1 marks a gene with no OMIM entry.
				if (gene.getOmimId() != -1)
				{
					actions.add(new AbstractAction("Open " + gene.getName() + " in OMIM", Icons.getSmallOMIM())
					{
						public void actionPerformed(ActionEvent arg0)
						{
							String searchUrl = "http://www.omim.org/entry/" + gene.getOmimId();
							SwingTools.openBrowser(searchUrl);
						}
					});
				}
				// A negative Entrez id means none is known; the ClinVar and pathway searches are
				// also keyed on that id, using the "[gid]" tag, so they share this guard.
				if (gene.getEntrezId() >= 0)
				{
					actions.add(new AbstractAction("Open " + gene.getName() + " in Entrez", Icons.getEntrez())
					{
						public void actionPerformed(ActionEvent arg0)
						{
							String searchUrl = "http://www.ncbi.nlm.nih.gov/gene/" + gene.getEntrezId();
							SwingTools.openBrowser(searchUrl);
						}
					});
					// null entries become separators in the menu
					actions.add(null);
					actions.add(new AbstractAction("Search " + gene.getName() + " on ClinVar", Icons.getSmallNCBI())
					{
						public void actionPerformed(ActionEvent arg0)
						{
							String searchUrl = "http://www.ncbi.nlm.nih.gov/clinvar/?term=" + gene.getEntrezId() + "[gid]";
							SwingTools.openBrowser(searchUrl);
						}
					});
					actions.add(new AbstractAction("Search " + gene.getName() + " pathways", Icons.getSmallNCBI())
					{
						public void actionPerformed(ActionEvent arg0)
						{
							String searchUrl = "http://www.ncbi.nlm.nih.gov/biosystems/?term=" + gene.getEntrezId() + "[gid]";
							SwingTools.openBrowser(searchUrl);
						}
					});
				}

				// Counts the non-empty annotation categories (0 to 5). For example, a gene with
				// only an OMIM link and no annotations totals 1 and gets its link added directly,
				// while an OMIM link plus HPO phenotypes totals 2 and gets its own submenu.
				int actionModifier = 0;

				if (gene.getPhenotypesHPO().size() > 0)
				{
					actionModifier++;
				}
				if (gene.getPhenotypesOMIM().size() > 0)
				{
					actionModifier++;
				}
				if (gene.getPhenotypesORPHA().size() > 0)
				{
					actionModifier++;
				}
				if (gene.getOntologies().size() > 0)
				{
					actionModifier++;
				}
				if (gene.getPathways().size() > 0)
				{
					actionModifier++;
				}

				JPopupMenu actionTargetMenu = menu;
				// The transcript menu is always added but is not counted here, so a gene with a
				// single link still places it next to the transcript menu instead of opening a
				// submenu.
				if (actions.size() + actionModifier > 1)
				{
					JMenu subMenu = new JMenu(gene.getName() + " information");
					subMenu.setIcon(WEB_ICON);
					actionTargetMenu = subMenu.getPopupMenu();
					if (geneMenu == null)
					{
						menu.add(subMenu);
					}
					else
					{
						geneMenu.add(subMenu);
					}
				}
				else
				{
					// Without its own submenu, a gene's items go into the grouping menu if one
					// exists, otherwise straight into the popup.
					if (geneMenu != null)
					{
						actionTargetMenu = geneMenu.getPopupMenu();
					}
				}

				for (AbstractAction action : actions)
				{
					if (action == null)
					{
						actionTargetMenu.addSeparator();
					}
					else
					{
						actionTargetMenu.add(action);
					}
				}

				// The annotation menus are fenced by separators only when at least one category
				// has entries; each create call below returns null for an empty list.
				if (actionModifier > 0)
				{
					actionTargetMenu.addSeparator();
				}

				// HPO phenotypes go through createOntologyMenu because they carry ontology roots,
				// whereas OMIM and Orphanet phenotypes are listed flat.
				JMenu phenotypeMenuHPO = createOntologyMenu(WEB_ICON, "HPO", "phenotypes", gene.getName(), gene.getPhenotypesHPO());
				if (phenotypeMenuHPO != null)
					actionTargetMenu.add(phenotypeMenuHPO);
				JMenu phenotypeMenuOMIM = createPhenotypeMenu(Icons.getSmallOMIM(), "OMIM", gene.getName(), gene.getPhenotypesOMIM());
				if (phenotypeMenuOMIM != null)
					actionTargetMenu.add(phenotypeMenuOMIM);
				JMenu phenotypeMenuOrphanet = createPhenotypeMenu(Icons.getOrhpanet(), "Orphanet", gene.getName(), gene.getPhenotypesORPHA());
				if (phenotypeMenuOrphanet != null)
					actionTargetMenu.add(phenotypeMenuOrphanet);
				JMenu ontologyMenu = createOntologyMenu(Icons.getGeneOntology(), "GO", "gene ontology", gene.getName(), gene.getOntologies());
				if (ontologyMenu != null)
					actionTargetMenu.add(ontologyMenu);
				JMenu pathwayMenu = createPathwayMenu(gene.getName(), gene.getPathways());
				if (pathwayMenu != null)
					actionTargetMenu.add(pathwayMenu);

				if (actionModifier > 0)
				{
					actionTargetMenu.addSeparator();
				}

				// Keeps the label grammatical, so "1 transcript" but "3 transcripts".
				String transcriptMenuName = (gene.getTranscripts() == 1) ? "1 transcript" : (gene.getTranscripts() + " transcripts");
				JMenu transcriptMenu = new JMenu(transcriptMenuName);
				transcriptMenu.setIcon(Icons.getWeb());
				for (int i = 0; i < gene.getTranscripts(); i++)
				{
					final Transcript transcript = gene.getTranscript(i);

					// Transcripts that are not visible are shown in italics and the gene's
					// selected transcript index is underlined; the closing tags are written in
					// reverse order so they nest properly.
					String name = "<html>";
					if (!transcript.isVisible())
						name = name + "<i>";
					if (gene.getSelectedTranscript() == i)
						name = name + "<u>";
					name = name + transcript.getName() + ", " + transcript.getType().getName() + " (" + transcript.getStatus() + ")";
					
					if (gene.getSelectedTranscript() == i)
						name = name + "</u>";
					if (!transcript.isVisible())
						name = name + "</i>";
					name = name + "</html>";

					transcriptMenu.add(new AbstractAction(name, Icons.getEnsembl())
					{
						public void actionPerformed(ActionEvent e)
						{
							// Opens the transcript in the same species- and version-specific
							// Ensembl search URL used for the gene, using the transcript id.
							String searchUrl = GenesEnsembl.getGeneSearchUrlStatic(gene.getChromosome().getSpecies(), gene.getChromosome().getVersion()) + transcript.getId();
							SwingTools.openBrowser(searchUrl);
						}
					});
				}

				actionTargetMenu.add(transcriptMenu);
			}
		}

		// Merged menus need at least two genes. Each mergeLists triplet is read with its first
		// value as the displayed fraction, its second as the gene count and its third as the
		// annotation.
		if (genes.size() > 1)
		{
			List<List<? extends GeneAnnotation>> list = new ArrayList<List<? extends GeneAnnotation>>();

			for (Gene gene : genes)
			{
				list.add(gene.getPhenotypes());
			}

			List<Triplet<Double, Integer, GeneAnnotation>> mergedPhenotypes = GeneOntologyImpl.mergeLists(list);

			List<AnnotationElement> phenotypeAnnotations = new ArrayList<AnnotationElement>();

			for (Triplet<Double, Integer, GeneAnnotation> element : mergedPhenotypes)
			{
				phenotypeAnnotations.add(new AnnotationElement(element.third.getName(), element.third.getURL(), element.first.doubleValue(), 0, element.second.intValue()));
			}

			// An empty provider with the gene name "Merged" yields a title such as "Merged
			// phenotypes (12)".
			JMenu mergedPhenotypesMenu = createAnnotationsMenu(WEB_ICON, "phenotypes", "", "Merged", phenotypeAnnotations);

			if (mergedPhenotypesMenu != null)
			{
				menu.add(mergedPhenotypesMenu);
			}

			// Add parents in ontology
			List<List<? extends GeneAnnotation>> ontologyList = new ArrayList<List<? extends GeneAnnotation>>();

			for (Gene gene : genes)
			{
				// The per-gene HashSet removes duplicates, so an ancestor reached through several
				// terms of one gene counts once for that gene in the merge.
				Set<GeneAnnotation> temp = new HashSet<GeneAnnotation>(gene.getOntologies());
				for (GeneOntologyElement ontology : gene.getOntologies())
				{
					temp.add(ontology);
					Set<GeneOntologyElement> set = new HashSet<GeneOntologyElement>();
					ontology.getAllParents(set);
					for (GeneOntologyElement parent : set)
					{
						temp.add(parent);
					}
				}

				ontologyList.add(new ArrayList<GeneAnnotation>(temp));
			}

			List<Triplet<Double, Integer, GeneAnnotation>> merged = GeneOntologyImpl.mergeLists(ontologyList);

			List<AnnotationElement> annotations = new ArrayList<AnnotationElement>();

			for (Triplet<Double, Integer, GeneAnnotation> element : merged)
			{
				annotations.add(new AnnotationElement(element.third.getName(), element.third.getURL(), element.first.doubleValue(), 0, element.second.intValue()));
			}

			JMenu mergedOntologyMenu = createAnnotationsMenu(Icons.getGeneOntology(), "gene ontologies", "", "Merged", annotations);

			if (mergedOntologyMenu != null)
			{
				menu.add(mergedOntologyMenu);
				// The export action is offered only when the merged ontology menu exists, which
				// requires at least one gene with ontology terms.
				menu.add(exportOntologies(genes));
			}

			List<List<? extends GeneAnnotation>> pathwayList = new ArrayList<List<? extends GeneAnnotation>>();
			for (Gene gene : genes)
			{
				pathwayList.add(gene.getPathways());
			}

			List<Triplet<Double, Integer, GeneAnnotation>> mergedPathways = GeneOntologyImpl.mergeLists(pathwayList);

			List<AnnotationElement> pathwayAnnotations = new ArrayList<AnnotationElement>();

			for (Triplet<Double, Integer, GeneAnnotation> element : mergedPathways)
			{
				pathwayAnnotations.add(new AnnotationElement(element.third.getName(), element.third.getURL(), element.first.doubleValue(), 0, element.second.intValue()));
			}

			JMenu mergedPathwaysMenu = createAnnotationsMenu(Icons.getKeggIcon(), "gene pathways", "", "Merged", pathwayAnnotations);

			if (mergedPathwaysMenu != null)
			{
				menu.add(mergedPathwaysMenu);
			}
		}

		return genes.size() > 0;
	}

	/**
	 * The returned action asks for a file through a .gml-filtered chooser and does nothing if the
	 * dialog is not approved. Only directly assigned terms are counted, not their ancestors. Nodes
	 * are written with a colour from the fraction of genes carrying each term, followed by the
	 * edges between terms that are both present. An IOException is logged and not rethrown.
	 */
	private static AbstractAction exportOntologies(final List<Gene> genes)
	{
		return new AbstractAction("Export ontology graph")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				JFileChooser fc = new JFileChooser();

				ArrayList<String> endings = new ArrayList<String>();
				endings.add(".gml");
				EndingFileFilter filter = new EndingFileFilter(endings);
				fc.setFileFilter(filter);

				int returnVal = fc.showOpenDialog(null);

				if (returnVal != JFileChooser.APPROVE_OPTION)
				{
					return;
				}

				File file = fc.getSelectedFile();

				Map<GeneOntologyElement, Integer> ontologies = new HashMap<GeneOntologyElement, Integer>();
				for (Gene gene : genes)
				{
					for (GeneOntologyElement ontology : gene.getOntologies())
					{
						if (!ontologies.containsKey(ontology))
						{
							ontologies.put(ontology, 0);
						}
						// A term seen for the first time is stored as 0 and immediately raised to
						// 1, so each value is the number of gene-term assignments.
						ontologies.put(ontology, ontologies.get(ontology) + 1);
					}
				}

				try
				{
					GraphWriter writer = GraphWriterFactory.createWriter(file);
					for (GeneOntologyElement ontology : ontologies.keySet())
					{
						// The divisor is non-zero because this action is only created for two or
						// more genes. For example, a term on 2 of 3 genes passes 0.667.
						Color elementColor = Colors.getQualityColor(Color.blue, Color.gray, ontologies.get(ontology) / (double) genes.size(), 255);
						writer.addNode(ontology.getID(), ontology.getID(), elementColor);
					}

					for (GeneOntologyElement ontology : ontologies.keySet())
					{
						for (GeneOntologyElement link : ontology.getRelations())
						{
							// Edges are written only to related terms that are also nodes, so the
							// graph has no edges to unknown ids.
							if (ontologies.keySet().contains(link))
							{
								writer.addEdge(ontology.getID(), link.getID());
							}
						}
					}

					writer.close();
				}
				catch (IOException e)
				{
					Utils.logException(e);
				}
			}
		};
	}

	/**
	 * Builds the label as name, count and percentage when a frequency is present, for example "X,
	 * 3 ( 75% )"; entries with a negative frequency show only the name. Clicking opens the
	 * element's URL.
	 */
	private static AbstractAction createOntologyAction(AnnotationElement element)
	{
		String name = element.getName();
		if (element.getFrequency() >= 0.0)
			name = name + ", " + element.getCount() + " ( " + PERCENT_FORMATTER.format(element.getFrequency()) + " )";
		final AnnotationElement fElement = element;

		return new AbstractAction(name, WEB_ICON)
		{
			public void actionPerformed(ActionEvent e)
			{
				SwingTools.openBrowser(fElement.getUrl());
			}
		};
	}

	/**
	 * A negative frequency leaves the name unchanged; 0.5 turns "Name" into "Name, 50%".
	 */
	public static AbstractAction createPhenotypeAction(String name, final String url, double frequency)
	{
		if (frequency >= 0.0)
			name = name + ", " + PERCENT_FORMATTER.format(frequency);

		return new AbstractAction(name, WEB_ICON)
		{
			public void actionPerformed(ActionEvent arg0)
			{
				SwingTools.openBrowser(url);
			}
		};
	}

	/**
	 * Returns null for an empty list. Otherwise the title is "<geneName> <provider>
	 * <annotationType> (<n>)", and items keep the list's order.
	 */
	private static JMenu createAnnotationsMenu(ImageIcon icon, String annotationType, String provider, String geneName, List<AnnotationElement> annotations)
	{
		if (annotations.size() > 0)
		{
			JMenu menu = new JMenu(geneName + " " + provider + " " + annotationType + " (" + annotations.size() + ")");
			menu.setIcon(icon);

			if (annotations.size() > MAX_PHENOTYPE_MENU_SIZE)
			{
				// For 60 items, this gives ceil(60/25) = 3 pages labelled "0-25", "25-50" and
				// "50-60".
				JMenu[] annotationMenus = new JMenu[(int) Math.ceil(annotations.size() / (double) MAX_PHENOTYPE_MENU_SIZE)];
				for (int i = 0; i < annotationMenus.length; i++)
				{
					annotationMenus[i] = new JMenu((i * MAX_PHENOTYPE_MENU_SIZE) + "-" + Math.min(annotations.size(), (i + 1) * MAX_PHENOTYPE_MENU_SIZE));
				}

				int index = 0;
				for (AnnotationElement element : annotations)
				{
					AbstractAction action = createOntologyAction(element);
					// Integer division picks the page, so item 49 lands in page 1 and item 50 in
					// page 2.
					annotationMenus[index / MAX_PHENOTYPE_MENU_SIZE].add(action);
					index++;
				}

				for (JMenu phenotypeMenu : annotationMenus)
				{
					menu.add(phenotypeMenu);
				}
			}
			else
			{
				for (AnnotationElement element : annotations)
				{
					menu.add(new JMenuItem(createOntologyAction(element)));
				}
			}

			return menu;
		}
		return null;
	}

	/**
	 * Groups the terms by their root and builds an element for each with depth as the weight, then
	 * sorts each group shallow-first. No terms returns null, a single root returns a flat paged
	 * menu, and several roots get an intermediate menu with one submenu per root, ordered from the
	 * most terms to the fewest.
	 */
	private static JMenu createOntologyMenu(ImageIcon icon, String provider, String text, String geneName, List<? extends DirectedAcyclicGraphAnnotation<? extends DirectedAcyclicGraphAnnotation>> ontologies)
	{
		Map<DirectedAcyclicGraphAnnotation, List<AnnotationElement>> rootMapping = new HashMap<DirectedAcyclicGraphAnnotation, List<AnnotationElement>>();
		for (DirectedAcyclicGraphAnnotation<? extends DirectedAcyclicGraphAnnotation> element : ontologies)
		{
			if (!rootMapping.containsKey(element.getRoot()))
			{
				// HashMap accepts a null key, so terms without a root form their own group, shown
				// as "Unknown" below.
				rootMapping.put(element.getRoot(), new ArrayList<AnnotationElement>());
			}

			AnnotationElement annotation = new AnnotationElement(element.getName(), element.getURL(), -1.0, element.getDepth(), 1);
			rootMapping.get(element.getRoot()).add(annotation);
		}

		for (DirectedAcyclicGraphAnnotation root : rootMapping.keySet())
		{
			Collections.sort(rootMapping.get(root), new Comparator<AnnotationElement>()
			{
				@Override
				public int compare(AnnotationElement arg0, AnnotationElement arg1)
				{
					// Ascending depth order puts general terms before specific ones within each
					// root.
					return arg0.weight - arg1.weight;
				}
			});
		}

		if (rootMapping.keySet().size() == 0)
		{
			return null;
		}
		else if (rootMapping.keySet().size() == 1)
		{
			return createAnnotationsMenu(icon, text, provider, geneName, rootMapping.values().iterator().next());
		}
		else
		{
			JMenu intermediate = new JMenu(geneName + " " + provider + " " + text);
			intermediate.setIcon(icon);

			List<Pair<Integer, DirectedAcyclicGraphAnnotation>> roots = new ArrayList<Pair<Integer, DirectedAcyclicGraphAnnotation>>();
			for (DirectedAcyclicGraphAnnotation root : rootMapping.keySet())
			{
				roots.add(new Pair<Integer, DirectedAcyclicGraphAnnotation>(rootMapping.get(root).size(), root));
			}

			Collections.sort(roots, new Comparator<Pair<Integer, DirectedAcyclicGraphAnnotation>>()
			{
				@Override
				public int compare(Pair<Integer, DirectedAcyclicGraphAnnotation> o1, Pair<Integer, DirectedAcyclicGraphAnnotation> o2)
				{
					// Descending by group size, so the root with the most terms comes first.
					return o2.getFirst() - o1.getFirst();
				}
			});

			for (Pair<Integer, DirectedAcyclicGraphAnnotation> root : roots)
			{
				String name = "Unknown";
				if (root.getValue() != null)
					name = root.getValue().getName();
				// Each root submenu is titled "<rootName> type <text> (<n>)", using the fixed
				// provider word "type".
				intermediate.add(createAnnotationsMenu(icon, text, "type", name, rootMapping.get(root.getValue())));
			}

			return intermediate;
		}
	}

	/**
	 * Phenotypes keep their depth as the weight but are not sorted here, so the menu follows the
	 * input order. Frequency -1 keeps the labels to the bare name.
	 */
	private static JMenu createPhenotypeMenu(ImageIcon icon, String provider, String geneName, List<Phenotype> phenotypesList)
	{
		List<AnnotationElement> annotations = new ArrayList<AnnotationElement>();
		for (Phenotype temp : phenotypesList)
		{
			annotations.add(new AnnotationElement(temp.getName(), temp.getURL(), -1.0, temp.getDepth(), 1));
		}

		return createAnnotationsMenu(icon, "phenotypes", provider, geneName, annotations);
	}

	/**
	 * Pathways get weight 0 and frequency -1, so they appear by name only, in input order, under a
	 * title such as "<gene> Kegg pathways (<n>)".
	 */
	private static JMenu createPathwayMenu(String geneName, List<Pathway> pathwaysList)
	{
		List<AnnotationElement> annotations = new ArrayList<AnnotationElement>();
		for (Pathway temp : pathwaysList)
		{
			annotations.add(new AnnotationElement(temp.getName(), temp.getURL(), -1.0, 0, 1));
		}

		return createAnnotationsMenu(Icons.getKeggIcon(), "pathways", "Kegg", geneName, annotations);
	}

}
