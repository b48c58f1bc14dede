/*
 * Builds a request from its parts or parses one from raw bytes; HEAD and BODY come from Wrapper,
 * and TAIL holds the signature returned by getTail.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.ChainedException;
import com.torrovik.asap.util.XmlMapperFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Request document with a REQ root element: HEAD, BODY and a TAIL carrying the signature.
 */
@JacksonXmlRootElement(localName = "REQ")
public class RequestWrapper extends Wrapper {
    @JacksonXmlProperty(localName = "TAIL")
    private Tail tail;

    public RequestWrapper() {
    }

    public RequestWrapper(Head head, Body body, Tail tail) {
        this.head = head;
        this.body = body;
        this.tail = tail;
    }

    /**
     * Parses the raw request bytes as UTF-8 XML; unknown elements and attributes are ignored.
     */
    public static RequestWrapper fromData(byte[] data) throws AsapException {
        // A null input fails with a ChainedException instead of a NullPointerException.
        if (data == null) {
            throw new ChainedException("Empty request (null)");
        }
        ObjectMapper xmlMapper = XmlMapperFactory.createXmlMapper();
        // Tail maps only SIGN, so without this setting a TAIL carrying extra elements, such as
        // ERROR or DESC, would make parsing fail.
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            // The bytes are always decoded as UTF-8, whatever encoding an XML prolog may declare.
            return xmlMapper.readValue(new String(data, StandardCharsets.UTF_8), RequestWrapper.class);
        } catch (IOException e) {
            throw new ChainedException("Cannot parse XML request", e);
        }
    }

    public Tail getTail() {
        return tail;
    }
}
