/*
 * Describes one entry under a parent path, with file, directory and deleted flags. Equality and
 * hashing use the name and the three flags but not relativeTo, so entries with equal names and
 * flags under different parents compare equal.
 */
package com.elbelix.fisheye.domain;

public class PathInfo {
	private final String name;
	private final boolean isFile;
	private final boolean isDirectory;
	private final boolean isDeleted;
	private final String relativeTo;
	
	public PathInfo(String relativeTo, String name, boolean isFile, boolean isDirectory, boolean isDeleted) {
		this.relativeTo = relativeTo;
		this.name = name;
		this.isFile = isFile;
		this.isDirectory = isDirectory;
		this.isDeleted = isDeleted;
	}

	/**
	 * Joins parent and name, adding a slash only when the parent lacks a trailing one: "/a" with
	 * "b" gives "/a/b", and "/a/" with "b" also gives "/a/b". relativeTo must be non-null.
	 */
	public String getAbsolutePath() {
		if(relativeTo.endsWith("/")) {
			return relativeTo + name;
		} else {
			return relativeTo + "/" + name;
		}
	}
	
	public String getName() {
		return name;
	}

	public boolean isFile() {
		return isFile;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (isDeleted ? 1231 : 1237);
		result = prime * result + (isDirectory ? 1231 : 1237);
		result = prime * result + (isFile ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PathInfo other = (PathInfo) obj;
		if (isDeleted != other.isDeleted)
			return false;
		if (isDirectory != other.isDirectory)
			return false;
		if (isFile != other.isFile)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(name);
		// A deleted directory named "src" prints as "src/ <deleted>".
		if(isDirectory) {
			builder.append("/");
		}
		if(isDeleted) {
			builder.append(" <deleted>");
		}
		return builder.toString();
	}
}
