/*
 * Undoes the PNG Up filter by adding the byte directly above, taken from the previous decoded row.
 */
package app.png.filter;

import java.io.IOException;

import org.apache.commons.imaging.ImageReadException;

/*
Reverses the PNG "Up" filter for one scanline.
 */
public class UpFilter extends PngFilter {
	@Override
	public void unfilter(byte[] currentLine, byte[] filteredLine, byte[] prevFilteredLine)
		throws ImageReadException, IOException {
		for (int i = 0; i < currentLine.length; ++i) {
			byte b;
			// A null previous row marks the first scanline, where the row above counts as zeros.
			if (prevFilteredLine != null) {
				b = prevFilteredLine[i];
			} else {
				b = 0;
			}
			filteredLine[i] = (byte) ((currentLine[i] + b) % 256);
		}
	}
}
