/*
 * Runs a variant comparison as a background job and shows its outcome on the cards of one
 * CardLayout: a start page, a progress page, a variant result page and a gene result page.
 * startComparison moves from the start card to the progress card, configures a
 * VariantComparatorPlugin from the given groups and the controller's known variants and regions of
 * interest, and starts it in a FrameWorkJob with this dialog as listener. Progress callbacks
 * update the bar and the chromosome label. jobFinished hands the plugin's comparators to the
 * matching result page, sets the title and shows that card. layout, content and progress are only
 * created in content(), so it must have run before a comparison starts.
 */
package genetics.apps.framework.gui.tools.compare.variants;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.compare.VariantComparatorPlugin;
import genetics.apps.framework.data.external.compare.variants.VariantComparator;
import genetics.apps.framework.data.external.compare.variants.VariantComparatorBase;
import genetics.apps.framework.data.external.compare.variants.VariantGeneComparator;
import genetics.apps.framework.data.internal.interfaces.JobListener;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.tools.compare.variants.genes.GeneCompareResult;
import genetics.lib.data.genes.Gene;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;
import genetics.lib.tools.Utils;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class CompareVariantsWizard extends AbstractNonModalDialog implements JobListener {
 
  private JPanel content;
  /**
   * Cards are added as start, progress, result, resultGenes; next() and first() depend on that
   * order.
   */
  private CardLayout layout;
  private CompareStart start;
  private FrameWorkController controller;
  private VariantComparatorPlugin plugin;
  private CompareResult resultVariants;
  private GeneCompareResult resultGenes;
  private JLabel chromosomeProgressLabel = new JLabel();
  private JProgressBar progress;

  public CompareVariantsWizard(JFrame root, FrameWorkController controller) {
    super(root, "Variants comparator", 1);
    this.controller = controller;
  }

  public void startComparison(List<PatientGroup> groups, List<Gene> genes, boolean knownStatus, boolean genesOnly, int maxNegativeVariants) {
  
    // Moves from "start" to "progress" because the progress card was added right after the start
    // card; this assumes the start card is showing.
    layout.next(content);
    // Each run replaces the plugin, and die, jobFinished, progressChanged and setResultTitle all
    // read this latest instance.
    plugin = new VariantComparatorPlugin(groups, controller.getKnownVariants());
    plugin.setCalculateConsequence(true);
    plugin.setCheckKnownStatus(knownStatus);
    plugin.setGenes(genes);
    plugin.setGenesOnly(genesOnly);
    plugin.setMaxNegativeVariants(maxNegativeVariants);
    plugin.setRoI(controller.getRegionsOfInterest());

    FrameWorkJob job = new FrameWorkJob(plugin);
    job.addJobListener(this);

    // Resets the bar so a second run does not begin at the previous run's last percentage.
    progress.setValue(0);
    job.startJob();
  }
  
  @Override
  protected Dimension getDialogSize() {

    return new Dimension(800, 500);
  }

  private JPanel getProgressPage() {

    JPanel content = new JPanel();
    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
    
    // The 0 to 100 range matches the percent values passed to progressChanged.
    progress = new JProgressBar(0, 100);
    
    content.add(Box.createVerticalGlue());
    content.add(SwingTools.createLeftAlignedLine(chromosomeProgressLabel));

    content.add(progress);

    content.add(Box.createVerticalGlue());
    
    return content;
  }
  
  @Override
  protected JPanel content() {

    // The main cardlayout container
    content = new JPanel();
    layout = new CardLayout();
    content.setLayout(layout);

    // Add the wizard starter
    start = new CompareStart(controller, this);
    content.add(start, "start");
    
    // Then the page for a progressbar
    content.add(getProgressPage(), "progress");

    // Add a variant result display
    resultVariants = new CompareResult(controller, this);
    content.add(resultVariants, "result");
    
    // Also add a gene result display
    resultGenes = new GeneCompareResult(controller, this);
    content.add(resultGenes, "resultGenes");
        
    return content;
  }

  @Override
  protected void die() {

    // plugin stays null until the first comparison starts, so closing the dialog before that only
    // skips stopping a job.
    if (plugin != null)
      plugin.stopJob();
 
    if (resultVariants != null)
      resultVariants.die();
  }

  @Override
  protected void setupData() {
  }

  /**
   * Gathers distinct patient names from every comparator's inclusive or exclusive alignments; the
   * HashSet drops repeats when one patient has several alignments, so the order of the returned
   * list is not defined.
   */
  private List<String> getAffectedPatients(boolean inclusive) {

    HashSet<String> patientNames = new HashSet<>();
    for (VariantComparatorBase comparator : plugin.getResult()) {

      List<ReferenceAlignment> alignments;

      if (inclusive)
        alignments = comparator.getInclusive();
      else
        alignments = comparator.getExclusive();

      for (ReferenceAlignment alignment : alignments) {
        // Walks alignment, then raw alignment, then raw data to reach the owning patient.
        Patient patient = alignment.getRawAlignment().getRawData().getPatient();
        patientNames.add(patient.getName());
      }
    }
    
    return new ArrayList<>(patientNames);
  }

  /**
   * Puts ", " between entries but not after the last; for [A, B, C] the result is "A, B, C", and
   * an empty list gives an empty string.
   */
  private String createCommaSeperatedList(List<String> list) {

    String listString = "";
    
    for (int i = 0; i < list.size(); i++) {

      listString += list.get(i);
      
      if (i != list.size() - 1)
        listString += ", ";
    }

    return listString;
  }

  /**
   * With no excluded patients this yields just the included names, otherwise a form such as "+(A,
   * B) -(C)".
   */
  private String getPatientList() {
    String patients = "";
    
    List<String> namesInclusive = getAffectedPatients(true);
    List<String> namesExclusive = getAffectedPatients(false);
    
    if (namesExclusive.size() == 0)
      patients = createCommaSeperatedList(namesInclusive);
    else {
      patients += "+(";
      patients += createCommaSeperatedList(namesInclusive);
      patients += ") -(";
      patients += createCommaSeperatedList(namesExclusive);
      patients += ")";
    }
      
    return patients;
  }

  @Override
  public void jobFinished(FrameWorkJob job) {

    Utils.info("Done!");

    String tab = "";
    
    // The plugin's genes-only mode decides which subtype each result is cast to and which result
    // card receives them.
    if (plugin.isGenesOnly()) {

      List<VariantGeneComparator> comparators = new ArrayList<>();
      for (VariantComparatorBase comparator : plugin.getResult())
        comparators.add((VariantGeneComparator)(comparator));
      
      resultGenes.setup(comparators);
      tab = "resultGenes";
    }
    else {

      List<VariantComparator> comparators = new ArrayList<>();
      for (VariantComparatorBase comparator : plugin.getResult())
        comparators.add((VariantComparator)(comparator));
      
      resultVariants.setup(comparators);
      tab = "result";
    }

    // Counts only non-null comparators; passing the sum as both total and current makes the title
    // show no filtered count.
    int total = 0;
    for (VariantComparatorBase comparator : plugin.getResult()) {
      if (comparator != null)
        total += comparator.size();
    }

    setResultTitle(total, total);
    layout.show(content, tab);
  }

  public void setResultTitle(int total, int current) {

    // With total 10 and current 7 the title reads "7 (3 filtered) variants on ..." followed by the
    // patient list; numbers use the default locale's grouping.
    String type = plugin.isGenesOnly() ? "genes" : "variants";
    
    if (total == current)
      setTitle(NumberFormat.getInstance().format(total) + " " + type +" on " + getPatientList());
    else
      setTitle(NumberFormat.getInstance().format(current) + " (" + NumberFormat.getInstance().format(total - current) +
               " filtered) " + type + " on " + getPatientList());
  }

  @Override
  public void jobFailed(FrameWorkJob job, String error) {
  }

  @Override
  public void progressChanged(FrameWorkJob job, int percent) {

    // The label shows whichever chromosome the plugin reports as current at the time of each
    // progress callback.
    progress.setValue(percent);
    chromosomeProgressLabel.setText("Comparing chromosome: " + plugin.getCurrentChromosome());
  }

  public void gotoStart() {
    
    // The first card is "start", and the title goes back to the one given in the constructor.
    layout.first(content);
    setTitle("Variants comparator");
  }

  public void closeWizard() {
    
    closeDialog();
  }

}
