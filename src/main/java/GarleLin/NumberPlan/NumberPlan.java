/*
 * Static native entry points for phone-number handling, with no fields or state on the Java side.
 * Structured results come back as small holder types: ApplyNumberPlan, CleanPhonenumber,
 * DialingPrefix, IsValidPhoneNumber and PhoneNumber2Country. ComparePhoneNumbers returns a
 * boolean, and CleanNationalDialingPrefix returns a String.
 */
package GarleLin.NumberPlan;

public class NumberPlan {

	public static native ApplyNumberPlan ApplyNumberPlan(String aPhoneNumber, int aCountryISO, boolean a1_national_prefix, int aT_ISO, String aA_area_code, boolean allowSpecial);

	public static native String CleanNationalDialingPrefix(String number, int country_iso);

	public static native CleanPhonenumber CleanPhonenumber(String phoneNumber, boolean cleanReadabilityChars);

	public static native boolean ComparePhoneNumbers(String aPhonenumberA, String aPhonenumberB, int aCountryIsoCode, boolean aAreaCodeIdRequired, boolean aLocalAccess);

	public static native DialingPrefix GetIDPNDPCC(int aCountryIso);

	public static native IsValidPhoneNumber IsValidPhoneNumber(String phoneNumber, int countryIso, boolean allowLocal, boolean allowSpecial);

	public static native PhoneNumber2Country PhoneNumber2Country(String number);
}
