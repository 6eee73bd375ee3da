/*
 * Undoes the PNG Sub filter by adding the decoded byte one pixel to the left, or 0 within the
 * first pixel.
 */
package app.png.filter;

import java.io.IOException;

import org.apache.commons.imaging.ImageReadException;

/*
Reverses the PNG "Sub" filter for one scanline.
 */
public class SubFilter extends PngFilter {

	private final int bytesPerPixel;

	public SubFilter(int bytesPerPixel) {
		this.bytesPerPixel = bytesPerPixel;
	}

	@Override
	public void unfilter(byte[] currentLine, byte[] filteredLine, byte[] prevFilteredLine)
		throws ImageReadException, IOException {
		for (int i = 0; i < currentLine.length; ++i) {
			final byte a;
			if (i - bytesPerPixel >= 0) {
				// E.g. with 3 bytes per pixel, byte 5 adds decoded byte 2, so bytes must be
				// processed left to right.
				a = filteredLine[i - bytesPerPixel];
			} else {
				a = 0;
			}
			filteredLine[i] = (byte) ((currentLine[i] + a) % 256);
		}
	}
}
