/*
 * Parses a SAX document holding a revisionkey element into a RevisionKey made of path and
 * revision, interning both strings through StringRegistry. startDocument clears the fields,
 * startElement reads the element's attributes, and endDocument builds the key.
 */
package com.elbelix.fisheye.internal.service;

import com.elbelix.fisheye.domain.RevisionKey;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RevisionKeyHandler extends DefaultHandler implements Handler<RevisionKey> {

    private StringBuilder buffer = new StringBuilder();
    private RevisionKey result;

    private String revision;
    private String path;

    public RevisionKeyHandler() {
    }

    @Override
    public void startDocument() throws SAXException {
        revision = null;
        path = null;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if ("revisionkey".equals(localName)) {
            revision = StringRegistry.internRev(attributes.getValue("rev"));
            path = StringRegistry.internPath(attributes.getValue("path"));
        }

        buffer.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        buffer.setLength(0);
    }

    @Override
    public void endDocument() throws SAXException {
        // With no revisionkey element, the key is built from two nulls; the constructor takes path
        // first, then revision.
        result = new RevisionKey(path, revision);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        buffer.append(ch, start, length);
    }

    @Override
    public RevisionKey getResult() {
        return result;
    }
}
