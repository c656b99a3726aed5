/*
 * Holds one changeset as immutable fields set once by the constructor: its id, date, author,
 * branch, sealed flag, log text and the revision keys it touched. Nothing is validated, and the
 * revisions array is kept and returned as passed, so changes a caller makes to it show through.
 */
package com.elbelix.fisheye.domain;

import java.util.Date;

public class Changeset {
	private final String changesetId;
	private final Date date;
	private final String author;
	private final String branch;
	private final boolean sealed;
	private final String log;
	private final RevisionKey[] revisions;
	
	public Changeset(String changesetId, Date date, String author, String branch, boolean sealed, String log, RevisionKey[] revisions) {
		this.changesetId = changesetId;
		this.date = date;
		this.author = author;
		this.branch = branch;
		this.sealed = sealed;
		this.log = log;
		this.revisions = revisions;
	}
	public String getChangesetId() {
		return changesetId;
	}
	public Date getDate() {
		return date;
	}
	public String getAuthor() {
		return author;
	}
	public String getBranch() {
		return branch;
	}
	public boolean isSealed() {
		return sealed;
	}
	public String getLog() {
		return log;
	}
	public RevisionKey[] getRevisions() {
		return revisions;
	}
	@Override
	public String toString() {
		// Builds "id [author date]", with the date in Date's default text form.
		StringBuilder sb = new StringBuilder();
		sb.append(changesetId);
		sb.append(" [");
		sb.append(author).append(" ");
		sb.append(date);
		sb.append("]");
		return sb.toString();
	}
}
