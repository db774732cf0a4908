package com.aldevex.models;

import java.io.Serializable;

/**Simple container object for a favorite listing.
 *
 */
public class Favorite implements Serializable {

	/**
	 * Changing this value breaks reading previously serialized favorites.
	 */
	private static final long serialVersionUID = 6966797418627384839L;
	
	private String mlsId;
	private String mlsNumber;
	private String deltaListingId;

	public String getMlsNumber() {
		return mlsNumber;
	}
}
