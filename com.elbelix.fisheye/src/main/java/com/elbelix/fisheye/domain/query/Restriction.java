/*
 * Each restriction appends its own where-clause fragment, leading space included, and returns the
 * same buffer.
 */
package com.elbelix.fisheye.domain.query;

public interface Restriction {
	public StringBuilder appendEyeQlFragment(final StringBuilder buffer);
}
