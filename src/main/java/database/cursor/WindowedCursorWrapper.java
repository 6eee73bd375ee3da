/*
 * Wraps a cursor and exposes CrossProcessCursor window operations by forwarding them to the
 * AbstractWindowedCursor found beneath up to ten CursorWrapper layers. Other Cursor calls still
 * pass through the CursorWrapper base to the cursor given. The constructor throws
 * IllegalArgumentException when no windowed cursor is reached.
 */
package database.cursor;

import android.database.AbstractWindowedCursor;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

public class WindowedCursorWrapper extends CursorWrapper implements CrossProcessCursor{
    private AbstractWindowedCursor windowedCursor;


    public WindowedCursorWrapper(Cursor cursor) {
        super(cursor);
        // Unwrap nested wrappers, at most 10 levels deep
        int wrapperTime = 0;
        Cursor rawCursor = cursor;
        // Each pass peels one layer; a cursor nested deeper than ten wrappers stops at a wrapper
        // and fails the check below.
        while(wrapperTime < 10 && rawCursor instanceof CursorWrapper) {
            rawCursor = ((CursorWrapper) rawCursor).getWrappedCursor();
            wrapperTime ++;
        }

        if(!(rawCursor instanceof AbstractWindowedCursor)){
            throw new IllegalArgumentException("Unknown type: ".concat(rawCursor.getClass().getName()));
        }

        windowedCursor = (AbstractWindowedCursor) rawCursor;

    }

    /**
     * Returns the innermost windowed cursor, not the cursor passed to the constructor.
     */
    @Override
    public AbstractWindowedCursor getWrappedCursor() {
        return windowedCursor;
    }

    public void setWindow(CursorWindow window) {
        windowedCursor.setWindow(window);
    }

    @Override
    public void fillWindow(int position, CursorWindow window) {
        windowedCursor.fillWindow(position, window);
    }

    @Override
    public CursorWindow getWindow() {
        return windowedCursor.getWindow();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        return windowedCursor.onMove(oldPosition, newPosition);
    }
}
