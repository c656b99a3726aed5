/*
 * SAX handler that returns the text of the element closed last, keeping only the characters read
 * since the latest start or end tag.
 */
package com.elbelix.fisheye.internal.service;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a single string: the text of the last element of the document.
 */
public class StringHandler extends DefaultHandler implements Handler<String> {

	private StringBuilder buffer = new StringBuilder();
	private String result;

	@Override
	public void startDocument() throws SAXException {
		// The result is reset, so a document without elements gives null instead of a value left
		// from an earlier parse.
		this.result = null;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		buffer.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Every closing tag overwrites the result: for <a>x</a> it is "x", but for <r><v>x</v></r>
		// it is the text after </v>, which is empty when nothing follows.
		this.result = buffer.toString();
		buffer.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	public String getResult() {
		return this.result;
	}
}
