/*
 * Lets the user list any number of annotation or wiggle track files, each with a display name, as
 * a column of rows that grows and shrinks while sources are typed. Every edit to a source field
 * runs checkLineUpdate, which appends a fresh row once the last row names a .bed, .gff or .wig
 * file and drops any non-last row whose source was cleared. On save, sources are split by
 * extension into annotation and wiggle lists for the controller.
 */
package genetics.apps.visualization.launcher.components;

import genetics.apps.visualization.launcher.LauncherController;
import genetics.apps.visualization.launcher.LauncherGui;
import genetics.apps.visualization.launcher.OptionDialog;
import genetics.lib.gui.FileChooser;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class AnnotationGui extends OptionDialog {

	/**
	 * The three lists are parallel: index i in sources, names and lines belongs to the same row,
	 * so every add and remove must touch all three together.
	 */
	private ArrayList<JTextField> sources = new ArrayList<>();
	private ArrayList<JTextField> names = new ArrayList<>();
	private ArrayList<JPanel> lines = new ArrayList<>();
	/**
	 * Set by getComponent before the first row exists; checkLineUpdate adds and removes row panels
	 * on it.
	 */
	private JPanel content;
	
	public AnnotationGui(LauncherController controller, LauncherGui gui) {
		super(controller, gui);
	}

	@Override
	public String getName() {
		return "Annotation files";
	}

	/**
	 * Builds one row, a source field with a chooser for .wig, .gff and .bed plus a name field, and
	 * appends it to the lists without placing it on content; callers add the last panel
	 * themselves.
	 */
	private void addLine() {
		
		JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.Y_AXIS));
	
		JPanel sourceLine = new JPanel();
		sourceLine.setLayout(new BoxLayout(sourceLine, BoxLayout.X_AXIS));
		JPanel infoLine = new JPanel();
		infoLine.setLayout(new BoxLayout(infoLine, BoxLayout.X_AXIS));
		
		JTextField source = new JTextField();
		source.getDocument().addDocumentListener(this);
		source.getDocument().putProperty("line", lines.size());
		sources.add(source);
		
		JTextField name = new JTextField();
		names.add(name);
		
		sourceLine.add(new JLabel("BED/GFF/WIG file"));
		sourceLine.add(source);
		sourceLine.add(new FileChooser(source, new String[]{".wig",".gff",".bed"}));
		
		infoLine.add(new JLabel("Name"));
		infoLine.add(name);
	
		line.add(sourceLine);
		line.add(infoLine);
		lines.add(line);
		
	}

	public JPanel getComponent() {
		content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		this.addLine();
		content.add(lines.get(lines.size()-1));
		return content;
	}

	/**
	 * Returns 100 where the other dialogs return 1.
	 */
	protected int getLines() {
		return 100;
	}

	@Override
	protected void saveComponent() {
	
		ArrayList<String> sourceUrlsAnnotation = new ArrayList<String>();
		ArrayList<String> nameStringsAnnotation = new ArrayList<String>();
		ArrayList<String> sourceUrlsWiggle = new ArrayList<String>();
		
		// Matching is case-insensitive but the text is kept as typed; for example "Genes.GFF" goes
		// to annotations unchanged, "x.wig" goes to wiggle without its name, and "x.txt" or an
		// empty field is skipped.
		for(int i=0 ; i<sources.size() ; i++) {
			String source = sources.get(i).getText().toLowerCase();
			if(source.endsWith(".bed")||source.endsWith(".gff")) {
				sourceUrlsAnnotation.add(sources.get(i).getText());
				nameStringsAnnotation.add(names.get(i).getText());
			}
			else if(source.endsWith(".wig")) {
				sourceUrlsWiggle.add(sources.get(i).getText());
			}
		}
		
		LauncherController controller = this.getController();
		
		// Each setter runs only when its list is non-empty, so with no matching rows the
		// controller is left untouched.
		if(sourceUrlsAnnotation.size()>0)
			controller.setAnnotations(sourceUrlsAnnotation, nameStringsAnnotation, "");
		if(sourceUrlsWiggle.size()>0)
			controller.setWiggleInfo("wigfile", "", sourceUrlsWiggle);
	}

	@Override
	public String getType() {
		return "bed";
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public boolean isRequired() {
		return false;
	}

	/**
	 * Runs on any insert or remove in any source field and rescans every row, not only the edited
	 * one.
	 */
	private void checkLineUpdate(DocumentEvent e) {

		ArrayList<Integer> toDelete = new ArrayList<>();
		
		for(int i=0 ; i<lines.size() ; i++) {

			JTextField source = sources.get(i);
			String text = source.getText().toLowerCase();
			
			// A cleared source marks the row for deletion unless it is the last row, which stays
			// as the empty slot for the next entry; an empty last row falls to the next branch and
			// turns red.
			if(source.getText().isEmpty() && i!=lines.size()-1) {
				toDelete.add(i);
			}
			else if(!text.endsWith(".gff") && !text.endsWith(".bed") && !text.endsWith(".wig")) {
				source.setForeground(Color.red);
			}

			// Appending grows lines.size(), so the loop also visits the new row, which, being
			// empty and last, is colored red.
			if((text.endsWith(".gff") || text.endsWith(".bed") || text.endsWith(".wig")) && i==this.lines.size()-1) {
				//Expand
				addLine();
				content.add(lines.get(lines.size()-1));
				source.setForeground(Color.black);
			}
			
		}
		
		// Removing from the highest index down keeps the remaining indices valid; toDelete [1, 3]
		// removes 3 and then 1.
		for(int i=toDelete.size()-1; i>=0; i--) {
			int index = toDelete.get(i);
			content.remove(lines.get(index));
			lines.remove(index);
			sources.remove(index);
			names.remove(index);
		}
				
		content.revalidate();
		gui.dataUpdated();
		
	}
	
	/**
	 * Attribute changes leave the text as it is, so only inserts and removals rebuild rows.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
		
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		this.checkLineUpdate(e);
		
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		this.checkLineUpdate(e);
		
	}
	
}
