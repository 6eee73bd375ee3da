package pdf.writer;

import com.lowagie.text.pdf.f2_2;
import com.lowagie.text.pdf.m3_2;

/**
 * Told around each character and when the font or writer changes.
 */
public interface CharEventListener {
    void onFontChange(f2_2 pdfFont);

    void onCharStart(char c);

    void onDocumentChange(m3_2 writer);

    void onCharEnd(char c);
}
