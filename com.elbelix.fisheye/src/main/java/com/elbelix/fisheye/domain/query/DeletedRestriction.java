/*
 * Adds the fixed " is deleted" condition to a query's where clause.
 */
package com.elbelix.fisheye.domain.query;

public class DeletedRestriction implements Restriction {

	public StringBuilder appendEyeQlFragment(StringBuilder buffer) {
		buffer.append(" is deleted");
		return buffer;
	}

}
