/*
 * Collects the rows of a query result against a fixed, non-empty column list. addLine checks each
 * row before storing it, and getData returns the live list.
 */
package com.elbelix.fisheye.domain;

import com.elbelix.fisheye.domain.query.Query;

import java.util.ArrayList;
import java.util.List;

public class QueryResultData {
	private final Query.ReturnValue[] columns;
	private List<Object[]> data;
	
	public QueryResultData(Query.ReturnValue[] columns) {
		if(columns == null || columns.length == 0) {
			throw new IllegalArgumentException("Columns must not be null or empty");
		}
		this.columns = columns;
		this.data = new ArrayList<Object[]>();
	}
	
	public Query.ReturnValue[] getColumns() {
		return this.columns;
	}
	
	public void addLine(Object[] line) {
		// A row must have exactly one cell per column.
		if(line == null || line.length != columns.length) {
			throw new IllegalArgumentException("Data doesn't match column specification");
		}
		for(int i=0; i<columns.length; i++) {
			// The match is on exact class, so a subclass of the column's Java type is rejected;
			// null cells pass in any column.
			if(line[i] != null && !columns[i].getAttribute().getJavaType().equals(line[i].getClass())) {
				throw new IllegalArgumentException("Type of column " + columns[i].getColumnName() + ": " + line[i].getClass() + " doesn't match expected type: " + columns[i].getAttribute().getJavaType());
			}
		}
		data.add(line);
	}
	
	public List<Object[]> getData() {
		return data;
	}
}
