/*
 * Decodes the input stream with ImageIO.read on the first size, type or read request, keeps that
 * one image until setInput clears it, serves only index 0 and gives null metadata.
 */
package org.apache.harmony.x.imageio.plugins;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Small replacement of Apache Harmony's base image reader (its imageio plugins are not served):
 * reads the single image of the input with the Java platform's own decoders. Only what the
 * project's GifImageReader uses.
 */
public class AwtImageReader extends ImageReader {

    private BufferedImage image;

    public AwtImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        image = null;
    }

    private BufferedImage image(int imageIndex) throws IOException {
        if (imageIndex != 0) {
            throw new IndexOutOfBoundsException("one image only: " + imageIndex);
        }
        if (image == null) {
            if (!(input instanceof ImageInputStream)) {
                throw new IllegalStateException("no input");
            }
            image = ImageIO.read((ImageInputStream) input);
            if (image == null) {
                throw new IIOException("cannot decode the input");
            }
        }
        return image;
    }

    @Override
    public int getNumImages(boolean allowSearch) {
        return 1;
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        return image(imageIndex).getWidth();
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        return image(imageIndex).getHeight();
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        return Collections.singletonList(new ImageTypeSpecifier(image(imageIndex))).iterator();
    }

    @Override
    public IIOMetadata getStreamMetadata() {
        return null;
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        return image(imageIndex);
    }
}
