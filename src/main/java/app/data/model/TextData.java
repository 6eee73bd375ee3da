/*
 * A ResultBase carrying one text value, null until setText is called.
 */
package app.data.model;

public class TextData extends ResultBase {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
