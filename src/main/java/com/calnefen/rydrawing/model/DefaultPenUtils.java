/*
 * Keeps one cached default pen, loaded lazily from a serialized file named DefaultPen in the app's
 * files directory and written back whenever it changes. getDefaultPen hands out copies of the
 * cache, saveDefaultPen writes a pen to the file and then copies its fields into the cache, and
 * setUpDefaultPens places the default pen into a fixed list of five reset pens at the index equal
 * to its type.
 */
package com.calnefen.rydrawing.model;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.utils.LogUtils;

import com.calnefen.rydrawing.model.DefaultColors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class DefaultPenUtils {
    private DefaultPenUtils() {
    }

    private static final String TAG = "DefaultPenUtils";
    /**
     * Volatile so that the null check outside the lock sees a pen published by another thread.
     */
    private static volatile Pen sDefaultPen;

    public static Pen getDefaultPen() {
        if (sDefaultPen == null) {
            synchronized (DefaultPenUtils.class) {
                File file = new File(AppGlobals.getApplication().getFilesDir(), "DefaultPen");
                // With no file, a fresh pen is built and saved; saveDefaultPen then finds the
                // cache already set and only rewrites its fields.
                if (!file.isFile() || !file.exists()) {
                    sDefaultPen = new Pen(0, 255, DefaultColors.DEFAULT_COLOR, 0, 5.0F);
                    DefaultPenUtils.saveDefaultPen(sDefaultPen);
                } else {
                    try (FileInputStream fis = new FileInputStream(file);
                         ObjectInputStream ois = new ObjectInputStream(fis)) {
                        sDefaultPen = (Pen) ois.readObject();
                        ois.close();
                    } catch (Exception e) {
                        LogUtils.error(TAG, "getDefaultPen: error = " + e.getMessage());
                    } finally {
                        // Any read or cast failure still leaves a usable built-in pen, so the copy
                        // below has a pen to read from.
                        if (sDefaultPen == null) {
                            sDefaultPen = new Pen(0, 255, DefaultColors.DEFAULT_COLOR, 0, 5.0F);
                        }

                    }
                }
            }
        }
        // Returning a copy keeps callers from mutating the cached pen; only saveDefaultPen changes
        // it.
        return new Pen(sDefaultPen.getType(), sDefaultPen.getAlpha(), sDefaultPen.getLineColor(), sDefaultPen.getColorCategory(), sDefaultPen.getLineWidth());
    }

    public static List<Pen> getResetPens() {
        List<Pen> pens = new ArrayList<>();
        pens.add(new Pen(0, 255, DefaultColors.DEFAULT_COLOR, 0, 5.0F));
        pens.add(new Pen(1, 204, DefaultColors.DEFAULT_COLOR, 0, 5.0F));
        pens.add(new Pen(2, 102, DefaultColors.HIGHLIGHT_COLOR, 0, 70.0F));
        pens.add(new Pen(3, 255, DefaultColors.DEFAULT_COLOR, 0, 10.0F));
        pens.add(new Pen(4, 255, DefaultColors.DEFAULT_COLOR, 0, 60.0F));
        return pens;
    }

    public static void saveDefaultPen(Pen pen) {
        File file = new File(AppGlobals.getApplication().getFilesDir(), "DefaultPen");
        try (FileOutputStream fos = new FileOutputStream(file);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(pen);
            oos.flush();
            oos.close();
            if (sDefaultPen == null) {
                getDefaultPen();
            }
            sDefaultPen.setAlpha(pen.getAlpha());
            sDefaultPen.setLineColor(pen.getLineColor());
            sDefaultPen.setColorCategory(pen.getColorCategory());
            sDefaultPen.setLineWidth(pen.getLineWidth());
            sDefaultPen.setType(pen.getType());

        } catch (IOException e) {
            LogUtils.error(TAG, "saveDefaultPen: error = " + e.getMessage());
        }
    }

    public static List<Pen> setUpDefaultPens() {
        List<Pen> pens = getResetPens();
        Pen pen = getDefaultPen();
        // Reset pens are ordered so that index equals type (0 to 4); a saved type outside that
        // range makes set throw IndexOutOfBoundsException.
        pens.set(pen.getType(), pen);
        return pens;
    }
}
