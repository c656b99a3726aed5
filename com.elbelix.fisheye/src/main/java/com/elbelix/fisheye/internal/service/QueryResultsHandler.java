/*
 * Turns the rows of a query response into typed values. Each row element starts a new array sized
 * to the requested columns, and each element closing inside it fills the next column in order. A
 * closed row is added to the result and handed to the listener at once, not after the whole
 * response is parsed.
 */
package com.elbelix.fisheye.internal.service;

import com.elbelix.fisheye.domain.QueryResultData;
import com.elbelix.fisheye.domain.query.IQueryMatchListener;
import com.elbelix.fisheye.domain.query.Query;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class QueryResultsHandler extends DefaultHandler implements Handler<QueryResultData> {

	private QueryResultData result;
	private Object[] currentRow;
	private int currentColumn;
	private final Query.ReturnValue[] columns;
	private final StringBuilder buffer = new StringBuilder();
	private final IQueryMatchListener matchListener;

	public QueryResultsHandler(Query.ReturnValue[] columns, IQueryMatchListener matchListener){
		this.columns = columns;
		this.matchListener =  matchListener;
		this.result = new QueryResultData(columns);
	}
	
	@Override
	public void startDocument() throws SAXException {
		currentColumn = 0;
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if ("row".equals(localName)) {
			currentColumn = 0;
			currentRow = new Object[columns.length];
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// A listener exception is printed and parsing goes on, so one failing row does not stop
		// the rest.
		if ("row".equals(localName)) {
			result.addLine(currentRow);
			try {
				matchListener.matchData(columns, currentRow);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// Columns are filled by position: with columns path and author, the first value
			// closing in a row is converted by path's attribute into index 0, the second into
			// index 1.
			Query.ReturnValue value = columns[currentColumn];
			value.getColumnName().equals(localName);
			currentRow[currentColumn] = value.getAttribute().fromString(buffer.toString());
			currentColumn++;
		}
		buffer.setLength(0);
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	public QueryResultData getResult() {
		return result;
	}
}
