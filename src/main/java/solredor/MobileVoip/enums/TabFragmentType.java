/*
 * Tab fragment kinds with numeric codes, a SparseArray that maps codes back to constants, and
 * display labels.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum TabFragmentType
{
  Unknown (-1),
  Call(0),
  Message(1),
  MobileTopUp(2);

  private final int value;

  private static SparseArray<TabFragmentType> map = new SparseArray<TabFragmentType>();

  static
  {
    for (TabFragmentType tag : TabFragmentType.values())
    {
      map.put(tag.value, tag);
    }
  }

  private TabFragmentType(int value)
  {
    this.value = value;
  }

  /**
   * Labels differ from the constant names: Call reads "Dialer" and MobileTopUp reads "Top Up".
   * Null and Unknown read "Unknown".
   */
  public static String toString(TabFragmentType type)
  {
    String result = "Unknown";

    if ( type != null)
    {
      switch (type)
      {
        case Call:
          result = "Dialer";
          break;
        case Message:
          result = "Message";
          break;
        case MobileTopUp:
          result = "Top Up";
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
   * A code with no constant, such as 3, returns null.
   */
  public static TabFragmentType valueOf(int tagType)
  {
    return map.get(tagType);
  }
}
