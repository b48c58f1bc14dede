package com.fasterxml.jackson.dataformat.xml.stax.impl.xmlpull;

import com.fasterxml.jackson.dataformat.xml.XmlFactory;

/**
 * One more way to use XML Pull Parser API.
 */
public class XMLPullFactory
    extends XmlFactory
{
    private static final long serialVersionUID = 4038776493313899999L;

    /**
     * Plugs XmlPull-backed reader and writer factories into the base XmlFactory.
     */
    public XMLPullFactory() {
        super(new XMLPullInputFactory(), new XMLSerializerOutputFactory());
    }
}
