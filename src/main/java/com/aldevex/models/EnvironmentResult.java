/*
 * Wraps a list of Environment results that has no initializer or setter, so getResults returns
 * null unless the field is filled some other way.
 */
package com.aldevex.models;

import java.util.List;

public class EnvironmentResult extends BaseModel {

	private List<Environment> results;
	
	public List<Environment> getResults() {
		return results;
	}

}
