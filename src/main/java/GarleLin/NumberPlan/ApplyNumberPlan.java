package GarleLin.NumberPlan;

/**
 * Result holder built by the native NumberPlan.ApplyNumberPlan; co_iso is stored as aCountryIso
 * and t_ISO as bCountryIso.
 */
public class ApplyNumberPlan {

    private String areaCode = null;
    private int aCountryIso = 0;
    private int bCountryIso = 0;
    private String phoneNumber = null;

    public ApplyNumberPlan(String phonenumber, int co_iso, int t_ISO, String areaCode) {
        this.aCountryIso = co_iso;
        this.bCountryIso = t_ISO;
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
