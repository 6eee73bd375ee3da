package pdf.writer;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.k1_2;
import com.lowagie.text.pdf.m3_2;

/**
 * Writes streams with options that can be set ahead or passed per call.
 */
public interface PdfStreamFilter {
    void setFilterName(String filterName);

    void writeStream(m3_2 stream, k1_2 options) throws DocumentException;

    void setStreamOptions(k1_2 options);
}
