/*
 * Receives resources, page count and page attributes for PDF output, and supplies the font
 * selector in use.
 */
package pdf.writer;

import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfPage;

public interface PdfWriterSink {
    void addResource(PdfObject resource);

    void setPageCount(int pageCount);

    void setPageAttributes(PdfPage pageAttributes);

    FontSelector getFontSet();
}
