/*
 * Adds " before tag <tag>" with the tag unquoted; the tag is not checked, so null is written as
 * the text "null".
 */
package com.elbelix.fisheye.domain.query;

public class BeforeTagRestriction implements Restriction {
    private final String tag;
    
    public BeforeTagRestriction(String tag) {
        this.tag = tag;
    }
    
    public StringBuilder appendEyeQlFragment(final StringBuilder buffer) {
        buffer.append(" before tag ");
        buffer.append(tag);
        return buffer;
    }
}
