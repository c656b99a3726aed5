/*
 * Pairs a first and a last changeset; the package-private constructor means only this package
 * creates bounds.
 */
package com.elbelix.fisheye.domain;

public class ChangesetBounds {
	private final Changeset first;
	private final Changeset last;
	
	ChangesetBounds(Changeset first, Changeset last) {
		this.first = first;
		this.last = last;
	}

	public Changeset getFirst() {
		return first;
	}
	public Changeset getLast() {
		return last;
	}
}
