/*
 * Builds one PathInfo from the attributes of a pathinfo element, combining its name and its file,
 * directory and head-deleted flags in endDocument with the path given at construction.
 */
package com.elbelix.fisheye.internal.service;

import com.elbelix.fisheye.domain.PathInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PathInfoHandler extends DefaultHandler implements Handler<PathInfo> {

	private StringBuilder buffer = new StringBuilder();
	private PathInfo result;
	/**
	 * The path the listing was requested for, as listPaths in FisheyeServiceImpl passes it.
	 */
	private final String relativeTo;

	// build tags
	private Boolean isFile;
	private Boolean isDir;
	private Boolean isHeadDeleted;
	private String pathName;

	
	public PathInfoHandler(String relativeTo) {
		this.relativeTo = relativeTo;
	}

	@Override
	public void startDocument() throws SAXException {
		// Resetting here means each parse starts fresh: a parse with no pathinfo element yields a
		// null name and all three flags false.
		this.pathName = null;
		this.isDir = false;
		this.isFile = false;
		this.isHeadDeleted = false;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Just reset the buffer.
		buffer.setLength(0);
		
		if ("pathinfo".equals(localName)) {
			// root element
			this.pathName = StringRegistry.internPath(attributes.getValue("name"));
			// Boolean.valueOf gives false for a missing attribute and true only for "true" in any
			// letter case.
			this.isFile = Boolean.valueOf(attributes.getValue("isFile"));
			this.isDir = Boolean.valueOf(attributes.getValue("isDir"));
			this.isHeadDeleted = Boolean.valueOf(attributes.getValue("isHeadDeleted"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Just reset the buffer.
		buffer.setLength(0);
	}

	@Override
	public void endDocument() throws SAXException {
		this.result = new PathInfo(this.relativeTo, this.pathName, this.isFile, this.isDir, this.isHeadDeleted);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	public PathInfo getResult() {
		return this.result;
	}
}
