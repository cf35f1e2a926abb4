/*
 * Contact-detail kinds with numeric codes, a SparseArray that maps each code to its constant, and
 * a helper that gives display names.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum ContactDetailType
{
  Unknown (-1),
  Contact(0),
  History(1);

  private final int value;

  private static SparseArray<ContactDetailType> map = new SparseArray<ContactDetailType>();

  static
  {
    for (ContactDetailType tag : ContactDetailType.values())
    {
      map.put(tag.value, tag);
    }
  }

  private ContactDetailType(int value)
  {
    this.value = value;
  }

  /**
   * Null and Unknown fall through to "Unknown"; Contact and History give their own names.
   */
  public static String toString(ContactDetailType type)
  {
    String result = "Unknown";

    if ( type != null)
    {
      switch (type)
      {
        case Contact:
          result = "Contact";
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
   * Any code other than -1, 0 or 1 gives null, because the SparseArray has no entry for it.
   */
  public static ContactDetailType valueOf(int tagType)
  {
    return map.get(tagType);
  }
}
