/*
 * Adapts XmlPull's XmlSerializer to the StAX XMLOutputFactory contract, so StAX-based writing can
 * run on an XmlPull implementation. One shared factory creates a new serializer on each
 * createXMLStreamWriter call, binds it to the byte or character output and wraps it in an
 * XMLSerializerWriter. Result targets and event writers throw UnsupportedOperationException, and
 * properties are neither stored nor reported.
 */
package com.fasterxml.jackson.dataformat.xml.stax.impl.xmlpull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XMLSerializerOutputFactory extends XMLOutputFactory {

	/**
	 * XmlPullParserFactory also creates serializers, and this class uses it only for that; one
	 * instance serves every writer made here.
	 */
	private XmlPullParserFactory _outputFactory;
	
	public XMLSerializerOutputFactory()
	{
		try {
			
			// A failed lookup is rethrown unchecked, so construction fails when no XmlPull
			// implementation is available.
			_outputFactory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}		
	}
		
	@Override
	public void setProperty(String name, Object value) {
		// Properties are ignored by this factory
		
	}

	@Override
	public XMLStreamWriter createXMLStreamWriter(OutputStream os, String encoding)
			throws XMLStreamException {
		try {
			XmlSerializer serializer = _outputFactory.newSerializer();
			// The serializer encodes its output bytes with the given encoding. XmlPull setup
			// errors and I/O errors are both wrapped as XMLStreamException.
			serializer.setOutput(os, encoding);
			return new XMLSerializerWriter(serializer);
		} catch (XmlPullParserException e) {
			throw new XMLStreamException(e);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}		
	}

	@Override
	public XMLStreamWriter createXMLStreamWriter(OutputStream os)
			throws XMLStreamException {
		// Without an explicit encoding, the byte stream is written as UTF-8.
		return createXMLStreamWriter(os, "UTF-8");
	}

	@Override
	public XMLStreamWriter createXMLStreamWriter(Writer writer)
			throws XMLStreamException {
		try {
			XmlSerializer serializer = _outputFactory.newSerializer();
			// With character output the Writer handles encoding, so the serializer is given none.
			serializer.setOutput(writer);
			return new XMLSerializerWriter(serializer);
		} catch (XmlPullParserException e) {
			throw new XMLStreamException(e);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	// Only stream writers over a Writer or OutputStream are made here; the other StAX
	// entry points are not offered.

	@Override
	public XMLStreamWriter createXMLStreamWriter(Result result) throws XMLStreamException {
		throw new UnsupportedOperationException("Result output not supported");
	}

	@Override
	public XMLEventWriter createXMLEventWriter(Result result) throws XMLStreamException {
		throw new UnsupportedOperationException("Event writers not supported");
	}

	@Override
	public XMLEventWriter createXMLEventWriter(OutputStream stream) throws XMLStreamException {
		throw new UnsupportedOperationException("Event writers not supported");
	}

	@Override
	public XMLEventWriter createXMLEventWriter(OutputStream stream, String encoding) throws XMLStreamException {
		throw new UnsupportedOperationException("Event writers not supported");
	}

	@Override
	public XMLEventWriter createXMLEventWriter(Writer stream) throws XMLStreamException {
		throw new UnsupportedOperationException("Event writers not supported");
	}

	/**
	 * No properties are exposed: getProperty always returns null, and isPropertySupported always
	 * returns false.
	 */
	@Override
	public Object getProperty(String name) {
		return null;
	}

	@Override
	public boolean isPropertySupported(String name) {
		return false;
	}
}
