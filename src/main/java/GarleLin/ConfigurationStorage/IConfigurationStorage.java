/*
 * Declares what a host must provide for configuration: application and platform info, a unique
 * number, languages, user accounts per app id, client settings, lists of well-known and proxy
 * server addresses, key/value settings and device data. Several getters receive a mutable holder
 * object (CApplicationInfo, CUniqueNr, CAccount, CSetting) or a List, so results come back through
 * that argument while the return value, where present, is a boolean. The nested enums turn
 * platform and application type into numeric ids.
 */
package GarleLin.ConfigurationStorage;

import java.util.List;
import java.util.Locale;

/**
 * Configuration storage interface.
 */
public interface IConfigurationStorage
{
    /**
     * getId returns ordinal(), so each platform's id is its position in this list: platformUnknown
     * is 0 and platformAndroid is 3. Inserting or reordering constants changes the ids of every
     * constant after that point.
     */
    public enum Platform
    {
        platformUnknown, platformWindowsDesktop, platformiOS, platformAndroid,
        platformSymbian, platformBlackBerry, platformWP7, platformVoipClientMac, platformWindowsMobile,
        ;

        public int getId() { return   ordinal(); }
    }

    /**
     * Ids are set explicitly instead of from position, so reordering the constants does not change
     * them and gaps are allowed: no constant has 7, and ScydoTest is 100.
     */
    public enum ApplicationType
    {
        MobileVoip      (1),
        Scydo           (2),
        SoftDialer      (3),
        SipGo           (4),
        YourDialer      (5),
        MobiCalls       (6),
        Callmi          (8),
        ScydoTest       (100),
        ;

        private ApplicationType(int i)
        {
            numericId = i;
        }

        private final int numericId;

        public int getId() { return   numericId; }
    }

    /**
     * Plain field holder passed to IConfigurationStorageGetApplicationInfo. That method returns
     * void, so any result comes back through these fields.
     */
    static class CApplicationInfo
    {
        public Platform            ePlatform;
        public ApplicationType     eApplicationType;
        public String              sApplicationName;

        /** Application version */
        public int iMajor;
        public int iMinor;
        public int iBuild;

        /**
         * Calls toString on both enum fields, so this throws NullPointerException if either is
         * still null, while a null sApplicationName prints as "null" through %s. Locale.US keeps
         * the %d formatting independent of the device locale.
         */
        public String toString()
        {
            return String.format(Locale.US, "eApplicationType{%s}, ePlatform{%s}," +
                    "iMajor{%d}, iMinor{%d}, iBuild{%d}," +
                    "sApplicationName{%s}",
                    eApplicationType.toString(), ePlatform.toString(),
                    iMajor, iMinor, iBuild,
                    sApplicationName);
        }
    }

    /**
     * A single-field holder, so the number can come back through the parameter while
     * IConfigurationStorageGetUniqueNr returns a boolean.
     */
    static class CUniqueNr
    {
        public String sNumber;
    }

    static class CAccount
    {
        public String sUserName;
        public String sPassword;
    }

    /**
     * Same fields as CWellKnownAddress plus an SSL service name; used only by the proxy-address
     * load and store methods.
     */
    static class CProxyAddress
    {
        public String sIpAddress;
        public int iPortNr;
        public String sSslServiceName;
    }

    static class CWellKnownAddress
    {
        public String sIpAddress;
        public int iPortNr;
    }

    /**
     * Bundles key and value into one argument, which both IConfigurationStorageSettingGet and
     * IConfigurationStorageSettingSet take.
     */
    static class CSetting
    {
        public String sKey;
        public String sValue;
    }

    void IConfigurationStorageGetApplicationInfo(CApplicationInfo applicationInfo);
    boolean IConfigurationStorageGetUniqueNr(CUniqueNr uniqueNr);
    String IConfigurationStorageGetProjectId();


    String IConfigurationStorageGetOsLanguage();
    String IConfigurationStorageGetAppLanguage();
    boolean IConfigurationStorageGetUserAccount(byte[] sAppId, CAccount account);

    boolean IConfigurationStorageStoreUserAccount(byte[] sAppId, CAccount account);
    void IConfigurationStorageStoreClientSettings(String[] arrayStringKey, int[] arrayIntValue, String[] arrayTextValue);
    /**
     * Load methods fill a caller-supplied List, while the matching store methods take an array of
     * the same element type.
     */
    boolean IConfigurationStorageLoadWellKnownIpAddressArray(
            byte[] sAppId, String sPropertyWellKnownIpAddressArray, List<CWellKnownAddress> vectorAddress);
    boolean IConfigurationStorageLoadProxyIpAddressArray(
            byte[] sAppId, List<CProxyAddress> vectorProxyAddress);

    void IConfigurationStorageStoreWellKnownIpAddressArray(
            byte[] sAppId, String sPropertyWellKnownIpAddressArray, CWellKnownAddress[] arrayAddresses);
    void IConfigurationStorageStoreProxyIpAddressArray(byte[] sAppId, CProxyAddress[] arrayProxyAddresses);

    boolean IConfigurationStorageSettingGet(byte[] sAppId, CSetting setting);
    void IConfigurationStorageSettingSet(byte[] sAppId, CSetting setting);


    int IConfigurationStorageGetMsTimestamp();

    String IConfigurationStorageGetDeviceInfoProximitySensorName();

    String IConfigurationStorageGetImeiNumber();

}
