/*
 * Two read-only strings with no setters; both stay null until filled from outside the class.
 */
package com.aldevex.models;

/**
 * One backend environment offered by the developer tool: a label and the root URL that replaces
 * the production backend host.
 */
public class Environment {

	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

}
