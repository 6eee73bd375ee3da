/*
 * Wraps one int in a public field, set by the constructor and freely reassignable.
 */
package app.data.model;

public class ValueHolder {

    public ValueHolder(int value) {
        this.value = value;
    }

    public int value;
}
