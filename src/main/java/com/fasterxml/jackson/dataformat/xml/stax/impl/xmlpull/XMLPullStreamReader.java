/*
 * Adapts an XmlPull parser to the StAX XMLStreamReader interface, so StAX-based code can read
 * through the parser. The class keeps no state besides the parser: every query reads the parser's
 * current position, so answers change as next() moves it on. Pull event codes become StAX codes in
 * one place, toStaxEvent, which both next and getEventType use. The compound reads (require,
 * getElementText, nextTag, hasText, hasName) are built on those two. Namespace queries work out
 * the current element's own declarations from the parser's running counts. Features the parser
 * does not expose come back as fixed values.
 */
package com.fasterxml.jackson.dataformat.xml.stax.impl.xmlpull;

import java.io.IOException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * StAX reader over an XmlPull parser. The parser is advanced with next(), so CDATA sections and
 * entity references come merged into plain text (CHARACTERS).
 */
public class XMLPullStreamReader implements XMLStreamReader {

	private final XmlPullParser _parser;

	public XMLPullStreamReader(XmlPullParser parser) {
		_parser = parser;
	}

	/**
	 * Any pull event not listed here, most often TEXT, becomes CHARACTERS. That is why
	 * isWhiteSpace checks the parser's own event rather than the mapped one.
	 */
	private static int toStaxEvent(int pullEvent) {
		switch (pullEvent) {
			case XmlPullParser.START_DOCUMENT: return START_DOCUMENT;
			case XmlPullParser.END_DOCUMENT: return END_DOCUMENT;
			case XmlPullParser.START_TAG: return START_ELEMENT;
			case XmlPullParser.END_TAG: return END_ELEMENT;
			case XmlPullParser.CDSECT: return CDATA;
			case XmlPullParser.ENTITY_REF: return ENTITY_REFERENCE;
			case XmlPullParser.IGNORABLE_WHITESPACE: return SPACE;
			case XmlPullParser.PROCESSING_INSTRUCTION: return PROCESSING_INSTRUCTION;
			case XmlPullParser.COMMENT: return COMMENT;
			case XmlPullParser.DOCDECL: return DTD;
			default: return CHARACTERS;
		}
	}

	@Override
	public int next() throws XMLStreamException {
		try {
			// Both checked parser failures are wrapped with the original as the cause, so callers
			// only need to handle XMLStreamException.
			return toStaxEvent(_parser.next());
		} catch (XmlPullParserException e) {
			throw new XMLStreamException(e);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public int getEventType() {
		// The StAX signature allows no checked exception here, so a parser error surfaces as an
		// unchecked IllegalStateException.
		try {
			return toStaxEvent(_parser.getEventType());
		} catch (XmlPullParserException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean hasNext() throws XMLStreamException {
		// Stays true from START_DOCUMENT through the last tag. It turns false only once the parser
		// has reached END_DOCUMENT.
		return getEventType() != END_DOCUMENT;
	}

	@Override
	public void require(int type, String namespaceURI, String localName) throws XMLStreamException {
		// A null namespaceURI or localName skips that part of the check. For example,
		// require(START_ELEMENT, null, "item") accepts an item element in any namespace.
		if (type != getEventType()
				|| (namespaceURI != null && !namespaceURI.equals(getNamespaceURI()))
				|| (localName != null && !localName.equals(getLocalName()))) {
			throw new XMLStreamException("Expected event " + type + " " + localName + ", got " + getEventType(), getLocation());
		}
	}

	@Override
	public String getElementText() throws XMLStreamException {
		if (getEventType() != START_ELEMENT) {
			throw new XMLStreamException("Not at START_ELEMENT", getLocation());
		}
		StringBuilder text = new StringBuilder();
		// On return the reader rests on this element's END_ELEMENT. Text, CDATA, whitespace and
		// entity events are concatenated, while comments and processing instructions are skipped.
		int event = next();
		while (event != END_ELEMENT) {
			if (event == START_ELEMENT) {
				throw new XMLStreamException("Element inside text-only element", getLocation());
			}
			if (event == CHARACTERS || event == CDATA || event == SPACE || event == ENTITY_REFERENCE) {
				text.append(getText());
			}
			event = next();
		}
		return text.toString();
	}

	@Override
	public int nextTag() throws XMLStreamException {
		// Whitespace-only text, comments and processing instructions are skipped until a tag is
		// reached. Any other event, such as non-blank text or END_DOCUMENT, throws.
		int event = next();
		while ((event == CHARACTERS && isWhiteSpace()) || event == SPACE
				|| event == COMMENT || event == PROCESSING_INSTRUCTION) {
			event = next();
		}
		if (event != START_ELEMENT && event != END_ELEMENT) {
			throw new XMLStreamException("Expected a start or end tag", getLocation());
		}
		return event;
	}

	@Override
	public void close() throws XMLStreamException {
		// The parser holds no resource of its own; the input belongs to the caller.
	}

	@Override
	public Object getProperty(String name) {
		return null;
	}

	@Override
	public String getNamespaceURI(String prefix) {
		return _parser.getNamespace(prefix);
	}

	@Override
	public boolean isStartElement() {
		return getEventType() == START_ELEMENT;
	}

	@Override
	public boolean isEndElement() {
		return getEventType() == END_ELEMENT;
	}

	@Override
	public boolean isCharacters() {
		return getEventType() == CHARACTERS;
	}

	@Override
	public boolean isWhiteSpace() {
		try {
			// The raw TEXT check comes first, so isWhitespace is only asked about text. If the
			// parser still fails, the answer is false rather than an exception.
			return _parser.getEventType() == XmlPullParser.TEXT && _parser.isWhitespace();
		} catch (XmlPullParserException e) {
			return false;
		}
	}

	@Override
	public String getAttributeValue(String namespaceURI, String localName) {
		return _parser.getAttributeValue(namespaceURI, localName);
	}

	@Override
	public int getAttributeCount() {
		return _parser.getAttributeCount();
	}

	@Override
	public QName getAttributeName(int index) {
		// QName rejects a null prefix, so a missing prefix is passed as the empty string.
		return new QName(getAttributeNamespace(index), getAttributeLocalName(index), prefixOrEmpty(getAttributePrefix(index)));
	}

	@Override
	public String getAttributeNamespace(int index) {
		return _parser.getAttributeNamespace(index);
	}

	@Override
	public String getAttributeLocalName(int index) {
		return _parser.getAttributeName(index);
	}

	@Override
	public String getAttributePrefix(int index) {
		return _parser.getAttributePrefix(index);
	}

	@Override
	public String getAttributeType(int index) {
		return _parser.getAttributeType(index);
	}

	@Override
	public String getAttributeValue(int index) {
		return _parser.getAttributeValue(index);
	}

	@Override
	public boolean isAttributeSpecified(int index) {
		// Attributes the parser filled in from defaults count as not specified.
		return !_parser.isAttributeDefault(index);
	}

	@Override
	public int getNamespaceCount() {
		try {
			// XmlPull counts namespace declarations cumulatively by depth, so the difference gives
			// those declared on the current element alone. For example, 3 at this depth minus 1 at
			// the parent leaves 2.
			int depth = _parser.getDepth();
			return _parser.getNamespaceCount(depth) - _parser.getNamespaceCount(depth - 1);
		} catch (XmlPullParserException e) {
			return 0;
		}
	}

	private int namespaceIndex(int index) throws XmlPullParserException {
		// Turns the StAX index, which is relative to this element, into the parser's running
		// index. For example, with 1 declaration on ancestors, StAX index 0 becomes parser index
		// 1.
		return _parser.getNamespaceCount(_parser.getDepth() - 1) + index;
	}

	@Override
	public String getNamespacePrefix(int index) {
		try {
			return _parser.getNamespacePrefix(namespaceIndex(index));
		} catch (XmlPullParserException e) {
			return null;
		}
	}

	@Override
	public String getNamespaceURI(int index) {
		try {
			return _parser.getNamespaceUri(namespaceIndex(index));
		} catch (XmlPullParserException e) {
			return null;
		}
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return null;
	}

	@Override
	public String getText() {
		return _parser.getText();
	}

	@Override
	public char[] getTextCharacters() {
		// Null parser text gives an empty array, so getTextLength then reports 0.
		String text = _parser.getText();
		return text == null ? new char[0] : text.toCharArray();
	}

	@Override
	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
		char[] text = getTextCharacters();
		// The copy is clamped to what remains after sourceStart. For example, text of 10 chars
		// with sourceStart 4 and length 8 copies 6 chars, and the result never goes below 0.
		int count = Math.max(0, Math.min(length, text.length - sourceStart));
		System.arraycopy(text, sourceStart, target, targetStart, count);
		return count;
	}

	@Override
	public int getTextStart() {
		// getTextCharacters returns a fresh array holding exactly the text, so the text always
		// starts at 0.
		return 0;
	}

	@Override
	public int getTextLength() {
		return getTextCharacters().length;
	}

	@Override
	public String getEncoding() {
		return _parser.getInputEncoding();
	}

	@Override
	public boolean hasText() {
		int event = getEventType();
		return event == CHARACTERS || event == CDATA || event == SPACE || event == COMMENT
				|| event == ENTITY_REFERENCE || event == DTD;
	}

	@Override
	public Location getLocation() {
		// Line and column are read now, so the returned Location keeps this position after the
		// parser moves on.
		final int line = _parser.getLineNumber();
		final int column = _parser.getColumnNumber();
		return new Location() {
			@Override
			public int getLineNumber() {
				return line;
			}

			@Override
			public int getColumnNumber() {
				return column;
			}

			@Override
			public int getCharacterOffset() {
				return -1;
			}

			@Override
			public String getPublicId() {
				return null;
			}

			@Override
			public String getSystemId() {
				return null;
			}
		};
	}

	@Override
	public QName getName() {
		// As in getAttributeName, a null prefix becomes "" before the QName is built.
		return new QName(getNamespaceURI(), getLocalName(), prefixOrEmpty(getPrefix()));
	}

	@Override
	public String getLocalName() {
		return _parser.getName();
	}

	@Override
	public boolean hasName() {
		// Only tag events carry a name here.
		int event = getEventType();
		return event == START_ELEMENT || event == END_ELEMENT;
	}

	@Override
	public String getNamespaceURI() {
		return _parser.getNamespace();
	}

	@Override
	public String getPrefix() {
		return _parser.getPrefix();
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

	@Override
	public boolean standaloneSet() {
		return false;
	}

	@Override
	public String getCharacterEncodingScheme() {
		return null;
	}

	@Override
	public String getPITarget() {
		return null;
	}

	@Override
	public String getPIData() {
		return null;
	}

	private static String prefixOrEmpty(String prefix) {
		return prefix == null ? "" : prefix;
	}
}
