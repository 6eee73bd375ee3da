package pdf.writer;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.k1_2;
import com.lowagie.text.pdf.m3_2;
import com.lowagie.text.pdf.n5;

/**
 * Callbacks for object numbers, dictionaries and streams; only dictionary visits may throw.
 */
public interface PdfObjectVisitor {
    void visitObjectNumber(int i);

    void visitDictionary(m3_2 pdfWriter, k1_2 dict) throws DocumentException;

    void visitStream(n5 pdfStream);
}
