/*
 * Appends one section to a SpannableStringBuilder: a bold, indented title, then a separately
 * indented value followed by newlines.
 */
package com.sdk.common.utils;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;

/**
 * This class contains utility functions for building rich text with bold, indented titles and indented values.
 */
public class SpannableTextUtils {

    public static void appendStyledSection(
            final SpannableStringBuilder builder,
            final String title,
            final boolean isOnNewLine,
            final int indentTitle,
            final String value,
            final int indentValue,
            final int numOfNewLinesAfterValue
    ) {
        int startIndex = builder.length();

        builder.append(title);
        // A newline puts the value under the title; otherwise one space separates them, but only
        // when the title is not empty.
        if (isOnNewLine) {
            builder.append("\n");
        } else {
            if (title != null && !title.isEmpty()) {
                builder.append(" ");
            }
        }
        int endIndex = builder.length();
        builder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The margin is 30 pixels per indent level, so indentTitle 2 gives 60 pixels; it covers
        // the title and its separator.
        builder.setSpan(new LeadingMarginSpan.Standard(30 * indentTitle), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        startIndex = builder.length();
        builder.append(value);
        for (int i = 0; i < numOfNewLinesAfterValue; ++i) {
            builder.append("\n");
        }
        endIndex = builder.length();
        // This span includes the trailing newlines; with numOfNewLinesAfterValue 0, the next
        // section starts on the same line.
        builder.setSpan(new LeadingMarginSpan.Standard(30 * indentValue), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }



}
