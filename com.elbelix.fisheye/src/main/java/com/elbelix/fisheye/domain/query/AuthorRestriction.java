/*
 * Adds " author = <author>" with the author unquoted; only null is rejected, and an empty author
 * is written as is.
 */
package com.elbelix.fisheye.domain.query;

public class AuthorRestriction implements Restriction {
	private final String author;
	
	public AuthorRestriction(final String author) {
		if(author == null) {
			throw new IllegalArgumentException("Author must not be null or empty");
		}
		this.author = author;
	}
	
	public StringBuilder appendEyeQlFragment(final StringBuilder buffer) {
		buffer.append(" author = ");
		buffer.append(author);
		return buffer;
	}
}
