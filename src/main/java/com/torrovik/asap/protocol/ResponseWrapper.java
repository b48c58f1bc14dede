/*
 * Represents a parsed response whose root element is RSP. It adds a TAIL element to the head and
 * body inherited from Wrapper.
 */
package com.torrovik.asap.protocol;

import com.torrovik.asap.error.ChainedException;
import com.torrovik.asap.util.XmlMapperFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@JacksonXmlRootElement(localName = "RSP")
public class ResponseWrapper extends Wrapper {
    @JacksonXmlProperty(localName = "TAIL")
    private ResponseTail tail;

    public ResponseWrapper() {
    }

    public ResponseWrapper(Head head, Body body, ResponseTail tail) {
        this.head = head;
        this.body = body;
        this.tail = tail;
    }

    /**
     * Decodes the bytes as UTF-8 and parses them with the mapper from XmlMapperFactory. That
     * mapper is set to ignore unknown elements, so extra content in a response does not fail
     * parsing. A null array, or an IOException from parsing, becomes a ChainedException; in the
     * IOException case the cause is kept.
     */
    public static ResponseWrapper fromResult(byte[] response) throws ChainedException {
        if (response != null) {
            ObjectMapper xmlMapper = XmlMapperFactory.createXmlMapper();
            xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                return xmlMapper.readValue(new String(response, StandardCharsets.UTF_8), ResponseWrapper.class);
            } catch (IOException e) {
                throw new ChainedException("Cannot parse XML response", e);
            }
        } else {
            throw new ChainedException("Empty response (null)");
        }
    }

    public ResponseTail getTail() {
        return tail;
    }
}
