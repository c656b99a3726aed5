/*
 * Adds the fixed " reviewed" condition to a query's where clause.
 */
package com.elbelix.fisheye.domain.query;

public class ReviewedRestriction implements Restriction {

    public StringBuilder appendEyeQlFragment(final StringBuilder buffer) {
        buffer.append(" reviewed");
        return buffer;
    }

}
