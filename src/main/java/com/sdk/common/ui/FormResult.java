/*
 * Holds the outcome of one form field: the control id, the entered value, an error code kept as a
 * string, and flags for an expired timeout and for secure input. Fields are set only through the
 * constructors.
 */
package com.sdk.common.ui;

/**
 * Resultado de completar un formulario en la Terminal.
 */
public class FormResult {
    /**
     * id del campo completado
     */
    private String idControl;
    /**
     * valor completado
     */
    private String value;
    /**
     * Error code
     */
    private String errorCode;
    /**
     * Set only by the single-argument constructor; the other constructors leave it false.
     */
    private boolean expiredTimeout;
    private boolean secure = false;

    public FormResult() {
        super();
    }

    public FormResult(boolean expiredTimeout) {
        super();
        this.expiredTimeout = expiredTimeout;
    }

    public FormResult(String idControl, String value, String errorCode) {
        super();
        this.idControl = idControl;
        this.value = value;
        this.errorCode = errorCode;
    }

    public FormResult(String idControl, String value, String errorCode, boolean secure) {
        this(idControl, value, errorCode);
        this.secure = secure;
    }

    public String getIdControl() {
        return idControl;
    }

    public String getValue() {
        return value;
    }

    public boolean isExpiredTimeout() {
        return expiredTimeout;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Parses the stored code, so "105" gives 105. Null or non-numeric text such as "E5" makes
     * parseInt throw and yields -1, the same result a literal "-1" code produces.
     */
    public int getErrorCodeInt() {
        try {
            return Integer.parseInt(errorCode);
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isSecure() {
        return secure;
    }
}
