/*
 * Unchangeable result pairing a boolean flag with a country ISO number, as returned by
 * NumberPlan.PhoneNumber2Country.
 */
package GarleLin.NumberPlan;

public class PhoneNumber2Country {
    private int countryIso;
    private boolean phoneNumber2Country;

    /**
     * The flag comes before the ISO number here, which is the reverse of the field order.
     */
    public PhoneNumber2Country(boolean aphonenumber2Country, int aCountryIso) {
        this.phoneNumber2Country = aphonenumber2Country;
        this.countryIso = aCountryIso;
    }

    public int getCountryIso() {
        return countryIso;
    }

    public boolean getPhoneNumber2Country() {
        return phoneNumber2Country;
    }
}
