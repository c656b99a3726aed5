/*
 * SAX handler that turns the text of the element closed last into a Boolean, so a document holding
 * one value element yields that value.
 */
package com.elbelix.fisheye.internal.service;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a single boolean: the text of the last element of the document, true only for "true".
 */
public class BooleanHandler extends DefaultHandler implements Handler<Boolean> {

	/**
	 * Holds only the characters read since the latest start or end tag.
	 */
	private StringBuilder buffer = new StringBuilder();
	private Boolean result;

	@Override
	public void startDocument() throws SAXException {
		// The result is reset to null, so a document with no elements leaves it null rather than
		// keeping the value from an earlier parse.
		this.result = null;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		buffer.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Every closing tag overwrites the result: for <r><v>true</v></r> it comes from the empty
		// text after </v>, which gives false. Boolean.valueOf ignores case but not spaces, so
		// "TRUE" gives true and " true" gives false.
		this.result = Boolean.valueOf(buffer.toString());
		buffer.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	public Boolean getResult() {
		return this.result;
	}
}
