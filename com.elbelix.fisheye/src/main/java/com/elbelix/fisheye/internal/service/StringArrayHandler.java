/*
 * SAX handler that adds the text of each element to a list as the element closes, then copies the
 * list into the result array at endDocument. The text is only what was read since the latest start
 * or end tag, so nested elements close, and are listed, before the element that wraps them.
 */
package com.elbelix.fisheye.internal.service;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of every element, in document order, whatever the element is named.
 */
public class StringArrayHandler extends DefaultHandler implements Handler<String[]> {

	private StringBuilder buffer = new StringBuilder();
	private List<String> strings;
	private String[] result;

	@Override
	public void startDocument() throws SAXException {
		// A new list for each document keeps entries from an earlier parse out of the array;
		// result is set only at endDocument, so getResult is null until the first parse ends.
		this.strings = new ArrayList<String>();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		buffer.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// The wrapping element adds an entry as well: <l><s>a</s><s>b</s></l> gives ["a", "b",
		// ""], because </l> closes last and no text follows the final </s>.
		this.strings.add(buffer.toString());
		buffer.setLength(0);
	}

	@Override
	public void endDocument() throws SAXException {
		this.result = this.strings.toArray(new String[this.strings.size()]);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	public String[] getResult() {
		return this.result;
	}
}
