/*
 * Adds a branch condition, optionally preceded by the kind of change; each Operation constant
 * carries the EyeQL word for its kind.
 */
package com.elbelix.fisheye.domain.query;

public class BranchChangeRestriction implements Restriction {
	public enum Operation {
		MODIFIED("modified"),
		ADDED("added"),
		DELETED("deleted");
		private final String eyeql;
		Operation(final String eyeql) {
			this.eyeql = eyeql;
		}
		public String getEyeQl() {
			return eyeql;
		}
	}
	
	private final String branch;
	private final Operation operation;
	
	public BranchChangeRestriction(final String branch) {
		this(branch, null);
	}
	
	public BranchChangeRestriction(final String branch, final Operation operation) {
		this.branch = branch;
		this.operation = operation;
	}
	
	public StringBuilder appendEyeQlFragment(final StringBuilder buffer) {
		// With ADDED and branch "b1" this writes " added on branch b1"; with no operation it
		// writes only " on branch b1".
		if(operation != null) {
			buffer.append(" ");
			buffer.append(operation.getEyeQl());
		}
		buffer.append(" on branch ");
		buffer.append(branch);
		return buffer;
	}
}
