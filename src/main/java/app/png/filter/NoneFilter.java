package app.png.filter;

import java.io.IOException;

import org.apache.commons.imaging.ImageReadException;

/*
Reverses the PNG "None" filter: the scanline is copied unchanged.
 */
public class NoneFilter extends PngFilter {

	@Override
	public void unfilter(byte[] currentLine, byte[] filteredLine, byte[] prevFilteredLine)
		throws ImageReadException, IOException {
		// Copies currentLine.length bytes, so filteredLine must be at least that long.
		System.arraycopy(currentLine, 0, filteredLine, 0, currentLine.length);
	}
}
