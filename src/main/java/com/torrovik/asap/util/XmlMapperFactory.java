/*
 * Builds a new Jackson XmlMapper over an XMLPullFactory on each call, set to leave null-valued
 * properties out of serialized XML.
 */
package com.torrovik.asap.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.stax.impl.xmlpull.XMLPullFactory;

public class XmlMapperFactory {

    public static XmlMapper createXmlMapper() {
        XMLPullFactory factory = new XMLPullFactory();
        XmlMapper result = new XmlMapper(factory);
        result.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return result;
    }
}
