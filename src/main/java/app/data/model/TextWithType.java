/*
 * A ResultBase pairing text with an int type, both fixed at construction; TYPE_A and TYPE_B name 1
 * and 2, but any int is stored.
 */
package app.data.model;

public class TextWithType extends ResultBase {

    public static final int TYPE_A = 1;

    public static final int TYPE_B = 2;

    private String text;

    private int type;

    public TextWithType(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
