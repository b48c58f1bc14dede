package com.fasterxml.jackson.dataformat.xml.stax.impl.xmlpull;

import com.fasterxml.jackson.dataformat.xml.stax.XMLInputFactory;
import com.fasterxml.jackson.dataformat.xml.stax.XMLStreamException;
import com.fasterxml.jackson.dataformat.xml.stax.XMLStreamReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLPullInputFactory extends XMLInputFactory {

	private XmlPullParserFactory _inputFactory;
	
	/**
	 * Checked factory errors are rethrown unchecked because a constructor cannot declare them
	 * here.
	 */
	public XMLPullInputFactory() {
		try {
			_inputFactory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void setProperty(String name, Object value) {
		// Only these two names are honoured and all others are ignored. A non-Boolean value throws
		// ClassCastException, and null throws NullPointerException.
		if ("javax.xml.stream.isValidating".equals(name)) {
			_inputFactory.setValidating((Boolean)value);
		} else if ("javax.xml.stream.isNamespaceAware".equals(name)) {
			_inputFactory.setNamespaceAware((Boolean)value);
		}
	}

	@Override
	public XMLStreamReader createXMLStreamReader(InputStream in) throws XMLStreamException {
		// Bytes are decoded with the platform default charset.
		return createXMLStreamReader(new InputStreamReader(in));
	}
		
	@Override
	public XMLStreamReader createXMLStreamReader(Reader r) throws XMLStreamException {
		try {
			// Each call gets a fresh parser, so readers share no parse state.
			XmlPullParser parser = _inputFactory.newPullParser();
			parser.setInput(r);
			return new XMLPullStreamReader(parser);
		} catch (XmlPullParserException e) {
			throw new XMLStreamException(e);
		}
	}
}
