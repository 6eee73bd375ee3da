/*
 * Callbacks for text writing: font and document changes, and each character's start and end.
 */
package pdf.writer;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

public interface CharEventListener {
    void onFontChange(BaseFont pdfFont);

    void onCharStart(char c);

    void onDocumentChange(PdfWriter writer);

    void onCharEnd(char c);
}
