/*
 * Shows the variants at the base selected in the viewer as a vertical stack of small panels,
 * rebuilt whenever the controller reports a selection change. selectionUpdated fetches the
 * variants for the selected base and the selected gene's transcript, then builds one panel per
 * variant through createVariantInfo. Each panel holds the allele line with plugin buttons, plus a
 * prediction line and a marked or local-status line when they apply. The panel's maximum height is
 * the sum of per-variant estimates from calculateHeight, so those estimates must track the lines
 * createVariantInfo adds.
 */
package genetics.apps.visualization.viewer.gui.infopanel;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.Patients;
import genetics.apps.framework.data.internal.patients.PatientsXML;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.controller.interfaces.SelectionChangeListener;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.PatientStored;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.widgets.IconButton;
import genetics.lib.plugins.variants.AbstractVariantsPlugin;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * This panel shows information about the variants at the selected base.
 *
 */
public class VariantInfoPanel extends JPanel implements SelectionChangeListener,InfoPanelElement {
  
  private ViewerController controller;

  /**
   * This panel shows information about the variants at the selected base.
   * @param controller ViewerController
   */
  public VariantInfoPanel(ViewerController controller) {
    this.controller = controller;
    // Registering here means the panel gets every selection update from construction on; it starts
    // hidden until a selection yields at least one variant.
    controller.addSelectionChangeListener(this);
    // Initial height cap; selectionUpdated replaces it after each selection.
    this.setMaximumSize(new Dimension(Short.MAX_VALUE, 150));
    this.setAlignmentX(0.5F);
    this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    this.setVisible(false);
  }
  
  /**
   * Adds one IconButton for each external plugin that is available, accepts this variant and
   * returns a non-null action; the buttons share a line with the allele label.
   */
  private void addPluginLinks(List<Component> components,VariantGensearch variant,Transcript transcript) {
    for (AbstractVariantsPlugin plugin:controller.getExternalVariantInfoPlugins()) {
      if (plugin.isAvailable()) {
        Action action = null;
        if (plugin.opensVariant(variant)) {
          action = plugin.createVariantInfoAction(variant, transcript);
        }
        if (action != null) {
          components.add( new IconButton(action, "Open variant in "+plugin.getGuiName()));
        }
      }
    }
  }
  
  private JPanel createVariantInfo(VariantGensearch variant,Transcript transcript) {
    JPanel variantPanel = new JPanel();
    variantPanel.setLayout(new BoxLayout(variantPanel, BoxLayout.Y_AXIS));

    // Only the allele name and frequency tooltip are read from the cloned object; the plugin links
    // and the later lines read variant itself.
    VariantGensearch tempVariant = variant.clone();

    // The displayed name depends on controller.isReverse(), so the same variant can be named
    // differently depending on the viewing orientation.
    JLabel allele = new JLabel("<html>Allele: "+HGVSDNA.getSimpleVariantName(tempVariant, controller.isReverse())+"</html>",SwingConstants.LEFT);
    String tooltip = "<html>Freq: "+Utils.probabilityString(tempVariant.getFrequency())+"</html>";
    allele.setToolTipText(tooltip);



    List<Component> alleleComponents = new ArrayList<Component>(); 
    alleleComponents.add(allele);
    addPluginLinks(alleleComponents,variant,transcript);
    
    variantPanel.add(SwingTools.createLeftAlignedLine(alleleComponents.toArray(new Component[0])));
    
    // One line covers both predictors: it appears if either SIFT or PolyPhen2 is known, and its
    // tooltip lists both.
    if(variant.getSiftPrediction().isKnown()||variant.getPolyPhen2Prediction().isKnown()) {
      
      JLabel  prediction = new JLabel("Prediction found");
      prediction.setToolTipText("<html>"+"SIFT: "+variant.getSiftPrediction()+"<br>"+
          "PolyPhen: "+variant.getPolyPhen2Prediction()+"<html>");
      variantPanel.add(SwingTools.createLeftAlignedLine(prediction));
    }
    // Marked takes precedence, so a variant that is both marked and locally known shows only its
    // marked type, while calculateHeight still adds 10 for each flag.
    if(variant.isMarked()) {
      variantPanel.add(SwingTools.createLeftAlignedLine(new JLabel(variant.getMarkedType().name)));
    }
    else if(variant.isLocalyKnown()) {
      List<VariantStored> localVariants = controller.getLocalVariants(variant);
    	// The label shows how many local entries match and the worst of their types; the tooltip
    	// lists per-patient details.
    	VariantGensearch.MarkedType type = VariantTools.getWorstType(localVariants);
      JLabel label = new JLabel("Local ("+localVariants.size()+"): "+type.name);
      variantPanel.add(SwingTools.createLeftAlignedLine(label));
      label.setToolTipText(getLocalVariantInfo(variant));

    }

    variantPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, calculateHeight(variant)));
    return variantPanel;
  }
  
  // calculates the height of the variant info panel...
  private int calculateHeight(VariantGensearch variant) {
    // Starts at 40 pixels and adds 10 per flag; for example, a variant with a known SIFT
    // prediction that is also marked gets 40 + 10 + 10 = 60.
    int panelHeight = 40;
    if(variant.getSiftPrediction().isKnown() || variant.getPolyPhen2Prediction().isKnown()) {
      panelHeight += 10;
    }
    if(variant.isLocalyKnown()) {
      panelHeight += 10;
    }
    if(variant.isMarked()) {
      panelHeight += 10;
    }
    return panelHeight;
  }

  @Override
  public void selectionUpdated(AlignedRead snippet, int selection) {
    // Hidden while the children are rebuilt, and shown again only if details are drawn and at
    // least one variant exists.
    this.setVisible(false);
    int height = 0;
    // When details are off, the old children stay, the panel stays hidden and height stays 0,
    // giving a cap of 20.
    if(controller.drawDetails()) {
      List<VariantGensearch> variants = controller.getVariants(controller.getSelectedBase());
      removeAll();

      // Look up the selected transcript
      Transcript transcript = null;
      Gene gene = controller.getSelectedGene();
      // transcript stays null without a valid gene, and the plugin actions then receive null.
      if(gene.isValid()) {
        transcript = gene.getTranscript(gene.getSelectedTranscript());
      }

      // A single variant gets no border; with several, each gets a titled "Variant n" border
      // (1-based) and 10 extra pixels. For example, heights 40 and 50 give 40+10+50+10 = 110,
      // capped later at 130.
      if(variants.size() == 1) {
        VariantGensearch variant = variants.get(0);

        JPanel variantPanel = createVariantInfo(variant, transcript);

        this.add(variantPanel);
        height += calculateHeight(variant);
      }
      else {
        for(int i = 0; i < variants.size(); i++) {
          VariantGensearch variant = variants.get(i);

          JPanel variantPanel = createVariantInfo(variant, transcript);

          Border border = BorderFactory.createTitledBorder(
              BorderFactory.createLineBorder(Color.lightGray),"Variant "+(i+1));
          variantPanel.setBorder(border);

          this.add(variantPanel);
          height+= calculateHeight(variant) + 10;
        }
      }

      this.setVisible(variants.size() > 0);
    }
    // The 20 pixels are padding above the summed variant heights.
    this.setMaximumSize(new Dimension(Short.MAX_VALUE, height + 20));
  }
  
  
  /**
   * Scans every patient and alignment in the known-variant store for an entry matching the
   * variant. Only patients whose project type is "XML" add a block with the project name, the
   * patient name if found, HGVS, type, phenotype and comment. With no matches the result is just
   * "<html></html>".
   */
  public String getLocalVariantInfo(VariantGensearch variant) {
    VariantGensearch temp = variant.clone();
    // The original position is set on the clone before it is used for matching.
    temp.setPosition(variant.getPosition());
    
    String info = "<html>";

    KnownVariants local = controller.getKnownVariants();
    for(Pair<String, String> patientId : local.getPatients()) {
    	for(String alignmentId : local.getAlignments(patientId.a, patientId.b)) {
    		VariantStored localVariant = local.getMatchingVariant(patientId.a, patientId.b, alignmentId, temp);
    		if(localVariant != null) {
          PatientStored pat = local.getPatient(patientId.a, patientId.b);
          
          if(pat != null && pat.getProjectType().equals("XML")) {
          	// The project and its patients config are loaded again for every match, so the cost
          	// grows with the number of matches.
          	XMLProject project = new XMLProject(local.getPatient(patientId.a, patientId.b).getProject(), true);
            info += "Project: "+project.getBestName()+"<br>";
            Patients patients = new PatientsXML(true);
            patients.loadConfig(project.getPatientsLocation(), null);
            Patient patFrame = patients.getPatientByInternalId(pat.getId());
            if(patFrame!=null) {
              info += "Patient: "+patFrame.getName()+"<br>";
            }
            info += "HGVS: "+localVariant.getGenomicHGVS()+"<br>";
            info += "Type: "+localVariant.getType().name+"<br>";
            info += "Phenotype: "+localVariant.getPhenotype()+"<br>";
            info += "Comment: "+localVariant.getComment()+"<br>";
            info += "<br>";
          }
        }
      }
    }
    info += "</html>";
    return info;
    
  }

  @Override
  public String getElementName() {
    return "Variant info";
  }
  
}
