/*
 * Builds a PathHistory by relaying every event inside the revisions element to a nested array
 * handler of revisions, then copying that handler's list into an array in endDocument. Events
 * outside revisions only reset or fill the local buffer. startDocument must run first to create
 * the nested handler.
 */
package com.elbelix.fisheye.internal.service;

import com.elbelix.fisheye.domain.PathHistory;
import com.elbelix.fisheye.domain.Revision;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PathHistoryHandler extends DefaultHandler implements Handler<PathHistory> {

	private StringBuilder buffer = new StringBuilder();
	private PathHistory result;

	// input data
	private Handler<List<Revision>> revisionsHandler;
	
	// control tags
	private boolean inRevisions;

	@Override
	public void startDocument() throws SAXException {
		this.inRevisions = false;
		
		this.revisionsHandler = new ArrayHandler<Revision>("revision", new RevisionHandler());
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Once in revisions, every start tag, including each nested revision, goes to the nested
		// handler; only the first revisions tag switches the mode on.
		if (inRevisions) {
			this.revisionsHandler.startElement(uri, localName, name, attributes);
		} 
		else {
			if ("revisions".equals(localName)) {
				this.inRevisions = true;
				this.revisionsHandler.startDocument();
			}			
		}

		// Just reset the buffer.
		buffer.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (inRevisions) {
			// The closing revisions tag is not forwarded; it ends the nested parse so its list is
			// ready for endDocument.
			if ("revisions".equals(localName)) {
				this.inRevisions = false;
				
				this.revisionsHandler.endDocument();
			}
			else {
				this.revisionsHandler.endElement(uri, localName, name);
			}
		}				
		
		buffer.setLength(0);
	}

	@Override
	public void endDocument() throws SAXException {
		List<Revision> revisions = this.revisionsHandler.getResult();
		this.result = new PathHistory(revisions.toArray(new Revision[revisions.size()]));
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inRevisions) {
			// Relay to the sub-handler.
			this.revisionsHandler.characters(ch, start, length);
		}
		else {
			buffer.append(ch, start, length);
		}
	}

	public PathHistory getResult() {
		return this.result;
	}
}
