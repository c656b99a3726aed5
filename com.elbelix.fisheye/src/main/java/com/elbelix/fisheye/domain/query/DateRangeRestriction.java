/*
 * Adds a date-interval condition whose brackets show whether each end is included: a square
 * bracket includes the bound and a round one excludes it.
 */
package com.elbelix.fisheye.domain.query;

import com.elbelix.fisheye.domain.DateConverter;

import java.util.Date;

public class DateRangeRestriction implements Restriction {
	private final Date from, to;
	private final boolean fromInclusive, toInclusive;
	
	public DateRangeRestriction(Date from, boolean fromInclusive, Date to, boolean toInclusive) {
		this.from = from;
		this.fromInclusive = fromInclusive;
		this.to = to;
		this.toInclusive = toInclusive;
	}
	
	public StringBuilder appendEyeQlFragment(StringBuilder buffer) {
		buffer.append(" date in ");
		// For an inclusive start and an exclusive end this writes " date in [<from>,<to>)", with
		// no space after the comma.
		if(this.fromInclusive) {
			buffer.append("[");
		} else {
			buffer.append("(");
		}
		// Dates are written as DateConverter writes them, in UTC, and a null bound becomes "null".
		buffer.append(from == null ? null : DateConverter.asString(from));
		buffer.append(",");
		buffer.append(to == null ? null : DateConverter.asString(to));
		if(this.toInclusive) {
			buffer.append("]");
		} else {
			buffer.append(")");
		}
		return buffer;
	}
}
