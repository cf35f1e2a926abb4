/*
 * Holds the metadata of one chat message as public fields: the other party, a 64-bit unique
 * reference, direction, status, type, error code and text, and two UTC timestamps, each split into
 * six integers. One timestamp is the message time; the other, with the Status suffix, is the time
 * of the last status. Set and the full constructor fill every field, and ToString prints them all
 * on one line.
 */
package GarleLin.Chat;

/**
 * Meta data for a message.
 */
public class MessageInfo
  {
  public String  sOtherParty;
  public long i64UniqueReference;
  public boolean bDirectionOutgoing;
  public int     eStatus;
  public int     eType;
  public int     UTC_Year;
  public int     UTC_Month;
  public int     UTC_Day;
  public int     UTC_Hour;
  public int     UTC_Minute;
  public int     UTC_Second;
  public int     eError;
  public String  sErrorDescription;
  /**
   * These six fields hold the status time apart from the message time above; ToString prints them
   * after LastStatus.
   */
  public int     UTC_YearStatus;
  public int     UTC_MonthStatus;
  public int     UTC_DayStatus;
  public int     UTC_HourStatus;
  public int     UTC_MinuteStatus;
  public int     UTC_SecondStatus;

  /**
   * The parameter order differs from the field order: bDirectionOutgoing comes after the six
   * message time parts, not after the reference, so positional callers must follow this list
   * rather than the field declarations.
   */
  public void Set(String sOtherParty,
                  long i64UniqueReference,
                  int UTC_Year,
                  int UTC_Month,
                  int UTC_Day,
                  int UTC_Hour,
                  int UTC_Minute,
                  int UTC_Second,
                  boolean bDirectionOutgoing,
                  int eStatus,
                  int eType,
                  int eError,
                  String sErrorDescription,
                  int UTC_YearStatus,
                  int UTC_MonthStatus,
                  int UTC_DayStatus,
                  int UTC_HourStatus,
                  int UTC_MinuteStatus,
                  int UTC_SecondStatus)
    {
    this.sOtherParty        = sOtherParty;
    this.i64UniqueReference = i64UniqueReference;
    this.bDirectionOutgoing = bDirectionOutgoing;
    this.eStatus            = eStatus;
    this.eType              = eType;
    this.UTC_Year           = UTC_Year;
    this.UTC_Month          = UTC_Month;
    this.UTC_Day            = UTC_Day;
    this.UTC_Hour           = UTC_Hour;
    this.UTC_Minute         = UTC_Minute;
    this.UTC_Second         = UTC_Second;
    this.eError             = eError;
    this.sErrorDescription  = sErrorDescription;
    this.UTC_YearStatus     = UTC_YearStatus;
    this.UTC_MonthStatus    = UTC_MonthStatus;
    this.UTC_DayStatus      = UTC_DayStatus;
    this.UTC_HourStatus     = UTC_HourStatus;
    this.UTC_MinuteStatus   = UTC_MinuteStatus;
    this.UTC_SecondStatus   = UTC_SecondStatus;
    }

  public MessageInfo()
    {
    // Defaults leave sOtherParty null but sErrorDescription empty, with both timestamps at zero,
    // so ToString prints "null" for the party and 0000/00/00 00:00:00 for both times.
    this.Set(null, 0, 0, 0, 0, 0, 0, 0, false, 0, 0, 0, "", 0, 0, 0, 0, 0, 0);
    }

  /**
   * The capital T means this does not override Object.toString. Direction prints as true or false
   * and codes print as plain numbers, e.g. a status of 2 appears as Status:2.
   */
  public String ToString()
    {
    return String.format(java.util.Locale.US,
                         "MessageInfo [OtherParty:%s Ref:%d TimeStamp:%04d/%02d/%02d %02d:%02d:%02d Outgoing:%s Status:%d Type:%d Error:%d ErrorDescription:%s LastStatus:%04d/%02d/%02d %02d:%02d:%02d]",
                         (null==this.sOtherParty)?"null":this.sOtherParty,
                         this.i64UniqueReference,
                         this.UTC_Year, this.UTC_Month, this.UTC_Day, this.UTC_Hour, this.UTC_Minute, this.UTC_Second,
                         this.bDirectionOutgoing?"true":"false",
                         this.eStatus, this.eType,
                         this.eError, this.sErrorDescription,
                         this.UTC_YearStatus, this.UTC_MonthStatus, this.UTC_DayStatus, this.UTC_HourStatus, this.UTC_MinuteStatus, this.UTC_SecondStatus);
    }

  /**
   * Takes parameters in the same order as Set but assigns each field directly, so both must change
   * together when fields are added or reordered.
   */
  public MessageInfo(String sOtherParty,
                     long i64UniqueReference,
                     int UTC_Year,
                     int UTC_Month,
                     int UTC_Day,
                     int UTC_Hour,
                     int UTC_Minute,
                     int UTC_Second,
                     boolean bDirectionOutgoing,
                     int eStatus,
                     int eType,
                     int eError,
                     String sErrorDescription,
                     int UTC_YearStatus,
                     int UTC_MonthStatus,
                     int UTC_DayStatus,
                     int UTC_HourStatus,
                     int UTC_MinuteStatus,
                    int UTC_SecondStatus)
    {
    this.sOtherParty        = sOtherParty;
    this.i64UniqueReference = i64UniqueReference;
    this.bDirectionOutgoing = bDirectionOutgoing;
    this.eStatus            = eStatus;
    this.eType              = eType;
    this.UTC_Year           = UTC_Year;
    this.UTC_Month          = UTC_Month;
    this.UTC_Day            = UTC_Day;
    this.UTC_Hour           = UTC_Hour;
    this.UTC_Minute         = UTC_Minute;
    this.UTC_Second         = UTC_Second;
    this.eError             = eError;
    this.sErrorDescription  = sErrorDescription;
    this.UTC_YearStatus     = UTC_YearStatus;
    this.UTC_MonthStatus    = UTC_MonthStatus;
    this.UTC_DayStatus      = UTC_DayStatus;
    this.UTC_HourStatus     = UTC_HourStatus;
    this.UTC_MinuteStatus   = UTC_MinuteStatus;
    this.UTC_SecondStatus   = UTC_SecondStatus;
    }
  }
