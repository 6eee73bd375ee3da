/*
 * Visitor over PDF output receiving object numbers, dictionaries with their writer, and streams;
 * dictionary visits may throw DocumentException.
 */
package pdf.writer;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PdfStream;

public interface PdfObjectVisitor {
    void visitObjectNumber(int i);

    void visitDictionary(PdfWriter pdfWriter, PdfDictionary dict) throws DocumentException;

    void visitStream(PdfStream pdfStream);
}
