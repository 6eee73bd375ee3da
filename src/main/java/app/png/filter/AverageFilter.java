/*
 * Undoes the PNG Average filter in place by adding the floor mean of the decoded left neighbour
 * and the decoded byte above.
 */
package app.png.filter;

import java.io.IOException;

import org.apache.commons.imaging.ImageReadException;

/*
Reverses the PNG "Average" filter for one scanline.
 */
public class AverageFilter extends PngFilter {
	private final int bytesPerPixel;

	public AverageFilter(int bytesPerPixel) {
		this.bytesPerPixel = bytesPerPixel;
	}

	@Override
	public void unfilter(byte[] currentLine, byte[] filteredLine, byte[] prevFilteredLine)
		throws ImageReadException, IOException {
		for (int i = 0; i < currentLine.length; ++i) {
			final int b;
			if (i - bytesPerPixel >= 0) {
				// Uses the byte one pixel left that was already decoded in this loop, so order
				// must stay left to right; the first pixel uses 0.
				b = filteredLine[i - bytesPerPixel];
			} else {
				b = 0;
			}

			byte previous;
			if (prevFilteredLine != null) {
				previous = prevFilteredLine[i];
			} else {
				previous = 0;
			}

			// E.g. left 200 and above 101 give 301 / 2 = 150; the 0xFF masks read both as
			// unsigned.
			final int avg = ((b & 0xFF) + (previous & 0xFF)) / 2;

			filteredLine[i] = (byte) ((currentLine[i] + avg) % 256);
		}
	}
}
