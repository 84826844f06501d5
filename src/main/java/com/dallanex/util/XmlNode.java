/*
 * An immutable name and value pair that renders itself as one XML element. SAXmlDecoder creates
 * these when reading, and XmlTopNode prints them when writing.
 */
package com.dallanex.util;

/**
 * An element with a text value. A null value is written as an element marked nil="true" and
 * reads back as null.
 */
public class XmlNode {
	private final String name;
	private final String value;

	public XmlNode(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getString() {
		return value;
	}

	public String toString() {
		if (value == null)
			return "<" + name + " nil=\"true\"/>";
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	/**
	 * Escapes the markup characters and the carriage return. A carriage return becomes a character
	 * reference because XML parsers turn a raw one into a line feed. For example, a<b&c becomes
	 * a&lt;b&amp;c.
	 */
	static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\r': sb.append("&#13;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
