package GarleLin.NumberPlan;

/**
 * Result holder built by the native NumberPlan.GetIDPNDPCC: the international and national
 * dialing prefixes and the country calling code of a country.
 */
public class DialingPrefix {

    private String internationalPrefix = null;
    private String nationalPrefix = null;
    private String countryCode = null;

    public DialingPrefix(String internationalPrefix, String nationalPrefix, String countryCode) {
        this.internationalPrefix = internationalPrefix;
        this.nationalPrefix = nationalPrefix;
        this.countryCode = countryCode;
    }

    public String getInternationalPrefix() {
        return internationalPrefix;
    }

    public String getNationalPrefix() {
        return nationalPrefix;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
