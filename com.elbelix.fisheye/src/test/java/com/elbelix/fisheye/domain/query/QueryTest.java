/*
 * Checks the EyeQL text that Query.generateEyeQl builds. One test covers the order of the clauses
 * as parts are added to a single query; the other covers the fragment each restriction type
 * writes, with the fragments joined by and.
 */
package com.elbelix.fisheye.domain.query;

import static org.junit.Assert.assertEquals;

import com.elbelix.fisheye.domain.query.CommentRestriction.CommentRestrictionType;

import java.util.Date;

import org.junit.Test;

public class QueryTest {

	@Test
	public void clausesComeInTheirOrder() {
		Query query = new Query();
		// An empty query renders only the select clause, with no trailing space and no empty
		// clauses.
		assertEquals("select revisions", query.generateEyeQl());

		// An empty from directory adds no from clause, as the next expected text shows.
		query.setFromDirectory("");
		query.addRestriction(new AuthorRestriction("x"));
		assertEquals("select revisions where author = x", query.generateEyeQl());

		// Clauses come in a fixed order (from, where, order by, group by, return) whatever order
		// the setters are called in. Here group by is set before order by but written after it;
		// return values are joined by commas, and an alias is written with as.
		query.setFromDirectory("/trunk");
		query.addRestriction(new DeletedRestriction());
		query.setGroupBy(Query.GroupByType.CHANGESET);
		query.setOrderBy(Query.OrderByType.DATE);
		query.addReturnValue(new Query.ReturnValue(Query.AttributeType.PATH, "p"));
		query.addReturnValue(new Query.ReturnValue(Query.AttributeType.LINES_ADDED));
		assertEquals("select revisions from /trunk where author = x and is deleted order by date group by changeset return path as p, linesAdded",
				query.generateEyeQl());
	}

	@Test
	public void everyRestrictionWritesItsFragment() {
		// A null end bound is written as null, and the date is written in UTC with a Z suffix.
		Date date = new Date(0);
		// addRestriction returns the query, so calls can be chained, and the fragments are written
		// in the order the restrictions were added.
		Query query = new Query()
			.addRestriction(new AddedRestriction())
			.addRestriction(new LatestOnRestriction())
			.addRestriction(new LatestOnRestriction("b1"))
			.addRestriction(new ReviewedRestriction())
			.addRestriction(new AfterTagRestriction("v1"))
			.addRestriction(new BeforeTagRestriction("v2"))
			.addRestriction(new TagRangeRestriction("v1", "v2"))
			.addRestriction(new TagRangeRestriction("v1", false, "v2", false))
			.addRestriction(new AuthorInRestriction(new String[] {"a", "b"}))
			.addRestriction(new BranchChangeRestriction("b1"))
			.addRestriction(new BranchChangeRestriction("b1", BranchChangeRestriction.Operation.ADDED))
			.addRestriction(new ChangesetRestriction("abc"))
			.addRestriction(new CommentRestriction("fix", CommentRestrictionType.MATCHES))
			.addRestriction(new CommentRestriction("fix it", CommentRestrictionType.EQUALS))
			.addRestriction(new CommentRestriction("fix.*", CommentRestrictionType.REGEXP_EQUALS))
			.addRestriction(new ContentMatchesRestriction("word"))
			.addRestriction(new DateRangeRestriction(date, true, null, false))
			.addRestriction(new PathRestriction("**/*.java", false))
			.addRestriction(new PathRestriction("/doc/**", true));
		// Brackets mark inclusive bounds and parentheses exclusive ones: TagRangeRestriction with
		// both flags false gives (v1, v2), and DateRangeRestriction(date, true, null, false) gives
		// [..., null). Comment and content text is quoted; authors, tags and paths are not.
		assertEquals("select revisions where is added and is head and is head on b1 and reviewed"
				+ " and after tag v1 and before tag v2 and between tags [v1, v2] and between tags (v1, v2)"
				+ " and author in (a, b) and on branch b1 and added on branch b1 and csid = abc"
				+ " and comment matches \"fix\" and comment = \"fix it\" and comment =~ \"fix.*\""
				+ " and content matches \"word\" and date in [1970-01-01T00:00:00Z,null)"
				+ " and path like **/*.java and path not like /doc/**", query.generateEyeQl());
	}
}
