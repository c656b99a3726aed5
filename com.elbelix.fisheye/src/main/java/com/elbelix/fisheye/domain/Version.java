package com.elbelix.fisheye.domain;

/**
 * A dotted version number such as "2.5.1", one int per part.
 */
public class Version {
	private final int[] parts;

	private Version(int[] parts) {
		this.parts = parts;
	}

	/**
	 * Throws NumberFormatException when a part is not a number.
	 */
	public static Version fromString(String version) {
		String[] texts = version.trim().split("\\.");
		int[] parts = new int[texts.length];
		for(int i=0; i<texts.length; i++) {
			parts[i] = Integer.parseInt(texts[i]);
		}
		return new Version(parts);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<parts.length; i++) {
			if(i != 0) {
				sb.append(".");
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
