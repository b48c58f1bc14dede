/*
 * Adapts an XmlPull serializer to the StAX XMLStreamWriter interface, forwarding each write call
 * and wrapping every IOException in XMLStreamException. Its only state is a stack of open
 * elements. writeStartElement pushes onto it and writeEndElement pops from it, so every end call
 * must match an earlier start. Prefix arguments are dropped, and the namespace declaration and
 * prefix binding calls do nothing. The serializer alone decides how namespaces appear in the
 * output.
 */
package com.fasterxml.jackson.dataformat.xml.stax.impl.xmlpull;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * StAX writer over an XmlPull serializer. Namespaces are not repaired; prefixes and the default
 * namespace are not tracked.
 */
public class XMLSerializerWriter implements XMLStreamWriter {

	private final XmlSerializer _serializer;

	/**
	 * Open elements as {namespace, local name}: the serializer's endTag needs both.
	 */
	private final Deque<String[]> _openElements = new ArrayDeque<String[]>();

	public XMLSerializerWriter(XmlSerializer serializer) {
		_serializer = serializer;
	}

	/**
	 * A null namespace is turned into "", which the serializer takes as no namespace. The stack
	 * stores the same value that startTag received.
	 */
	private static String ns(String namespaceURI) {
		return namespaceURI == null ? "" : namespaceURI;
	}

	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		// A start tag given only a local name has no namespace.
		writeStartElement("", localName);
	}

	@Override
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		try {
			_serializer.startTag(ns(namespaceURI), localName);
			// The push happens after startTag succeeds, so a failed start leaves the stack
			// unchanged.
			_openElements.push(new String[] { ns(namespaceURI), localName });
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		// The prefix is dropped; only the namespace reaches the serializer.
		writeStartElement(namespaceURI, localName);
	}

	@Override
	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		// An empty element is written as a start followed at once by its end, going through the
		// stack like any other element.
		writeStartElement(namespaceURI, localName);
		writeEndElement();
	}

	@Override
	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		writeEmptyElement(namespaceURI, localName);
	}

	@Override
	public void writeEmptyElement(String localName) throws XMLStreamException {
		writeEmptyElement("", localName);
	}

	@Override
	public void writeEndElement() throws XMLStreamException {
		// With no open element, pop throws NoSuchElementException. The element leaves the stack
		// even if endTag then fails.
		String[] element = _openElements.pop();
		try {
			_serializer.endTag(element[0], element[1]);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void writeEndDocument() throws XMLStreamException {
		try {
			_serializer.endDocument();
			// The stack is emptied so elements left open do not carry over into the next use of
			// this writer.
			_openElements.clear();
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void close() throws XMLStreamException {
		// The output itself belongs to the caller: only what is buffered is written out.
		flush();
	}

	@Override
	public void flush() throws XMLStreamException {
		try {
			_serializer.flush();
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void writeAttribute(String localName, String value) throws XMLStreamException {
		// An attribute given only a local name has no namespace.
		writeAttribute("", localName, value);
	}

	@Override
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		// As with elements, the attribute prefix is dropped.
		writeAttribute(namespaceURI, localName, value);
	}

	@Override
	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		try {
			_serializer.attribute(ns(namespaceURI), localName, value);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	/**
	 * Writes nothing: namespace declarations are not emitted by this writer.
	 */
	@Override
	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
	}

	@Override
	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
	}

	@Override
	public void writeComment(String data) throws XMLStreamException {
		try {
			_serializer.comment(data);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void writeProcessingInstruction(String target) throws XMLStreamException {
		// A target with no data is written alone.
		writeProcessingInstruction(target, null);
	}

	@Override
	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		try {
			// The serializer takes one text, so target and data are joined by a single space. For
			// example, ("xml-stylesheet", "href='a.xsl'") becomes "xml-stylesheet href='a.xsl'".
			_serializer.processingInstruction(data == null ? target : target + " " + data);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void writeCData(String data) throws XMLStreamException {
		try {
			_serializer.cdsect(data);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void writeDTD(String dtd) throws XMLStreamException {
		try {
			_serializer.docdecl(dtd);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void writeEntityRef(String name) throws XMLStreamException {
		try {
			_serializer.entityRef(name);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void writeStartDocument() throws XMLStreamException {
		// Without arguments, the encoding defaults to UTF-8 and the version to 1.0.
		writeStartDocument("UTF-8", "1.0");
	}

	@Override
	public void writeStartDocument(String version) throws XMLStreamException {
		writeStartDocument("UTF-8", version);
	}

	@Override
	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		// XmlSerializer always writes version 1.0.
		try {
			// The null standalone argument leaves the standalone declaration out.
			_serializer.startDocument(encoding, null);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void writeCharacters(String text) throws XMLStreamException {
		try {
			_serializer.text(text);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		// Only the range from start of length len is copied into the string passed on.
		writeCharacters(new String(text, start, len));
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		// The false argument asks for an existing binding only, so no new prefix is generated.
		return _serializer.getPrefix(uri, false);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return null;
	}

	@Override
	public Object getProperty(String name) {
		// Reports that this writer does not repair namespaces; every other property is null.
		if ("javax.xml.stream.isRepairingNamespaces".equals(name)) {
			return Boolean.FALSE;
		}
		return null;
	}
}
