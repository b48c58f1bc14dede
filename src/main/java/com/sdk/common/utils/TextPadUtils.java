package com.sdk.common.utils;

/**
 * Contains utility functions for dealing with text padding
 */
public class TextPadUtils {

    /**
     * Pad the string between first and last to width
     *
     * @param first string
     * @param last  string
     * @param width number of characters in a line (row)
     *
     * @return padded result
     */
    public static String padBetween(final String first, final String last, final int width) {
        final StringBuilder result = new StringBuilder(first);

        final int strLen = first.length() + last.length();
        // Example: "A", "B", 5 gives "A   B". When both strings together reach width, only first
        // is returned, without last.
        if (strLen < width) {
            for (int i = 0; i < width - strLen; ++i) {
                result.append(" ");
            }
            result.append(last);
        }

        return result.toString();
    }

}
