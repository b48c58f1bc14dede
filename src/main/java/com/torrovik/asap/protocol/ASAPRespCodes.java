/*
 * Numeric response codes grouped by range: 0 and 10 to 13 for general and header checks, the 100s
 * for INIT, the 200s for AUTH, and 300 for the signature check.
 */
package com.torrovik.asap.protocol;

public class ASAPRespCodes {
    public static final int SUCCESS = 0;
    public static final int UNSUPPORTED_CLIENT_VERSION = 10;
    public static final int INCORRECT_AUTH_FIELD = 11;
    public static final int INCORRECT_TYPE_FIELD = 12;
    public static final int INCORRECT_ID_FIELD = 13;

    public static final int INIT_NEED_INIT = 100;
    public static final int INIT_CERT_CHAIN_NOT_WHITELISTED = 101;
    public static final int INIT_CERT_CHAIN_INCOMPLETED = 102;
    public static final int INIT_CERT_CHAIN_EXPIRED = 103;

    public static final int AUTH_NEED_AUTH = 200;
    public static final int AUTH_INCORRECT_CHECKSUM = 201;

    public static final int INCORRECT_SIGN = 300;
}
