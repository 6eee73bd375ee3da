/*
 * String helpers that turn an int into text, build a one-based page label, and check for
 * ideographs in U+4E00 to U+9FA5.
 */
package com.calnefen.rydrawing.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    public static String intToString(int in) {
        return in + "";
    }

    public static String formatPageProgress(int currentPosition, int count) {
        // currentPosition is zero-based, so 0 and 5 give "1/5".
        int page = currentPosition + 1;
        return page + "/" + count;
    }

    public static boolean containsChinese(String str) {
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(str);
        // A single matching character is enough to return true.
        if (m.find()) {
            return true;
        }
        return false;
    }
}
