/*
 * Numeric operation codes, each a fixed int constant with no format or lookup table attached.
 */
package com.torrovik.asap.protocol;

public class ASAPOperationCodes {
    public static final int SALE = 1;
    public static final int VOID = 4;
    public static final int BALANCE = 13;
    public static final int REFUND = 29;
    public static final int RECONCILIATION = 59;
    public static final int LOG = 101;
    public static final int REPORT = 102;
}
