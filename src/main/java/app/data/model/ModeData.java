/*
 * A ResultBase holding a mode code and an optional label, both mutable; the no-argument
 * constructor leaves mode 0, which equals MODE_NONE, and label null.
 */
package app.data.model;

public class ModeData extends ResultBase {

    public static final int MODE_NONE = 0;

    public static final int MODE_IMAGE = 1;
    public static final int MODE_VIDEO = 2;
    public static final int MODE_AUDIO = 3;
    public static final int MODE_TEXT = 4;

    /**
     * Stored unchecked, so any int is accepted, not only the MODE_ constants.
     */
    private int mode;

    private String label;

    public ModeData(){
    }
    public ModeData(int mode) {
        this.mode = mode;
    }

    public String getLabel() {
        return label;
    }

    public int getMode() {
        return mode;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
