/*
 * Takes annotation flags and handles each annotation against a given PdfWriter.
 */
package pdf.writer;

import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PdfAnnotation;

public interface PdfAnnotationHandler {

    void setAnnotationFlags(int flags);

    void handleAnnotation(PdfWriter pdfWriter, PdfAnnotation annotation);
}
