package com.aldevex.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**Simple container object for the JSON returned from logging into the API.
 *
 */
public class Login extends BaseModel implements Serializable {

	private static final long serialVersionUID = -3455863002970611660L;
	
	private String status;
	private String error;
	private String firstName;
	private String lastName;
	private String agentId;
	private int vowRegistered;
	private List<Favorite> favoriteListings;
	private List<String> favoriteMlsNumbers;
	
	public String getStatus() {
		return status;
	}
	
	public String getAgentId() {
		return agentId;
	}
	
	public String getError() {
		return (this.error == null) ? "" : this.error;
	}
	
	public String getName() {
		// Null names format as the text "null", so a missing last name gives "Ann null".
		return String.format("%s %s", firstName,  lastName);
	}
	
	public String getFirstName() {
		return firstName;
	}	
	
	public String getLastName() {
		return lastName;
	}
		
	public String getDisplayName() {
		return String.format("%s, %s", lastName, firstName);
	}
	
	/**Returns the favorites as a list of MLS numbers, taken from favoriteListings if present,
	 * otherwise from favoriteMlsNumbers, otherwise null.
	 * 
	 * @return List<String>
	 */
	public List<String> getFavorites() {
		// favoriteListings wins even when it is empty, and favoriteMlsNumbers is used only when it
		// is null.
		return (this.favoriteListings != null) ? simplifyList(this.favoriteListings) : (this.favoriteMlsNumbers != null) ? this.favoriteMlsNumbers : null;
	}
			
	/**Extracts just the mls number from each favorite in the list.
	 * 
	 * @param listings
	 * @return List<String> - simple list of mls numbers
	 */
	public List<String> simplifyList(List<Favorite> listings) {
		// A favorite without an MLS number adds a null entry, so the list length always equals
		// listings.size().
		List<String> mlsNumbers = new ArrayList<String>();
		for (Favorite favorite : listings) {
			mlsNumbers.add(favorite.getMlsNumber());
		}	
		return mlsNumbers;
	}

	public boolean isVowRegistered() {
		// Only the value 1 counts as registered; 0 or any other number gives false.
		return this.vowRegistered == 1;
	}
}
