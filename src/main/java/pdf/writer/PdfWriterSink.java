package pdf.writer;

import com.lowagie.text.pdf.j1_2;
import com.lowagie.text.pdf.l1_2;
import com.lowagie.text.pdf.q2_2;

/**
 * Receives resources, page count and page attributes while a document is written.
 */
public interface PdfWriterSink {
    void addResource(l1_2 resource);

    void setPageCount(int pageCount);

    void setPageAttributes(q2_2 pageAttributes);

    j1_2 getFontSet();
}
