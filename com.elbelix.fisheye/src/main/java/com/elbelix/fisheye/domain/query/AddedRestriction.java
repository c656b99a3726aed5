/*
 * Adds the fixed " is added" condition to a query's where clause.
 */
package com.elbelix.fisheye.domain.query;

public class AddedRestriction implements Restriction {
	public StringBuilder appendEyeQlFragment(final StringBuilder buffer) {
		buffer.append(" is added");
		return buffer;
	}
}
