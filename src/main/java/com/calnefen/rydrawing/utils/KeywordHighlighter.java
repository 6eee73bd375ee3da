package com.calnefen.rydrawing.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

/**
 * highlight the keyword from a specified plain text.
 *
 */

public class KeywordHighlighter {
    private Context context;
    private String text;
    private String keyword;
    private SpannableStringBuilder spannable;
    private int start;
    private int end;
    private int color;

    /**
     * KeywordHighlighter constructor.
     *
     * @param context the context of the application.
     * @param text specofied plain text to highlight the keyword.
     * @param keyword the keyword in plain text which will be highlighted.
     * @param color color resource id the keyword will be highlighted by.
     */
    public KeywordHighlighter(Context context, String text, String keyword, int color) {
        this.context = context;
        this.text = text;
        this.keyword = keyword;
        this.color = color;
    }

    /**
     * Highlight the first occurrence of keyword in text with specified color.
     *
     * @return the highlighter object if the plain text contains the special keyword, otherwise
     * return null.
     */
    public KeywordHighlighter highlight() {
        // The match is case-sensitive, and only the first occurrence is coloured. With text
        // "abcab" and keyword "ab", the span covers 0 to 2.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(keyword) && text.contains(keyword)) {
            start = text.indexOf(keyword);
            end = start + keyword.length();
            spannable = new SpannableStringBuilder(text);
            // Turns the resource id into a color value and stores it back into the same field.
            color = context.getResources().getColor(color);
            CharacterStyle characterStyle = new ForegroundColorSpan(color);
            // With exclusive bounds, text typed at either edge of the keyword is not coloured.
            spannable.setSpan(characterStyle, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return this;
        }
        // Callers must check for null before calling getSpannable.
        return null;
    }

    /**
     * the spannable object which had been highlited in some color.
     *
     * @return original text of plan text which specified color will be shown, return null if
     * nothing has been highlighted.
     */
    public SpannableStringBuilder getSpannable() {
        // Stays null until a call to highlight succeeds.
        return null != spannable ? spannable : null;
    }


}
