/*
 * Wraps the revisions of one path in an array; toString reports its length, e.g. "4 revisions".
 */
package com.elbelix.fisheye.domain;

public class PathHistory {
	private final Revision[] revisions;

	public PathHistory(Revision[] revisions) {
		this.revisions = revisions;
	}

	public Revision[] getRevisions() {
		return revisions;
	}

	@Override
	public String toString() {
		return revisions.length + " revisions";
	}
}
