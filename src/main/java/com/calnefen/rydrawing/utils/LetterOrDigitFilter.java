/*
 * Input filter that keeps each insertion within maxLength, cuts it at the first character that is
 * not a letter or digit, and then drops anything outside a-z, A-Z and 0-9.
 */
package com.calnefen.rydrawing.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 仅允许输入数字和字母
 *
 */
public class LetterOrDigitFilter implements InputFilter {

    private static final String TAG = "LetterOrDigitFilter";
    private static final Pattern NON_ALPHANUMERIC = Pattern.compile("[^a-zA-Z0-9]");

    private int maxLength;

    public LetterOrDigitFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    private static String stripNonAlphanumeric(CharSequence src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }

        final Matcher matcher = NON_ALPHANUMERIC.matcher(src);
        return matcher.replaceAll("").trim();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This is the room left after the edit. With maxLength 10, an 8-char field and nothing
        // selected, available is 2, so typing "xyz" returns "xy". Pasting "ab-c" keeps only "ab",
        // because the scan stops at the dash.
        int available = maxLength - (dest.length() - (dend - dstart));
        if (available <= 0) {
            return "";
        }
        int letterOrDigitEnd = start;
        for (; letterOrDigitEnd < end; ) {
            final int codePoint = Character.codePointAt(source, letterOrDigitEnd);

            // isLetterOrDigit also accepts non-ASCII letters; stripNonAlphanumeric removes those
            // afterwards, so only ASCII letters and digits survive.
            if (!Character.isLetterOrDigit(codePoint)) {
                break;
            }
            letterOrDigitEnd += Character.charCount(codePoint);
        }
        letterOrDigitEnd = Math.min(letterOrDigitEnd, end);
        if (available >= (end - start)) {
            return stripNonAlphanumeric(source.subSequence(start, letterOrDigitEnd));
        } else {
            return stripNonAlphanumeric(source.subSequence(start, Math.min(available + start, letterOrDigitEnd)));
        }
    }
}
