package com.torrovik.asap.protocol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.ChainedException;
import com.torrovik.asap.util.XmlMapperFactory;

/**
 * Common part of the request (REQ) and response (RSP) documents: HEAD and BODY.
 */
public abstract class Wrapper {
    @JacksonXmlProperty(localName = "HEAD")
    protected Head head;
    @JacksonXmlProperty(localName = "BODY")
    protected Body body;

    public Head getHead() {
        return head;
    }

    public Body getBody() {
        return body;
    }

    /**
     * The BODY element alone as XML; both ends sign it.
     */
    public String xmlBody() throws ChainedException {
        try {
            return XmlMapperFactory.createXmlMapper().writer().withRootName("BODY").writeValueAsString(body);
        } catch (JsonProcessingException e) {
            throw new ChainedException("Cannot write XML body", e);
        }
    }

    /**
     * The whole document as XML.
     */
    public String toXmlString() throws AsapException {
        try {
            return XmlMapperFactory.createXmlMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new ChainedException("Cannot write XML", e);
        }
    }
}
