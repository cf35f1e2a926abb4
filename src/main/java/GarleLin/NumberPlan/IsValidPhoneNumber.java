/*
 * Unchangeable pair of a phone number and a validity flag, the type that
 * NumberPlan.IsValidPhoneNumber returns.
 */
package GarleLin.NumberPlan;

public class IsValidPhoneNumber {

    private String phoneNumber = null;
    private boolean isValidPhoneNumber;

    public IsValidPhoneNumber(String phoneNumber, boolean isValidPhoneNumber) {
        this.phoneNumber = phoneNumber;
        this.isValidPhoneNumber = isValidPhoneNumber;
    }

    public boolean getIsValidPhoneNumber() {
        return isValidPhoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
