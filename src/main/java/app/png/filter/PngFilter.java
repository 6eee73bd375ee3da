/*
 * Abstract per-scanline PNG unfilter; subclasses decode the first argument into the second and use
 * the third as the row above.
 */
package app.png.filter;

import java.io.IOException;

import org.apache.commons.imaging.ImageReadException;

public abstract class PngFilter {
	public abstract void unfilter(byte[] row, byte[] previousRow, byte[] unfilteredPreviousRow)
		throws ImageReadException, IOException;
}
