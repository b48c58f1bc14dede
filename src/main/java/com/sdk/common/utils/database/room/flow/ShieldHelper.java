/*
 * String helpers for placeholders wrapped in a pair of % or # markers: they test for a complete
 * pair and extract the text inside the first pair.
 */
package com.sdk.common.utils.database.room.flow;

public class ShieldHelper {

    /**
     * True only when the input has at least two %; null or a single % gives false, e.g. "50%" is
     * false and "%A%" is true.
     */
    public static boolean havePercents(String input) {

        if (input != null) {

            int index = input.indexOf("%");

            if (index != -1) {
                // A closing % must follow the first one.
                return input.indexOf("%", index + 1) != -1;
            }

        }

        return false;
    }


    /**
     * Same rule for #: at least two are needed, and null gives false.
     */
    public static boolean haveSharp(String input) {

        if (input != null) {

            int index = input.indexOf("#");

            if (index != -1) {
                return input.indexOf("#", index + 1) != -1;
            }

        }

        return false;
    }


    /**
     * Returns the text between the first two markers, preferring # when a # pair exists: "%A%"
     * gives "A" and "#B#%A%" gives "B". The input must contain a % or # pair, which callers check
     * first.
     */
    public static String clearWrapper(String input) {

        if (haveSharp(input)) {

            int startIndex = input.indexOf("#") + 1;
            int endIndex = input.indexOf("#", startIndex);

            input = input.substring(startIndex, endIndex);
        } else {
            int startIndex = input.indexOf("%") + 1;
            int endIndex = input.indexOf("%", startIndex);

            input = input.substring(startIndex, endIndex);
        }

        return input;
    }
}
