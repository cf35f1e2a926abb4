/*
 * Gives one lazily created instance that exposes native local-access calls. These request a local
 * access number, returning an int, and cancel a request by ID. Others get and set the own number,
 * the SIM and call country and operator codes, and the wizard-completed flag.
 */
package GarleLin.LocalAccess;

public class LocalAccess {
    private static LocalAccess instance;

    private LocalAccess() {
    }

    /**
     * Made on the first call; the private constructor stops other code from making more.
     */
    public static LocalAccess getInstance() {
        if (instance == null) {
            instance = new LocalAccess();
        }
        return instance;
    }

    public native int CancelRequest(int requestID);

    public native int GetCallIsoCountryCode();

    public native String GetOwnNumber();

    public native int GetSIMImsiOperatorCode();

    public native int GetSIMIsoCountryCode();

    public native boolean GetWizardCompleted();

    public native boolean IsLocalAccessAllowed();

    public native int RequestLocalAccessNumber(int[] aInviteCountryIso, String aPhoneNumber, int aIso, int nibbleaIso);

    public native void SetCallImsiCountryCode(int aCountryIso);

    public native void SetOwnNumber(String aOwnNumber);

    public native void SetSIMImsiCountryCode(int aSIMImsiCountryCode);

    public native void SetSIMImsiOperatorCode(int aSIMImsiOperatorCode);

    public native void SetWizardCompleted();
}
