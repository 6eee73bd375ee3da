/*
 * Input filter that caps text by a weighted length, plus static helpers that measure text and find
 * how many leading characters fit a limit. filter weighs the existing text outside the replaced
 * range, then carries the same running total through the incoming text. When the total passes
 * maxLength, it trims the incoming text and notifies the optional listener.
 */
package com.calnefen.rydrawing.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits input by weighted length: characters up to 255 count one, others count two.
 */
public class ByteLengthFilter implements InputFilter {
    /**
     * Limit in weighted units, so 10 allows ten single-byte characters or five others.
     */
    private int maxLength;
    /**
     * May be null; it is notified only when incoming text is trimmed.
     */
    private OnLimitListener listener;

    public ByteLengthFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Adds half a unit per single-byte character and doubles the sum when doubleByte is set, then
     * rounds half up. For example, "ab中" gives 2, or 4 with doubleByte.
     */
    public static int calcLength(CharSequence text, boolean doubleByte) {
        double valueLength = 0;
        for (int i = 0; i < text.length(); i++) {
            int v = text.charAt(i);

            if (v <= 255) {
                valueLength += 0.5;
            } else {
                valueLength += 1;
            }
        }
        if (doubleByte) {
            valueLength *= 2;
        }
        return (int) Math.round(valueLength);
    }

    public static int getFitLength(CharSequence cs, int maxLength) {
        double tmpLength = 0;
        int endIndex = 0;
        for (int i = 0; i < cs.length(); i++) {
            int v = cs.charAt(i);

            if (v <= 255) {
                tmpLength += 0.5;
            } else {
                tmpLength += 1;
            }

            // Doubling puts the total in the filter's units. With maxLength 3, "a中b" stops at b
            // (total 4) and returns 2.
            if (tmpLength * 2 > maxLength) {
                break;
            } else {
                endIndex++;
            }
        }

        return endIndex;
    }

    public ByteLengthFilter setListener(OnLimitListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        int targetCount = 0;
        int destIndex;
        // Counts the existing text, leaving out any range the edit replaces. Single-byte
        // characters weigh 1 and others weigh 2.
        for (destIndex = 0; targetCount <= maxLength && destIndex < dest.length(); destIndex++) {
            if (destIndex >= dstart && destIndex < dend) {
                continue;
            }
            char temp = dest.charAt(destIndex);
            if (temp <= 255) {
                targetCount++;
            } else {
                targetCount += 2;
            }
        }

        if (targetCount > maxLength) {
            return dest.subSequence(0, destIndex - 1);
        }

        // the count carries on from the existing text
        int sourceIndex;
        for (sourceIndex = 0; targetCount <= maxLength && sourceIndex < source.length(); sourceIndex++) {
            char temp = source.charAt(sourceIndex);
            if (temp <= 255) {
                targetCount++;
            } else {
                targetCount += 2;
            }
        }
        // The loop has already moved past the overflowing character, so sourceIndex - 1 drops it.
        // With maxLength 4, dest "ab" and source "中c", only "中" is kept.
        if (targetCount > maxLength) {
            if (listener != null) {
                listener.onLimitReached();
            }
            return source.subSequence(0, sourceIndex - 1);
        }

        // Null makes the framework accept the source unchanged.
        return null;
    }

    public interface OnLimitListener {
        void onLimitReached();
    }
}
