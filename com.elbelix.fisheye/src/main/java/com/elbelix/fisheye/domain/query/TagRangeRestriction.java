/*
 * Restricts a query to the span between two tags and renders that span as a query-language
 * fragment, where the bracket style shows whether each end tag is included.
 */
package com.elbelix.fisheye.domain.query;

public class TagRangeRestriction implements Restriction {

	private final String fromTag;
	private final boolean fromInclusive;
	private final String toTag;
	private final boolean toInclusive;
	
	public TagRangeRestriction(String fromTag, String toTag) {
		this(fromTag, true, toTag, true);
	}

	public TagRangeRestriction(String fromTag, boolean fromInclusive,  String toTag, boolean toInclusive) {
		this.fromTag=fromTag;
		this.fromInclusive=fromInclusive;
		this.toTag=toTag;
		this.toInclusive=toInclusive;
	}
	
	/**
	 * Writes both brackets and tags, then returns the same buffer so calls can chain; for example
	 * "v1" included and "v2" excluded gives " between tags [v1, v2)".
	 */
	public StringBuilder appendEyeQlFragment(StringBuilder buffer) {
		buffer.append(" between tags ");
		if (fromInclusive)
			buffer.append("[");
		else
			buffer.append("(");
		buffer.append(fromTag);
		buffer.append(", ");
		buffer.append(toTag);
		if (toInclusive)
			buffer.append("]");
		else
			buffer.append(")");
		
		return buffer;
	}

}
