package com.elbelix.fisheye.internal.service;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects a list of items. Every element named like the item element, together with the elements
 * nested in it, is handed to the item handler as one document of its own.
 * 
 * @param <T> The type of the items.
 */
public class ArrayHandler<T> extends DefaultHandler implements Handler<List<T>> {

	private final String elementName;
	private final Handler<T> itemHandler;
	private List<T> result;

	// control tags
	private int depth;

	public ArrayHandler(String elementName, Handler<T> itemHandler) {
		this.elementName = elementName;
		this.itemHandler = itemHandler;
	}

	@Override
	public void startDocument() throws SAXException {
		this.result = new ArrayList<T>();
		this.depth = 0;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (depth == 0 && elementName.equals(localName)) {
			this.itemHandler.startDocument();
		}
		if (depth > 0 || elementName.equals(localName)) {
			depth++;
			this.itemHandler.startElement(uri, localName, name, attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (depth > 0) {
			this.itemHandler.endElement(uri, localName, name);
			depth--;
			if (depth == 0) {
				this.itemHandler.endDocument();
				this.result.add(this.itemHandler.getResult());
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (depth > 0) {
			// Relay to the item handler.
			this.itemHandler.characters(ch, start, length);
		}
	}

	public List<T> getResult() {
		return this.result;
	}
}
