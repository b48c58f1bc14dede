/*
 * Holds the numeric codes of ASAP body fields and a fixed table giving the wire format each code
 * must use. The table is filled once in the static initializer and is only read after that,
 * through getFormat. FieldsSerializer calls getFormat to check the format declared on each
 * annotated member before that member is written.
 */
package com.torrovik.asap.protocol;

import java.util.HashMap;

public class ASAPFieldConstants {
    public static final int AMOUNT_CODE = 0;
    public static final int CURRENCY_CODE = 4;
    public static final int HOST_DATE_TIME_CODE = 6;
    public static final int READ_TYPE_CODE = 8;
    public static final int PAN_CODE = 10;
    public static final int EXP_DATE_CODE = 11;
    public static final int TRACK2_CODE = 12;
    public static final int AUTH_CODE_CODE = 13;
    public static final int REF_NUMBER_CODE = 14;
    public static final int RESP_CODE_CODE = 15;
    public static final int UUID_CODE = 16;
    public static final int ADDITIONAL_RESP_CODE = 19;
    public static final int EXT_DEVICE_DATE_TIME_CODE = 21;
    public static final int COMM_SERVER_TRX_ID_CODE = 23;
    public static final int OPERATION_CODE_CODE = 25;
    public static final int UNIQ_TRX_NUM_CODE = 26;
    public static final int EXT_DEVICE_ID_CODE = 27;
    public static final int MERCHANT_ID_CODE = 28;
    public static final int TRX_STATUS_CODE = 39;
    public static final int COMMAND_MODE = 65;
    public static final int PRINT_DATA_CODE = 90;
    public static final int TRX_SUCCESS = 100;
    public static final int TRX_ERROR_REASON = 101;

    /**
     * These two codes sit apart from the 0 to 101 range above, but both are registered in the
     * table like the rest.
     */
    public static final int CERTS_PEM_CODE = 1000;
    public static final int CONTROL_DATA_CODE = 1001;

    /**
     * Keyed by the code constants above. Each of the 25 constants has exactly one entry, so any
     * other code has no format.
     */
    private static final HashMap<Integer, Format> fieldToFormat;

    static {
        fieldToFormat = new HashMap<>();
        fieldToFormat.put(AMOUNT_CODE, Format.INT);
        fieldToFormat.put(CURRENCY_CODE, Format.INT);
        fieldToFormat.put(HOST_DATE_TIME_CODE, Format.STR);
        fieldToFormat.put(READ_TYPE_CODE, Format.INT);
        fieldToFormat.put(PAN_CODE, Format.STR);
        fieldToFormat.put(EXP_DATE_CODE, Format.STR);
        fieldToFormat.put(TRACK2_CODE, Format.STR);
        fieldToFormat.put(AUTH_CODE_CODE, Format.STR);
        fieldToFormat.put(REF_NUMBER_CODE, Format.STR);
        fieldToFormat.put(RESP_CODE_CODE, Format.STR);
        fieldToFormat.put(UUID_CODE, Format.STR);
        fieldToFormat.put(ADDITIONAL_RESP_CODE, Format.STR);
        fieldToFormat.put(EXT_DEVICE_DATE_TIME_CODE, Format.STR);
        fieldToFormat.put(COMM_SERVER_TRX_ID_CODE, Format.STR);
        fieldToFormat.put(OPERATION_CODE_CODE, Format.INT);
        fieldToFormat.put(UNIQ_TRX_NUM_CODE, Format.STR);
        fieldToFormat.put(EXT_DEVICE_ID_CODE, Format.STR);
        fieldToFormat.put(MERCHANT_ID_CODE, Format.STR);
        fieldToFormat.put(TRX_STATUS_CODE, Format.STR);
        fieldToFormat.put(COMMAND_MODE, Format.INT);
        fieldToFormat.put(PRINT_DATA_CODE, Format.STR);
        fieldToFormat.put(TRX_SUCCESS, Format.INT);
        fieldToFormat.put(TRX_ERROR_REASON, Format.INT);
        fieldToFormat.put(CERTS_PEM_CODE, Format.STR);
        fieldToFormat.put(CONTROL_DATA_CODE, Format.BIN);
    }

    /**
     * Returns the registered format, or null for an unregistered code. For example, getFormat(4)
     * gives INT, while getFormat(5) gives null, which never equals an annotation's format and so
     * fails serializer validation.
     */
    static Format getFormat(int code) {
        return fieldToFormat.get(code);
    }
}
