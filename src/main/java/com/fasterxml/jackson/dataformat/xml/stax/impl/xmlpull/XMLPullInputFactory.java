/*
 * Adapts an XmlPull parser factory to the StAX XMLInputFactory contract, so StAX-based reading can
 * run on an XmlPull implementation. One XmlPullParserFactory is built at construction and shared.
 * Each createXMLStreamReader call asks it for a fresh parser, binds the input and wraps the parser
 * in an XMLPullStreamReader; the overloads taking an encoding or system id funnel into the Reader
 * or InputStream versions. Validation and namespace awareness are the only settings passed
 * through, while resolver, reporter, allocator and property queries are inert.
 */
package com.fasterxml.jackson.dataformat.xml.stax.impl.xmlpull;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.XMLEventAllocator;
import javax.xml.transform.Source;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLPullInputFactory extends XMLInputFactory {

	/**
	 * Shared by every reader made here; setProperty changes this factory itself, so a setting
	 * affects parsers created after the call and not readers already handed out.
	 */
	private XmlPullParserFactory _inputFactory;
	
	public XMLPullInputFactory() {
		try {
			// A failed implementation lookup is rethrown unchecked, so this factory cannot be
			// built without an XmlPull implementation.
			_inputFactory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void setProperty(String name, Object value) {
		// Only these two names are honoured and any other name is silently dropped. The value is
		// cast and unboxed, so a non-Boolean value throws ClassCastException and null throws
		// NullPointerException.
		if ("javax.xml.stream.isValidating".equals(name)) {
			_inputFactory.setValidating((Boolean)value);
		} else if ("javax.xml.stream.isNamespaceAware".equals(name)) {
			_inputFactory.setNamespaceAware((Boolean)value);
		}
	}

	@Override
	public XMLStreamReader createXMLStreamReader(InputStream in) throws XMLStreamException {
		// The parser detects the encoding from the byte order mark and XML declaration.
		try {
			// A new parser per call keeps readers independent; XmlPull setup errors are rewrapped
			// as XMLStreamException to fit the StAX signature.
			XmlPullParser parser = _inputFactory.newPullParser();
			parser.setInput(in, null);
			return new XMLPullStreamReader(parser);
		} catch (XmlPullParserException e) {
			throw new XMLStreamException(e);
		}
	}
		
	@Override
	public XMLStreamReader createXMLStreamReader(Reader r) throws XMLStreamException {
		try {
			XmlPullParser parser = _inputFactory.newPullParser();
			// The Reader has already decoded the characters, so no encoding is detected here.
			parser.setInput(r);
			return new XMLPullStreamReader(parser);
		} catch (XmlPullParserException e) {
			throw new XMLStreamException(e);
		}
	}

	// Only stream readers over a Reader or InputStream are made here; the other StAX
	// entry points are not offered.

	@Override
	public XMLStreamReader createXMLStreamReader(InputStream in, String encoding) throws XMLStreamException {
		try {
			// The caller's encoding replaces detection: an InputStreamReader decodes the bytes and
			// the Reader variant takes over. An unknown encoding name becomes XMLStreamException,
			// while a null name throws NullPointerException from the InputStreamReader
			// constructor.
			return createXMLStreamReader(new InputStreamReader(in, encoding));
		} catch (UnsupportedEncodingException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public XMLStreamReader createXMLStreamReader(String systemId, InputStream in) throws XMLStreamException {
		// The system id is discarded and the reader is built from the stream alone; the Reader
		// overload below does the same.
		return createXMLStreamReader(in);
	}

	@Override
	public XMLStreamReader createXMLStreamReader(String systemId, Reader r) throws XMLStreamException {
		return createXMLStreamReader(r);
	}

	@Override
	public XMLStreamReader createXMLStreamReader(Source source) throws XMLStreamException {
		throw new UnsupportedOperationException("Source input not supported");
	}

	@Override
	public XMLEventReader createXMLEventReader(Reader reader) throws XMLStreamException {
		throw new UnsupportedOperationException("Event readers not supported");
	}

	@Override
	public XMLEventReader createXMLEventReader(String systemId, Reader reader) throws XMLStreamException {
		throw new UnsupportedOperationException("Event readers not supported");
	}

	@Override
	public XMLEventReader createXMLEventReader(XMLStreamReader reader) throws XMLStreamException {
		throw new UnsupportedOperationException("Event readers not supported");
	}

	@Override
	public XMLEventReader createXMLEventReader(Source source) throws XMLStreamException {
		throw new UnsupportedOperationException("Event readers not supported");
	}

	@Override
	public XMLEventReader createXMLEventReader(InputStream stream) throws XMLStreamException {
		throw new UnsupportedOperationException("Event readers not supported");
	}

	@Override
	public XMLEventReader createXMLEventReader(InputStream stream, String encoding) throws XMLStreamException {
		throw new UnsupportedOperationException("Event readers not supported");
	}

	@Override
	public XMLEventReader createXMLEventReader(String systemId, InputStream stream) throws XMLStreamException {
		throw new UnsupportedOperationException("Event readers not supported");
	}

	@Override
	public XMLStreamReader createFilteredReader(XMLStreamReader reader, StreamFilter filter) throws XMLStreamException {
		throw new UnsupportedOperationException("Filtered readers not supported");
	}

	@Override
	public XMLEventReader createFilteredReader(XMLEventReader reader, EventFilter filter) throws XMLStreamException {
		throw new UnsupportedOperationException("Filtered readers not supported");
	}

	/**
	 * Resolver, reporter and allocator are not kept: their setters do nothing and their getters
	 * always return null.
	 */
	@Override
	public XMLResolver getXMLResolver() {
		return null;
	}

	@Override
	public void setXMLResolver(XMLResolver resolver) {
	}

	@Override
	public XMLReporter getXMLReporter() {
		return null;
	}

	@Override
	public void setXMLReporter(XMLReporter reporter) {
	}

	/**
	 * getProperty returns null and isPropertySupported returns false for every name, even the two
	 * that setProperty applies, so those settings cannot be read back.
	 */
	@Override
	public Object getProperty(String name) {
		return null;
	}

	@Override
	public boolean isPropertySupported(String name) {
		return false;
	}

	@Override
	public void setEventAllocator(XMLEventAllocator allocator) {
	}

	@Override
	public XMLEventAllocator getEventAllocator() {
		return null;
	}
}
