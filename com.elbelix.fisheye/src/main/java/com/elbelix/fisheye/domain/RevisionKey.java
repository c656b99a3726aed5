/*
 * Identifies a revision by path and revision string, both stored as given; toString gives "path :
 * rev".
 */
package com.elbelix.fisheye.domain;

public class RevisionKey {
	private final String path;
	private final String rev;
	public RevisionKey(String path, String rev) {
		this.path = path;
		this.rev = rev;
	}
	public String getPath() {
		return path;
	}
	public String getRev() {
		return rev;
	}
	@Override
	public String toString() {
		return path + " : " + rev;
	}
}
