/*
 * Adds " is head" to a query, followed by " on <branch>" when a branch is given; the no-argument
 * constructor leaves the branch null, so only " is head" is written.
 */
package com.elbelix.fisheye.domain.query;

public class LatestOnRestriction implements Restriction {
    private final String branch;
    
    public LatestOnRestriction() {
        this(null);
    }
    
    public LatestOnRestriction(final String branch) {
        this.branch = branch;
    }
    
    public StringBuilder appendEyeQlFragment(final StringBuilder buffer) {
        buffer.append(" is head");
        if(this.branch != null) {
            buffer.append(" on ");
            buffer.append(this.branch);
        }
        return buffer;
    }
}
