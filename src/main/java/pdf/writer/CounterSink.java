/*
 * An integer count, read with count and replaced with setCount.
 */
package pdf.writer;

public interface CounterSink {
    int count();
    void setCount(int i);
}
