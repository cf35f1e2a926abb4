package GarleLin;

/**
 * The native VoIP codebase's stand-in's read-back for tests (stubs/native): what the stand-in
 * kept from the app's native calls. Not part of the codebase; only tests call it.
 */
public final class CodebaseStandIn
  {
  static
    {
    System.loadLibrary("garlelin");
    }

  private CodebaseStandIn()
    {
    }

  /**
   * One line per Connections result call, in order (formats at the top of stubs/native/connections.c).
   */
  public static native String[] connectionReports();

  public static native void clearConnectionReports();

  /**
   * @return Number of the live call with this session id, or null.
   */
  public static native String callNumber(int sessionId);

  public static native boolean microphoneMuted();

  /**
   * @return true when CGarleLin.Init was given handlers and Exit has not run since.
   */
  public static native boolean initialized();

  /**
   * @return The account's IUserAccount.UserState value as last reported.
   */
  public static native int userState();
  }
