/*
 * Builds a Changesets result from a SAX stream, taking the maxReturn attribute of the changesets
 * element and relaying every event inside csids to a nested string array handler. The inCsids flag
 * decides whether an event is handled here or forwarded. endDocument combines both values, so
 * startDocument must run first to create the nested handler.
 */
package com.elbelix.fisheye.internal.service;

import com.elbelix.fisheye.domain.Changesets;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChangesetsHandler extends DefaultHandler implements Handler<Changesets> {

	private StringBuilder buffer = new StringBuilder();
	private Changesets result;

	// input data
	private int maxReturn;
	private StringArrayHandler stringArrayHandler; 
	
	// control tags
	private boolean inCsids = false;

	@Override
	public void startDocument() throws SAXException {
		this.maxReturn = 0;
		this.stringArrayHandler = new StringArrayHandler();
		this.inCsids = false;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Just reset the buffer.
		buffer.setLength(0);
		
		if (inCsids) {
			this.stringArrayHandler.startElement(uri, localName, name, attributes);
		} 
		else {
			if ("changesets".equals(localName)) {
				// A missing or non-numeric maxReturn stops the parse with a SAXException, because
				// Integer.parseInt rejects null as well as text such as "10a".
				this.maxReturn = parseInt(attributes.getValue("maxReturn"));
			}

			if ("csids".equals(localName)) {
				inCsids = true;
				this.stringArrayHandler.startDocument();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (inCsids) {
			// The closing csids tag is kept back from the nested handler: it ends that handler's
			// parse and returns to direct handling.
			if ("csids".equals(localName)) {
				inCsids = false;
				this.stringArrayHandler.endDocument();
			}		
			else {
				this.stringArrayHandler.endElement(uri, localName, name);
			}
		}					
		
		buffer.setLength(0);
	}

	@Override
	public void endDocument() throws SAXException {
		this.result = new Changesets(this.maxReturn, this.stringArrayHandler.getResult());
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inCsids) {
			// Relay to the sub-handler.
			this.stringArrayHandler.characters(ch, start, length);
		}
		else {
			buffer.append(ch, start, length);
		}
	}
	
	public Changesets getResult() {
		return this.result;
	}
	
	private int parseInt(String value) throws SAXException {
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			throw new SAXException("ZOMG");
		}
	}

}
