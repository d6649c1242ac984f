package models;

/**
 * Plain data holder for a country and its calling code, for example "Storbritannia" and 44.
 */
public class Country {

	private final String name;
	private final int code;

	public Country(String name, int code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}
}
