package GarleLin.NumberPlan;

/**
 * Result holder built by the native NumberPlan.GetIDPNDPCC: the international and national
 * dialing prefixes and the country calling code of a country.
 */
public class DialingPrefix {

    /**
     * All three fields are final and set only by the constructor, so a holder never changes once
     * the native side has built it.
     */
    public final String internationalPrefix;
    public final String nationalPrefix;
    public final String countryCode;

    public DialingPrefix(String internationalPrefix, String nationalPrefix, String countryCode) {
        this.internationalPrefix = internationalPrefix;
        this.nationalPrefix = nationalPrefix;
        this.countryCode = countryCode;
    }
}
