package genetics.lib.data.annotations;

import genetics.lib.data.roi.Region;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.util.ArrayList;

/***
 * Annotation element which describes a region in the genome
 */
public class AnnotationElement extends Region{

    /**
     * Default score 1000, the top of the range.
     */
    private int value = 1000;

    private boolean reverse =false;

    /**
     * Parallel lists: index i of starts and stops describes the same block. addBlock is the only
     * place that appends, which keeps both lists the same length.
     */
    private ArrayList<Integer> starts = new ArrayList<>();
    private ArrayList<Integer> stops = new ArrayList<>();

    private Color color = Color.black;
    private boolean useColor = false;
    private boolean useValue = false;

    /***
     * Create a new AnnotationElement
     *
     * @param start start position of the feature
     * @param stop end position of the feature
     */
    public AnnotationElement(int start, int stop) {
        super(start, stop);
    }

    /***
     * Override the name of the feature
     * @param name new name
     */
    public void setName(String name){
        this.name = name;
    }

    /***
     * The score value of this feature (0-1000), used for the gray scale color if enabled
     * @return  number
     */
    public int getValue() {
        return value;
    }

    /**
     * Override the score value of this feature
     * @param value new value
     *
     * Values are clamped between 0 and 1000
     */
    public void setValue(int value) {
        // Clamps to 0..1000, so -5 becomes 0 and 1500 becomes 1000.
        this.value = Math.min(1000,Math.max(0,value));
    }

    /***
     * Flag if the feature is reversed inside the sequence
     * @return  true if the feature is reversed
     */
    public boolean isReverse() {
        return reverse;
    }

    /***
     * Override the reverse flag of the feature
     *
     * @param reverse   reverse flag
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * Add a new block feature to this current element
     * @param start block start position
     * @param stop block stop position
     */
    public void addBlock(int start, int stop){
        starts.add(start);
        stops.add(stop);
    }

    /**
     * Returns the number of blocks definded by this element
     * @return number
     */
    public int getBlocks(){ return starts.size(); }

    /***
     * Returns the start position of the n-th block that is separated inside this feature
     * @param index block index
     * @return  block start inside this feature
     */
    public int getBlockStart(int index){
        // Throws IndexOutOfBoundsException when index is not below getBlocks().
        return starts.get(index);
    }

    /***
     * Returns the end position of the n-th block that is separated inside this feature
     * @param index block index
     * @return  block end inside this feature
     */
    public int getBlockStop(int index){
        return stops.get(index);
    }

    /***
     * Returns the color of this feature
     * @return  feature color
     */
    public Color getColor(){
        // An explicit color wins, then the score as a gray tone on the 0-1000 scale, else black.
        // Turning useColor off keeps the stored color for later.
        if(useColor){
            return color;
        }else{
            if(useValue){
                return Colors.getQualityGrayScale(getValue(),1000);
            }else {
                return Color.black;
            }
        }
    }

    /***
     * Override the feature color of this element
     * @param color new feature color
     */
    public void setColor(Color color){
        // Setting a color also enables it, so callers need not call setUseColor(true).
        useColor = true;
        this.color = color;
    }

    /***
     * Set the new state of color flag
     * @param useColor flag state
     */
    public  void setUseColor(boolean useColor){
        this.useColor = useColor;
    }

    /***
     * Set the new state of the value flag
     * @param useValue  flag state
     */
    public void setUseValue(boolean useValue){
        this.useValue = useValue;
    }

    @Override
    public String toString(){
        return name+ " : " +start+" - " +stop;
    }
}
