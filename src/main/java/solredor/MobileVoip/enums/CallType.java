/*
 * Call kinds with ids 0 to 3; parse turns an int back into its kind.
 */
package solredor.MobileVoip.enums;

import java.security.InvalidParameterException;

public enum CallType
{
  voipCall(0),
  callBack(1),
  localAccess(2),
  sms(3);

  private final int id;

  CallType(int id)
  {
    this.id = id;
  }

  /**
   * An id outside 0 to 3, such as -1 or 4, throws InvalidParameterException instead of returning a
   * default.
   */
  public static CallType parse(int i)
  {
    switch (i)
    {
      case 0:
        return CallType.voipCall;
      case 1:
        return CallType.callBack;
      case 2:
        return CallType.localAccess;
      case 3:
        return CallType.sms;
      default:
        throw new InvalidParameterException();
    }
  }

  public int getId()
  {
    return id;
  }
}
