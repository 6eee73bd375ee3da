/*
 * Builds PDF files with the com.lowagie PDF library. The gallery path takes each item's note
 * image, adds a watermark depending on a stored preference, encodes it as PNG bytes and adds it as
 * a scaled image to an A4 document written to a stream; exportGalleryPdf wraps that with file
 * creation, closing and a media scan. The text path writes one paragraph, switching to a CJK font
 * when the text contains Chinese. Writers catch their own exceptions and report failure with a
 * false return instead of throwing.
 */
package com.calnefen.rydrawing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.calnefen.rydrawing.model.GalleryItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Pdf导出操作类.
 */
public final class PdfExportUtils {
    private PdfExportUtils() {
    }


    /**
     * bitmap转bytes.
     *
     * @param bitmap 需要转字节的 {@code Bitmap}
     * @param format 图片的格式 {@code Bitmap.CompressFormat}
     * @return 转换完成后的字节数组 {@code byte[]}
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            // A null bitmap yields null rather than an empty array.
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the maximum; PNG is lossless and ignores the quality value.
        bitmap.compress(format, 100, baos);
        return baos.toByteArray();
    }


    /**
     * 将图片写入pdf中.
     *
     * @param paintItemList Pdf预设 {@code GalleryItem}
     * @param stream        输出流 {@code OutputStream}
     * @return 是否导出成功 {@code boolean}
     */
    public static boolean writePdfToStream(Context context, List<GalleryItem> paintItemList,
            OutputStream stream) {
        // Each item becomes one image in this document; closing it writes out the finished PDF,
        // and that happens only when every item succeeded.
        Document document = new Document(PageSize.A4);

        try {
            PdfWriter.getInstance(document, stream);
            document.open();
            // Watermarking is on unless the stored "watermarke" flag was set to false; the key is
            // spelled this way in storage, so writers of the flag must use the same spelling.
            boolean flags = PreferenceHelper.getDefault()
                    .getBooleanOrDefault("watermarke", true);
            for (int i = 0; i < paintItemList.size(); i++) {
                byte[] bitmapData = bitmapToBytes(BitmapUtils.createWatermarkedNote(
                        MediaStoreUtils.getRoWritePath(paintItemList.get(i)
                        .getNote().getImageFileName()), context, flags, paintItemList.get(i)),
                        Bitmap.CompressFormat.PNG);
                Image jpg = Image.getInstance(bitmapData);

                jpg.getWidth();
                jpg.getHeight();
                // Alignment 1 is the library's middle value, and scalePercent shrinks each image
                // to 53% of its natural size.
                jpg.setAlignment(1);
                jpg.scalePercent(53f);
                document.add(jpg);
            }

            document.close();
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 导出Pdf.
     *
     * @param galleryItems Pdf集合列表 {@code List<GalleryItem>}
     * @param saveDir      pdf 保存路径
     * @param paintName    pdf 名字
     */
    public static String exportGalleryPdf(Context context, List<GalleryItem> galleryItems, String saveDir,
            String paintName) {
        // The directory is ensured before opening the file, since FileOutputStream fails when the
        // parent is missing.
        FileUtils.createOrExistsDir(saveDir);
        final File file = new File(saveDir, paintName);
        try {
            final OutputStream stream = new FileOutputStream(file);
            boolean isSuccess;
            try {
                isSuccess = writeGalleryPdf(context, galleryItems, stream);
            } finally {
                // Closing in finally releases the file even when writing throws a runtime
                // exception.
                stream.close();
            }
            if (isSuccess) {
                // Only a successful write is announced to the media scanner, so partial files are
                // not indexed as PDFs.
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"application/pdf"},
                        null);
            }
            // The path is returned even when writeGalleryPdf reported false; only an IOException
            // opening or closing the file gives an empty string.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 将图片写入pdf中.
     *
     * @param paintItemList Pdf预设 {@code GalleryItem}
     * @param stream        输出流 {@code OutputStream}
     * @return 是否导出成功 {@code boolean}
     */
    public static boolean writeGalleryPdf(Context context, List<GalleryItem> paintItemList,
            OutputStream stream) {

        // Same steps as writePdfToStream: one watermarked PNG per item, placed at 53% on A4, with
        // false returned on any caught failure.
        Document document = new Document(PageSize.A4);

        try {
            PdfWriter.getInstance(document, stream);
            document.open();
            boolean flags = PreferenceHelper.getDefault()
                    .getBooleanOrDefault("watermarke", true);
            for (int i = 0; i < paintItemList.size(); i++) {
                byte[] bitmapData = bitmapToBytes(BitmapUtils.createWatermarkedNote(
                        MediaStoreUtils.getRoWritePath(paintItemList.get(i)
                                .getNote().getImageFileName()), context, flags, paintItemList.get(i)),
                        Bitmap.CompressFormat.PNG);
                Image jpg = Image.getInstance(bitmapData);

                jpg.getWidth();
                jpg.getHeight();
                jpg.setAlignment(1);
                jpg.scalePercent(53f);
                document.add(jpg);
            }

            document.close();
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }


    public static String saveTextPdfToFile(String text, String oDir, String pdfName) {
        String resultFile = null;
        try {
            FileUtils.createOrExistsDir(oDir);
            final File pdfFile = new File(oDir, pdfName);
            // The path is recorded before the stream opens, so it is returned even if opening or
            // writing fails, and the boolean from writeTextPdfToStream is not checked; null comes
            // back only if an exception occurs before this line.
            resultFile = pdfFile.getAbsolutePath();
            final OutputStream outputStream = new FileOutputStream(pdfFile.getAbsolutePath());
            try {
                writeTextPdfToStream(text, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultFile;
    }

    public static boolean writeTextPdfToStream(String text, OutputStream stream) {
        try {
            // The no-argument Document uses the library's default page size.
            Document document = new Document();
            PdfWriter.getInstance(document, stream);
            document.open();
            String chineseFontPath = "STSong-Light";
            String encoding = "UniGB-UCS2-H";
            boolean embedded = false;
            // STSong-Light with UniGB-UCS2-H is a built-in CJK font and encoding pair of the
            // library, used without embedding; text with no Chinese keeps the default font, which
            // has no CJK glyphs.
            if (StringUtils.containsChinese(text)) {
                BaseFont bf =
                        BaseFont.createFont(chineseFontPath, encoding, embedded);
                Font chineseFont = new Font(bf, 16.0F, Font.NORMAL);
                Paragraph paragraph = new Paragraph(text, chineseFont);
                document.add(paragraph);
            } else {
                document.add(new Paragraph(text));
            }
            document.close();
            LogUtils.debug("SaveAsPDF", "ok");
            return true;
        } catch (Exception e) {
            // Any failure returns false without closing the document.
            e.printStackTrace();
            return false;
        }
    }
}
