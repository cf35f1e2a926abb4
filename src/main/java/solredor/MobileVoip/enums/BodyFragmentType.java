/*
 * Numeric codes for body fragment kinds, with a SparseArray that maps each code back to its
 * constant and a helper that gives display names.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum BodyFragmentType
{
  Unknown (-1),
  ActiveCall(1),
  Contacts(2),
  Dialer(3),
  History(4),
  Message(5),
  MobileTopUp(6)
  ,DebugSettings(7)
  ,EventList(8)
  ,Overview(9);

  private final int value;
  private static SparseArray<BodyFragmentType> map = new SparseArray<BodyFragmentType>();

  /**
   * Static initialisers run after all enum constants exist, so every code gets its entry; the
   * codes are distinct, so no entry overwrites another.
   */
  static
  {
    for (BodyFragmentType tag : BodyFragmentType.values())
    {
      map.put(tag.value, tag);
    }
  }

  private BodyFragmentType(int value)
  {
    this.value = value;
  }

  /**
   * Only ActiveCall, Contacts, Dialer and History get their own names. Null and every other
   * constant, such as Message or Overview, give "Unknown".
   */
  public static String toString(BodyFragmentType type)
  {
    String result = "Unknown";

    if ( type != null)
    {
      switch (type)
      {
        case ActiveCall:
          result = "ActiveCall";
          break;
        case Contacts:
          result = "Contacts";
          break;
        case Dialer:
          result = "Dialer";
          break;
        case History:
          result = "History";
          break;
      }
    }
    return result;
  }

  public int getValue()
  {
    return value;
  }

  /**
   * A code with no constant, such as 10, gives null rather than Unknown.
   */
  public static BodyFragmentType valueOf(int tagType)
  {
    return map.get(tagType);
  }
}
