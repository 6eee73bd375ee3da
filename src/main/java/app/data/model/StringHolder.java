/*
 * Wraps one String in a public field, set by the constructor and freely reassignable.
 */
package app.data.model;

public class StringHolder {

    public StringHolder(String text) {
        this.text = text;
    }

    public String text;
}
