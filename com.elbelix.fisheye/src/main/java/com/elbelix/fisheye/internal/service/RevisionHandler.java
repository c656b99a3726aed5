/*
 * Parses one SAX document describing a single file revision into a Revision. startDocument clears
 * the per-document fields, and startElement reads the revision element's attributes, interning
 * repeated strings through StringRegistry. Text collected by characters becomes the log when a log
 * element ends, and endDocument builds the result from whatever was gathered. getResult is
 * meaningful only after a parse has finished, and because the fields are instance state, one
 * handler should run one parse at a time.
 */
package com.elbelix.fisheye.internal.service;

import com.elbelix.fisheye.domain.Revision;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RevisionHandler extends DefaultHandler implements Handler<Revision> {

    /**
     * Collects character data for the current element; it is cleared at each element start and
     * end, so only text since the latest tag survives.
     */
    private StringBuilder buffer = new StringBuilder();
    private Revision result;

    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private String path;
    private String rev;
    private String state;
    private String author;
    private Date date;
    private int totalLines;
    private int linesAdded;
    private int linesRemoved;
    private String log;
    private String changesetId;
    private String ancestor;


    public RevisionHandler() {
        // The 'Z' is a literal: the dates are in UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void startDocument() throws SAXException {
        path = null;
        rev = null;
        state = null;
        author = null;
        date = null;
        totalLines = 0;
        linesAdded = 0;
        linesRemoved = 0;
        log = null;
        changesetId = null;
        ancestor = null;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // SAX may deliver one element's text across several characters calls, so the buffer is
        // appended to and reset only at tags; for example, the chunks "fix" and " typo" inside log
        // give "fix typo".
        buffer.setLength(0);

        // Matching uses localName, which SAX fills in only when the parser is namespace aware.
        if ("revision".equals(localName)) {
            path = StringRegistry.internPath(attributes.getValue("path"));
            rev = StringRegistry.internRev(attributes.getValue("rev"));
            author = StringRegistry.internAuthor(attributes.getValue("author"));
            date = parseDate(attributes.getValue("date"));
            state = attributes.getValue("state");
            // A missing or non-numeric count fails the whole parse with a SAXException instead of
            // defaulting to zero.
            totalLines = parseInt(attributes.getValue("totalLines"));
            linesAdded = parseInt(attributes.getValue("linesAdded"));
            linesRemoved = parseInt(attributes.getValue("linesRemoved"));
            changesetId = StringRegistry.internChangeSetId(attributes.getValue("csid"));
            ancestor = StringRegistry.internRev(attributes.getValue("ancestor"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if ("log".equals(localName)) {
            log = buffer.toString();
        }

        // The reset after every end tag keeps text from one element out of the next.
        buffer.setLength(0);
    }

    @Override
    public void endDocument() throws SAXException {
        // If no revision element appeared, the result is still built, with the null strings and
        // zero counts set in startDocument.
        result = new Revision(path, rev, author, date, state, totalLines, linesAdded, linesRemoved, log, changesetId, ancestor);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        buffer.append(ch, start, length);
    }

    @Override
    public Revision getResult() {
        return result;
    }

    private int parseInt(String value) throws SAXException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SAXException("ZOMG");
        }
    }

    private Date parseDate(String value) throws SAXException {
        try {
            return format.parse(value);
        } catch (ParseException e) {
            throw new SAXException("ZOMG");
        }
    }
}
