/*
 * Adds " after tag <tag>" to a query, writing the tag as given without quotes; a null tag is
 * rejected at construction.
 */
package com.elbelix.fisheye.domain.query;

public class AfterTagRestriction implements Restriction {
    private final String tag;
    
    public AfterTagRestriction(final String tag) {
        if(tag == null) {
            throw new IllegalArgumentException("Tag must not be null");
        }
        this.tag = tag;
    }
    
    public StringBuilder appendEyeQlFragment(final StringBuilder buffer) {
        buffer.append(" after tag ");
        buffer.append(tag);
        return buffer;
    }
}
