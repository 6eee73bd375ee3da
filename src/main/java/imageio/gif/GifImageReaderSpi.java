/*
 * Image I/O provider for GIF: names, suffixes and MIME types come from ImageType.GIF, input is an
 * ImageInputStream, and each createReaderInstance call returns a new GifImageReader.
 */
package imageio.gif;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

import org.apache.harmony.x.imageio.plugins.ImageSignature;
import org.apache.harmony.x.imageio.plugins.ImageType;

public class GifImageReaderSpi extends ImageReaderSpi {

    public GifImageReaderSpi() {
        super("Apache Harmony", "1.0", ImageType.GIF.getNames(), ImageType
                .GIF.getSuffixes(), ImageType.GIF.getMimeTypes(), GifImageReader.class.getName(),
                STANDARD_INPUT_TYPE, null, false, null, null, null,
                null, false, null, null, null, null);
    }

    @Override
    public String getDescription(Locale locale) {
        return "GIF image decoder";
    }

    @Override
    public boolean canDecodeInput(Object input) throws IOException {
        // Six bytes cover the whole header, so both GIF87a and GIF89a files are accepted.
        byte[] signature = ImageSignature.readSignature(input, 6);

        return ImageSignature.GIF87a.verify(signature)
                || ImageSignature.GIF89a.verify(signature);
    }

    @Override
    public ImageReader createReaderInstance(Object extension) throws IOException {
        // The extension argument is ignored.
        return new GifImageReader(this);
    }
}
