package imageio.stream;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.stream.ImageOutputStream;

/**
 * An {@code OutputStream} that forwards all writes to an {@link ImageOutputStream}.
 */
public class ImageOutputStreamAdapter extends OutputStream {

    /**
     * Not owned by this adapter: whoever opened it must close it.
     */
    private ImageOutputStream stream;

    public ImageOutputStreamAdapter(ImageOutputStream stream) {
        this.stream = stream;
    }

    @Override
    public void close() throws IOException {
        // Nothing to do: the underlying stream stays open
    }

    /**
     * Flush still reaches the underlying stream even though close does not.
     */
    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    @Override
    public void write(int b) throws IOException {
        stream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        stream.write(b, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        stream.write(b);
    }
}
