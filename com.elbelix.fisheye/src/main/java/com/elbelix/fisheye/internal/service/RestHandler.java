package com.elbelix.fisheye.internal.service;

import com.elbelix.fisheye.service.FisheyeException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler to process FishEye's REST response. This handler strips out the XML
 * response and error elements and leaves just the parseable XML of the response
 * as well as ensuring errors get propagated properly.
 */
public final class RestHandler extends DefaultHandler {

	protected StringBuilder buffer = new StringBuilder();	
	private int depth = 0;
	private boolean hasError;
	private ContentHandler delegate;

	public RestHandler(ContentHandler delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void startDocument() throws SAXException {
		depth = 0;
	}

	@Override
	public void endDocument() throws SAXException {
		this.hasError = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		buffer.setLength(0);
		
		// If the root elements in the XML are "<response>" or "<error>" then we intercept them.
		// First we make note of the opening of the "<response>" or "<error>" elements.
		if (depth == 0) {
			if ("error".equals(localName)) {
				this.hasError = true;
			}
			else if ("response".equals(localName)) {
				this.hasError = false;
			}
		}

		if (depth == 0 && !hasError) {
			// Starting the root tag is like starting the document.
			delegate.startDocument();
		}
		
		if (depth > 0 && !hasError) {
			// Only propogate elements that have a depth of 1 or more.
			delegate.startElement(uri, localName, qName, atts);
		}
		
		// Increase the depth.
		depth++;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Decrease the depth.
		depth--;
		
		// Closing the root "<error>" element: its text becomes the exception message.
		if (depth == 0 && hasError) {
			String message = buffer.toString();

			// Now we need to determine what kind of exception to throw.
			FisheyeException.ExceptionType exceptionType = FisheyeException.ExceptionType.SERVER_ERROR;
			if (message.equals("authentication failed")) {
				exceptionType = FisheyeException.ExceptionType.AUTHENTICATION_FAILED;
			}
			else if (message.equals("API access is disabled")) {
				exceptionType = FisheyeException.ExceptionType.INTERFACE_DISABLED;
			}

			// We throw a SAXException so we can interrupt the parsing using our own exception.
			throw new SAXException(new FisheyeException(exceptionType, message));
		}
	
		if (depth > 0 && !hasError) {
			// Only propogate elements that are at depth 1 or greater.
			delegate.endElement(uri, localName, qName);
		}

		if (depth == 0 && !hasError) {
			// Closing the root tag is like ending the document.
			delegate.endDocument();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (hasError) { 
			buffer.append(ch, start, length);
		}
		else if (!hasError && depth > 0) {
			delegate.characters(ch, start, length);
		}
	}
}
