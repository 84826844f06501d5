/*
 * Collects child elements in the order they are added and writes them under a single root element;
 * SAXmlDecoder fills one of these when reading.
 */
package com.dallanex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The root element of a document and its child elements, in order.
 */
public class XmlTopNode {
	private final String name;
	private final String encoding;
	private final List<XmlNode> children = new ArrayList<XmlNode>();

	public XmlTopNode(String name, String encoding) {
		this.name = name;
		this.encoding = encoding;
	}

	public void addChildNode(XmlNode node) {
		children.add(node);
	}

	/**
	 * The first child of that name, or null.
	 */
	public XmlNode getChildNode(String name) {
		for (XmlNode node : children) {
			// Names match case-sensitively and the first match wins, so a duplicate child can be
			// reached only at its first occurrence.
			if (node.getName().equals(name))
				return node;
		}
		return null;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * The whole document, with its XML declaration.
	 */
	public String toString() {
		// The declared encoding is written exactly as stored, so the text must be turned into
		// bytes in that same charset for a reader to decode it.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
		sb.append('<').append(name).append(">\n");
		for (XmlNode node : children) {
			// Each child goes on its own line with its value escaped by XmlNode.
			sb.append(node).append('\n');
		}
		return sb.append("</").append(name).append(">\n").toString();
	}
}
