package models;

/**
 * Plain data holder. All strings start as "" and confirmed starts as false, so getters return null
 * only after a setter was given null.
 */
public class Phone {
	
	private String phoneNumber;
	private String companyName;
	private boolean confirmed;
	private String category;
	private Country country;

	/**
	 * Get the phone number
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Set the phone number
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	private String match;

	// Constructor
	public Phone() {
		
		phoneNumber = "";
		companyName = "";
		confirmed = false;
		category = "";
		match = "";
	}

	/**
	 * Get company name
	 */
	public String getCompanyName() {
		return companyName;
	}

	/**
	 * Set company name
	 */
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	/**
	 * Is the phone number confirmed?
	 */
	public boolean getConfirmed() {

		return confirmed;
	}

	/**
	 * Set phone number as confirmed
	 */
	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	/**
	 * Get category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Set category
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Get search match
	 */
	public String getMatch() {
		
		return match;
	}

	/**
	 * Set search match
	 */
	public void setMatch(String match) {
		this.match = match;
	}

	/**
	 * Get country, null when unknown
	 */
	public Country getCountry() {
		return country;
	}

	/**
	 * Set country
	 */
	public void setCountry(Country country) {
		this.country = country;
	}

}
