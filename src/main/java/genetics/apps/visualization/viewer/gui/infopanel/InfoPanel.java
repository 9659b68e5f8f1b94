/*
 * Builds the viewer's side panel by stacking its info sections vertically. Each section gets a
 * light-gray titled border named by its getElementName.
 */
package genetics.apps.visualization.viewer.gui.infopanel;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.sequences.SequencingType;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * The info panel of the Viewer
 * The gui panel is divided into multiple parts. This class puts them all
 * together and adds a titled border around each part
 */
public class InfoPanel extends JPanel {

	public InfoPanel(ViewerController controller){
		BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
		setLayout(layout);
		
		ArrayList<InfoPanelElement> elements = new ArrayList<>();
		
		elements.add(new GeneralInfo(controller));
                elements.add(new GeneInfo(controller));
                elements.add(new BaseInfo(controller));
                // The methylation section is added only for methylation sequencing data.
                if (controller.getMetaData().getDatatype() == SequencingType.DNA_Meth)
                    elements.add(new MethylationInfo(controller));
		elements.add(new SequenceInfo(controller));
                elements.add(new ReadBaseInfo(controller));
		elements.add(new VariantInfoPanel(controller));
                
		// Each element is cast to JPanel, so every InfoPanelElement added here must also be a
		// JPanel.
		for (InfoPanelElement element : elements){
			
			Border border = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.lightGray), element.getElementName());
			((JPanel)element).setBorder(border);
			
			add((JPanel)element);
		}
		// A fixed 200 px preferred width. The 1000 px height gives the stacked sections room.
		setPreferredSize(new Dimension(200, 1000));
	}
}
