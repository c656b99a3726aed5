/*
 * Adds a path-glob condition: with not set it writes " path not like <glob>", otherwise " path
 * like <glob>", with the glob unquoted.
 */
package com.elbelix.fisheye.domain.query;

public class PathRestriction implements Restriction {
	private final String pathGlob;
	private final boolean not;
	public PathRestriction(final String pathGlob, boolean not) {
		this.pathGlob = pathGlob;
		this.not = not;
	}
	public StringBuilder appendEyeQlFragment(final StringBuilder buffer) {
		buffer.append(" path ");
		if(this.not) {
			buffer.append("not ");
		}
		buffer.append("like ");
		buffer.append(pathGlob);
		return buffer;
	}
}
