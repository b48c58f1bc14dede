/*
 * Formats millisecond timestamps in the default time zone as six-digit strings: a date (two-digit
 * year, month, day) or a time (24-hour hours, minutes, seconds). Each call makes a new formatter,
 * so threads share no formatter state.
 */
package com.sdk.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    public static String formatDate(long timestampMillis) {
        Date date = new Date(timestampMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        return sdf.format(date);
    }

    public static String formatTime(long timestampMillis) {
        Date date = new Date(timestampMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.getDefault());
        return sdf.format(date);
    }
}
