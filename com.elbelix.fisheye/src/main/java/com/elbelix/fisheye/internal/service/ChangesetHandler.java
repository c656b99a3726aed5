/*
 * Builds one Changeset from a SAX stream. The id, author, date, sealed flag and branch come from
 * the changeset element's attributes, and the log element's text becomes the message. Every event
 * inside revisions is relayed to a nested array handler of revision keys, and the inRevisions flag
 * decides whether an event is handled here or forwarded. startDocument must run first, since it
 * creates the nested handler and resets every field that endDocument later assembles into the
 * result.
 */
package com.elbelix.fisheye.internal.service;

import com.elbelix.fisheye.domain.Changeset;
import com.elbelix.fisheye.domain.RevisionKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChangesetHandler extends DefaultHandler implements Handler<Changeset> {

	private StringBuilder buffer = new StringBuilder();
	private Changeset result;
	/**
	 * Reads the timestamps in the date attribute; a value without the three-digit milliseconds
	 * part fails to parse and ends the parse with a SAXException.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	private String csid;
	private Date date;
	private String author;
	private String branch;
	private boolean sealed;
	private String log;
	private RevisionKey[] revisions;

	// control tags
	private Handler<List<RevisionKey>> revisionKeyArrayHandler; 
	private boolean inRevisions = false;

	@Override
	public void startDocument() throws SAXException {
		this.csid = null;	
		this.author = null;
		this.date = null;
		this.branch = null;
		this.sealed = false;
		this.log = null;
		// An empty array, not null, is what the Changeset gets when the response has no revisions
		// element.
		this.revisions = new RevisionKey[0];
		
		this.revisionKeyArrayHandler = new ArrayHandler<RevisionKey>("revisionkey", new RevisionKeyHandler());
		this.inRevisions = false;
		// The 'Z' is a literal: the dates are in UTC.
		this.format.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Just reset the buffer.
		buffer.setLength(0);
		
		if (inRevisions) {
			this.revisionKeyArrayHandler.startElement(uri, localName, name, attributes);
		} 
		else {
			if ("changeset".equals(localName)) {
				this.csid = StringRegistry.internChangeSetId(attributes.getValue("csid"));
				this.author = StringRegistry.internAuthor(attributes.getValue("author"));
				this.date = parseDate(attributes.getValue("date"));
				// A missing sealed attribute, or any value other than true in any letter case,
				// reads as false.
				this.sealed = Boolean.valueOf(attributes.getValue("sealed"));
				this.branch = StringRegistry.internBranch(attributes.getValue("branch"));					
			}

			if ("revisions".equals(localName)) {
				this.inRevisions = true;
				// Restarting the nested handler here means its parse sees only the revisions
				// section; the matching endDocument call comes when revisions closes.
				this.revisionKeyArrayHandler.startDocument();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (inRevisions) {
			// The closing revisions tag is the only event inside that section not forwarded: it
			// ends the nested parse, copies its list into the array and returns to direct
			// handling.
			if ("revisions".equals(localName)) {
				this.inRevisions = false;
				
				this.revisionKeyArrayHandler.endDocument();
				List<RevisionKey> revisionsList = revisionKeyArrayHandler.getResult();
				revisions = revisionsList.toArray(new RevisionKey[revisionsList.size()]);
			}
			else {
				this.revisionKeyArrayHandler.endElement(uri, localName, name);
			}
		}				
		else if ("log".equals(localName)) {
			this.log = buffer.toString();
		}		
		
		buffer.setLength(0);
	}

	@Override
	public void endDocument() throws SAXException {
		this.result = new Changeset(this.csid, this.date, this.author, this.branch, this.sealed, this.log, this.revisions);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inRevisions) {
			// Relay to the sub-handler.
			this.revisionKeyArrayHandler.characters(ch, start, length);
		}
		else {
			buffer.append(ch, start, length);
		}
	}
	
	public Changeset getResult() {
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

	/**
	 * The ParseException becomes a SAXException wrapping nothing, which the Processor in
	 * FisheyeServiceImpl reports as a SERVER_ERROR.
	 */
	private Date parseDate(String value) throws SAXException {
		try {
			return format.parse(value);
		}
		catch (ParseException e) {
			throw new SAXException("ZOMG");
		}
	}
	
}
