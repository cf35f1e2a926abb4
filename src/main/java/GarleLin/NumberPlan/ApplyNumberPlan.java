/*
 * Read-only holder of a phone number with its area code and two country ISO numbers, all set in
 * the constructor and read through getters.
 */
package GarleLin.NumberPlan;

/**
 * Result holder built by the native NumberPlan.ApplyNumberPlan.
 */
public class ApplyNumberPlan {

    private String areaCode = null;
    private int aCountryIso = 0;
    private int bCountryIso = 0;
    private String phoneNumber = null;

    /**
     * The argument order is number, A country, B country, area code; the field defaults of null
     * and 0 are always overwritten here.
     */
    public ApplyNumberPlan(String phonenumber, int aCountryIso, int bCountryIso, String areaCode) {
        this.aCountryIso = aCountryIso;
        this.bCountryIso = bCountryIso;
        this.areaCode = areaCode;
        this.phoneNumber = phonenumber;
    }

    public int getACountryIso() {
        return aCountryIso;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public int getBCountryIso() {
        return bCountryIso;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
