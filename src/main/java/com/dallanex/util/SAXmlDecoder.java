/*
 * Parses the bytes with a SAX parser and a handler that fills one XmlTopNode. The first start tag
 * creates the root, and each later element becomes an XmlNode holding the text collected inside
 * it. The one-slot array lets the anonymous handler set the result that decode returns; a document
 * with no elements gives null.
 */
package com.dallanex.util;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.Locator2;

/**
 * Reads a document of the form XmlTopNode writes: a root element whose children hold text.
 */
public class SAXmlDecoder {
	public XmlTopNode decode(byte[] xml) throws Exception {
		final XmlTopNode[] top = new XmlTopNode[1];
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler2() {
			private Locator locator;
			private StringBuilder text;
			private boolean nil;

			public void setDocumentLocator(Locator locator) {
				this.locator = locator;
			}

			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				if (top[0] == null) {
					// Only Locator2 exposes the document's encoding, so the root gets null when
					// the parser does not offer one.
					String encoding = locator instanceof Locator2 ? ((Locator2) locator).getEncoding() : null;
					top[0] = new XmlTopNode(qName, encoding);
				} else {
					text = new StringBuilder();
					// nil="true" makes the child's value null, which matches how XmlNode writes a
					// null value.
					nil = "true".equals(attrs.getValue("nil"));
				}
			}

			public void characters(char[] ch, int start, int length) {
				// Text outside a child, such as the white space between children, is ignored
				// because the buffer is null there.
				if (text != null)
					text.append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName) {
				if (text != null) {
					top[0].addChildNode(new XmlNode(qName, nil ? null : text.toString()));
					// Resetting the buffer means the root's end tag, which finds no buffer, adds
					// nothing.
					text = null;
				}
			}
		});
		return top[0];
	}
}
