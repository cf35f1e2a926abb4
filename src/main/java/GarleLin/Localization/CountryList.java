/*
 * Lazily created single instance whose native methods return the country count and arrays of
 * country codes, names and prefixes.
 */
package GarleLin.Localization;

public class CountryList {

	private static CountryList instance;

	private CountryList() {
	}

	public static CountryList getInstance() {
		if (instance == null) {
			instance = new CountryList();
		}
		return instance;
	}

	public native int[] GetCountryCodes();

	public native int GetCountryCount();

	public native String[] GetCountryNames();

	public native String[] GetCountryPrefixes();

}
