/*
 * Adds " csid = <id>" to a query, with the changeset id unquoted and unchecked, so null becomes
 * "null".
 */
package com.elbelix.fisheye.domain.query;

public class ChangesetRestriction implements Restriction {
	private final String changesetId;
	public ChangesetRestriction(final String changesetId) {
		this.changesetId = changesetId;
	}
	public StringBuilder appendEyeQlFragment(final StringBuilder buffer) {
		buffer.append(" csid = ");
		buffer.append(changesetId);
		return buffer;
	}
}
