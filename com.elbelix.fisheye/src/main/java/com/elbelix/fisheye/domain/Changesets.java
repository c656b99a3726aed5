/*
 * Holds an array of changeset ids with a maxReturn count, both stored as given.
 */
package com.elbelix.fisheye.domain;

public class Changesets {
	private final int maxReturn;
	private final String[] changesetIds;

	public Changesets(int maxReturn, String[] changesetIds) {
		this.maxReturn = maxReturn;
		this.changesetIds = changesetIds;
	}

	public int getMaxReturn() {
		return maxReturn;
	}

	public String[] getChangesetIds() {
		return changesetIds;
	}

	@Override
	public String toString() {
		// Needs a non-null id array; an array of 3 ids gives "3 changesets".
		return changesetIds.length + " changesets";
	}
}
