/*
 * Verification states coded -1 to 3, with a SparseArray that maps each int to its state and a
 * helper that turns each state into a name string.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum VerificationState
{
  unknown(-1),
  addCallerId(0),
  verificationSelectMethod(1),
  verificationEnterCode(2),
  verificationAutoVerify(3);

  private final int value;

  private static SparseArray<VerificationState> map = new SparseArray<VerificationState>();

  static
  {
    for (VerificationState tag : VerificationState.values())
    {
      map.put(tag.value, tag);
    }
  }

  private VerificationState(int value)
  {
    this.value = value;
  }

  /**
   * Returns the constant name with its first letter capitalised, so verificationEnterCode becomes
   * "VerificationEnterCode". Both unknown and null give "Unknown".
   */
  public static String toString(VerificationState type)
  {
    String result = "Unknown";

    if ( type != null)
    {
      switch (type)
      {
        case addCallerId:
          result = "AddCallerId";
          break;
        case verificationSelectMethod:
          result = "VerificationSelectMethod";
          break;
        case verificationEnterCode:
          result = "VerificationEnterCode";
          break;
        case verificationAutoVerify:
          result = "VerificationAutoVerify";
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
   * A code outside -1 to 3 gives null, so callers can't count on getting the unknown constant
   * back.
   */
  public static VerificationState valueOf(int tagType)
  {
    return map.get(tagType);
  }
}
