/*
 * Receives matches either as a revision key or as a row of values with its columns.
 */
package com.elbelix.fisheye.domain.query;

import com.elbelix.fisheye.domain.RevisionKey;

public interface IQueryMatchListener {
    void matchRevisionKey(RevisionKey revisionKey);
    void matchData(Query.ReturnValue[] columns, Object[] data);
}
