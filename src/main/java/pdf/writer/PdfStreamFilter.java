/*
 * Writes a stream to a PdfWriter with given options; the filter name and stream options can also
 * be set separately.
 */
package pdf.writer;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfWriter;

public interface PdfStreamFilter {
    void setFilterName(String filterName);

    void writeStream(PdfWriter stream, PdfDictionary options) throws DocumentException;

    void setStreamOptions(PdfDictionary options);
}
