/*
 * Wraps a phone number as its raw text plus a normalized digit string, and compares numbers by
 * that digit string. The constructor normalizes once through extractDigits, compareTo and
 * compareDigits give a plain string ordering, and sameNumberAs also treats two numbers as equal
 * when one digit string ends with the other.
 */
package shared.MobileVoip;

public class PhoneNumber
  implements Comparable<PhoneNumber>
{
  /**
   * Built from null, so both the raw text and the digits are null and isEmpty returns true.
   */
  public static final PhoneNumber EMPTY = new PhoneNumber(null);

  private String rawNumber;
  private String digits;

  public PhoneNumber(String rawPhoneNumber)
  {
    rawNumber = rawPhoneNumber;
    digits = extractDigits(rawPhoneNumber);
    //--- no digits at all: fall back to the raw text
    if ((digits != null) && (digits.contentEquals("")) &&
      (rawPhoneNumber != null) && (!rawPhoneNumber.contentEquals("")))
    {
      digits = rawPhoneNumber;
    }
  }

  /**
   * Keeps only digit characters and drops zeros before the first nonzero digit, e.g. "+1 (800)
   * 555" gives "1800555" and "00 44 20" gives "4420"; null input returns null.
   */
  public static String extractDigits(String rawPhoneNumber)
  {
    String result = null;

    if (rawPhoneNumber != null)
    {
      StringBuffer tmp = new StringBuffer();
      boolean leadingZerosRemoved = false;
      for (int i = 0; i < (rawPhoneNumber.length()); i++)
      {
        char digit = rawPhoneNumber.charAt(i);
        if ((Character.isDigit(digit)) && ((leadingZerosRemoved) ||
          (digit != '0')))
        {
          tmp.append(digit);
          leadingZerosRemoved = true;
        }
      }
      result = tmp.toString();
    }
    return result;
  }

  public String getDigits()
  {
    return digits;
  }

  public String getRawNumber()
  {
    return rawNumber;
  }

  public boolean isEmpty()
  {
    return ((digits == null) || (digits.contentEquals("")));
  }

  /**
   * Null digits sort before any non-null digits; otherwise this is plain String ordering, so "9"
   * sorts after "10".
   */
  public int compareDigits(String d)
  {
    int result = 0;

    //--- Handle nulls
    if ((d == null) && (digits == null))
    {
      result = 0;
    }
    else if ((d != null) && (digits == null))
    {
      result = -1;
    }
    else if ((d == null) && (digits != null))
    {
      result = 1;
    }
    else
    {
      result = digits.compareTo(d);
    }
    return result;
  }

  @Override
  public int compareTo(PhoneNumber compareNumber)
  {
    int result = 0;

    if (compareNumber == null)
    {
      result = -1;
    }
    else
    {
      result = this.compareDigits(compareNumber.getDigits());
    }
    return result;
  }

  public boolean sameNumberAs(PhoneNumber compareNumber)
  {
    boolean result;

    if (compareTo(compareNumber) == 0)
    {
      result = true;
    }
    else if (
      (compareNumber != null) &&
      (compareNumber.digits != null) &&
      (digits == null))
    {
      result = false;
    }
    else if (
      (compareNumber == null) ||
      (compareNumber.digits == null))
    {
      result = (digits == null);
    }
    else { //one number ends with the other - assume same
      // e.g. "4420123" and "20123" match, so digits that carry an extra prefix still count as the
      // same number.
      result = digits.endsWith(compareNumber.digits) ||
        compareNumber.digits.endsWith(digits);
    }
    return result;
  }
}
