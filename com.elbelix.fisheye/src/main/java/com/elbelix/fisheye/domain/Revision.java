/*
 * Holds one file revision: its path and revision as a RevisionKey, plus author, date, change
 * state, line counts, log, changeset id and ancestor. The state arrives as text and is mapped to
 * the State enum through a static map that all instances share.
 */
package com.elbelix.fisheye.domain;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Revision {
	public static enum State {
		CHANGED,
		ADDED,
		DELETED,
	};
	
	/**
	 * Empty until the first Revision is built, because only the constructor fills it.
	 */
	private final static Map<String, State> stateMap = new HashMap<String, State>();
	
	private final RevisionKey key;
	private final String author;
	private final Date date;
	private final State state;
	private final int totalLines;
	private final int linesAdded;
	private final int linesRemoved;
	private final String log;
	private final String changesetId;
	private final String ancestor;
	public Revision(String path, String rev, String author, Date date, String state, int totalLines, int linesAdded, int linesRemoved, String log, String changesetId, String ancestor) {
		// Runs on every construction; the puts replace the same three entries each time.
		stateMap.put("changed", State.CHANGED);
		stateMap.put("added", State.ADDED);
		stateMap.put("deleted", State.DELETED);
		
		this.key = new RevisionKey(path, rev);
		this.author = author;
		this.date = date;
		// The lookup is case-sensitive: "added" gives ADDED, while "Added", null or any other text
		// gives a null state.
		this.state = stateMap.get(state);
		this.totalLines = totalLines;
		this.linesAdded = linesAdded;
		this.linesRemoved = linesRemoved;
		this.log = log;
		this.changesetId = changesetId;
		this.ancestor = ancestor;
	}

	public static Map<String, State> getStateMap() {
		return stateMap;
	}
	
	public RevisionKey getKey() {
		return key;
	}

	public String getAuthor() {
		return author;
	}

	public Date getDate() {
		return date;
	}

	public State getState() {
		return state;
	}

	public int getTotalLines() {
		return totalLines;
	}

	public int getLinesAdded() {
		return linesAdded;
	}

	public int getLinesRemoved() {
		return linesRemoved;
	}

	public String getLog() {
		return log;
	}

	public String getChangesetId() {
		return changesetId;
	}
	
	public String getAncestor() {
		return ancestor;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(key);
		sb.append(" ");
		sb.append("<").append(state).append(">");
		return sb.toString();
	}
}
