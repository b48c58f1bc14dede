package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * TAIL element of a response: SIGN, then the result code (ERROR, one of ASAPRespCodes) and DESC.
 */
public class ResponseTail extends Tail {
    @JacksonXmlProperty(localName = "ERROR")
    private int error;
    @JacksonXmlProperty(localName = "DESC")
    private String desc;

    public ResponseTail() {
    }

    public ResponseTail(String sign, int error, String desc) {
        super(sign);
        this.error = error;
        this.desc = desc;
    }

    public int getError() {
        return error;
    }
}
