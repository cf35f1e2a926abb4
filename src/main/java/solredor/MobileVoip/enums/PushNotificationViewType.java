/*
 * Push-notification target views, keyed by numeric codes that are not contiguous but grouped in
 * ranges such as 0–6, 10–12 and 20–22.
 */
package solredor.MobileVoip.enums;

public enum PushNotificationViewType
{
  Unknown(0),
  Login(1),
  Register(2),
  Feedback(3),
  Diagnose(4),
  CallerId(5),
  Notibox(6),
  Contacts(10),
  Dialpad(11),
  History(12),
  Rates(20),
  BuyCredit(21),
  TopUp(22),
  Url(40),
  VtpProxies(50),
  DynamicTest(51);

  private int type;

  PushNotificationViewType(int type)
  {
    this.type = type;
  }

  public int getNumericType()
  {
    return type;
  }

  /**
   * Scans all constants in order; a code with no match, such as 7, returns Unknown rather than
   * null.
   */
  public static PushNotificationViewType fromInt(int type) {
    for ( final PushNotificationViewType pnType : PushNotificationViewType.values() ) {
      if (pnType.getNumericType() == type )
        return pnType;
    }
    return PushNotificationViewType.Unknown;
  }
}
