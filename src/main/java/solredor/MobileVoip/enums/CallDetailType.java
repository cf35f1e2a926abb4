/*
 * Call-detail kinds with numeric codes, mapped back from code to constant through a SparseArray
 * filled once in a static block.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum CallDetailType
{
  Unknown (-1),
  ActiveCall (0),
  CallBack (1);

  private final int value;
  private static SparseArray<CallDetailType> map = new SparseArray<CallDetailType>();

  static
  {
    for (CallDetailType tag : CallDetailType.values())
    {
      map.put(tag.value, tag);
    }
  }

  private CallDetailType(int value)
  {
    this.value = value;
  }

  /**
   * Null and Unknown both give "Unknown"; the other two constants give their own names.
   */
  public static String toString(CallDetailType type)
  {
    String result = "Unknown";

    if ( type != null)
    {
      switch (type)
      {
        case ActiveCall:
          result = "ActiveCall";
          break;
        case CallBack:
          result = "CallBack";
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
   * Any code other than -1, 0 or 1 gives null rather than Unknown.
   */
  public static CallDetailType valueOf(int tagType)
  {
    return map.get(tagType);
  }
}
