/*
 * GIF reader whose decoding comes wholly from AwtImageReader, bound to its creating provider.
 */
package imageio.gif;

import javax.imageio.spi.ImageReaderSpi;

public class GifImageReader extends org.apache.harmony.x.imageio.plugins.AwtImageReader {

    public GifImageReader(ImageReaderSpi originatingProvider) {
        super (originatingProvider);
    }

}
