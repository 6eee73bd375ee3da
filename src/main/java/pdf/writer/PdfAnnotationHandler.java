package pdf.writer;

import com.lowagie.text.pdf.m3_2;
import com.lowagie.text.pdf.t3_2;

/**
 * Receives annotation flags, then each annotation with its writer.
 */
public interface PdfAnnotationHandler {

    void setAnnotationFlags(int flags);

    void handleAnnotation(m3_2 pdfWriter, t3_2 annotation);
}
