/*
 * A ResultBase carrying a long array, which getValues returns as the stored reference; the
 * single-value constructor wraps its value in a one-element array.
 */
package app.data.model;

public class LongArrayData extends ResultBase {

    private long[] values;

    public LongArrayData(long[] values) {
        this.values = values;
    }

    public LongArrayData(long value) {
        this.values = new long[]{value};
    }

    public long[] getValues() {
        return values;
    }
}
