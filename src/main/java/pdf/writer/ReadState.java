/*
 * Read cursor: current position, settable, plus an end-of-data check.
 */
package pdf.writer;

public interface ReadState {
    public boolean isEndOfData();
    public int getPosition();
    public void setPosition(int i);
}
