/*
 * Adds a comment condition whose operator comes from the chosen CommentRestrictionType.
 */
package com.elbelix.fisheye.domain.query;

public class CommentRestriction implements Restriction {
	public enum CommentRestrictionType {
		MATCHES("matches"),
		EQUALS("="),
		REGEXP_EQUALS("=~");
		
		private final String eyeql;
		
		CommentRestrictionType(final String eyeql) {
			this.eyeql = eyeql;
		}
		
		public String getEyeQl() {
			return eyeql;
		}
	}
	private final String string;
	private final CommentRestrictionType restrictionType;
	
	public CommentRestriction(final String string, final CommentRestrictionType restrictionType) {
		this.string = string;
		this.restrictionType = restrictionType;
	}
	
	public StringBuilder appendEyeQlFragment(StringBuilder buffer) {
		buffer.append(" comment ");
		// The text is wrapped in double quotes, so EQUALS with abc gives ' comment = "abc"'; a
		// null type throws here, not at construction.
		buffer.append(restrictionType.getEyeQl());
		buffer.append(" \"");
		buffer.append(string);
		buffer.append("\"");
		return buffer;
	}
}
