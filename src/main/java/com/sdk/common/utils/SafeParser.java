/*
 * Parses a decimal int and returns 0 for null, non-numeric or out-of-range input, so a failure
 * can't be told apart from "0".
 */
package com.sdk.common.utils;

public class SafeParser {

    public static int parseIntOrZero(String stringValue){
        int result = 0;
        try{
            result = Integer.parseInt(stringValue);
        }catch (Exception e){}

        return result;
    }

}
