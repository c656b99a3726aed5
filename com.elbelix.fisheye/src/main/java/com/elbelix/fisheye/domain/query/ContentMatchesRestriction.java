/*
 * Adds ' content matches "<word>"' to a query, with the word in double quotes.
 */
package com.elbelix.fisheye.domain.query;

public class ContentMatchesRestriction implements Restriction {
	private final String word;
	public ContentMatchesRestriction(String word) {
		this.word = word;
	}
	public StringBuilder appendEyeQlFragment(StringBuilder buffer) {
		buffer.append(" content matches \"")
		.append(word).append("\"");
		return buffer;
	}
}
