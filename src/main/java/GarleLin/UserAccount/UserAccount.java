package GarleLin.UserAccount;

/**
 * Java implementation of the user account in the VoIP codebase: log on and off and the account's
 * country. The codebase reports the state through the IUserAccount handed to CGarleLin.Init.
 */
public class UserAccount
  {
  /**
   * Singleton instance.
   */
  private static UserAccount instance = null;

  /**
   * Private, so getInstance is the only way to an instance.
   */
  private UserAccount()
    {
    }

  /**
   * @return Singleton instance of UserAccount.
   */
  public static UserAccount getInstance()
    {
    // UserAccount keeps no fields of its own, so every instance reaches the same native account;
    // getInstance only saves making new objects.
    if (null == instance)
      {
      instance = new UserAccount();
      }
    return instance;
    }

  /**
   * Country ISO code of the logged-on account, or 0 without one.
   */
  public native int GetCurrentCountryCode();

  /**
   * Ask the codebase to log on; the result arrives through IUserAccount.
   *
   * @return 0 when the request was taken; otherwise a result code from the library.
   */
  public native int LogOn(String userName, String password, int lookupType, int lookupValue);

  /**
   * Log the account off; the state arrives through IUserAccount.
   */
  public native void LogOff();
  }
