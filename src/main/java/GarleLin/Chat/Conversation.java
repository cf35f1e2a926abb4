/*
 * Holds one conversation summary as public fields: the other party, message and unread counts, the
 * UTC time of the last message split into six integers, and the last message's type and text.
 * Values come in through Set or the full constructor, which assign the same fields in the same
 * order, and ToString renders them on one line for logging.
 */
package GarleLin.Chat;

/**
 * A conversation, ie. a container for all message information of a certain other party.
 */
public class Conversation
  {
  public String sDisplayName;
  public String sOtherParty;
  public int    iNumberOfMessages;
  public int    iNumberOfUnreadMessages;
  public int    UTC_Year;
  public int    UTC_Month;
  public int    UTC_Day;
  public int    UTC_Hour;
  public int    UTC_Minute;
  public int    UTC_Second;
  public int    eLastMessageType;
  public String sLastMessageText;

  /**
   * Overwrites every field at once, in field order, so an existing instance can be refilled;
   * strings are stored as given, including null.
   */
  public void Set(String sDisplayName,
                  String sOtherParty,
                  int    iNumberOfMessages,
                  int    iNumberOfUnreadMessages,
                  int    UTC_Year,
                  int    UTC_Month,
                  int    UTC_Day,
                  int    UTC_Hour,
                  int    UTC_Minute,
                  int    UTC_Second,
                  int    eLastMessageType,
                  String sLastMessageText)
    {
    this.sDisplayName           = sDisplayName;
    this.sOtherParty            = sOtherParty;
    this.iNumberOfMessages      = iNumberOfMessages;
    this.iNumberOfUnreadMessages= iNumberOfUnreadMessages;
    this.UTC_Year               = UTC_Year;
    this.UTC_Month              = UTC_Month;
    this.UTC_Day                = UTC_Day;
    this.UTC_Hour               = UTC_Hour;
    this.UTC_Minute             = UTC_Minute;
    this.UTC_Second             = UTC_Second;
    this.eLastMessageType       = eLastMessageType;
    this.sLastMessageText       = sLastMessageText;
    }

  public Conversation()
    {
    // Empty strings and zeros mark an unfilled entry; ToString then shows its time as 0000/00/00
    // 00:00:00.
    this.Set("", "",0, 0, 0, 0, 0, 0, 0, 0, 0, "");
    }

  /**
   * Named with a capital T, so it does not override Object.toString and string concatenation will
   * not call it. Date parts are zero-padded, e.g. month 3 prints as 03 and minute 7 as 07, and a
   * missing display name or other party prints as "null".
   */
  public String ToString()
    {
    return String.format(java.util.Locale.US,
                         "Conversation [DisplayName:%s OtherParty:%s NumberOfMessages:%d UnreadMessages:%d LastMessageTimeUtc:%04d/%02d/%02d %02d:%02d:%02d LastMessageType:%d LastMessageText:%s]",
                         this.sDisplayName == null ? "null" : this.sDisplayName,
                         this.sOtherParty  == null ? "null" : this.sOtherParty,
                         this.iNumberOfMessages,
                         this.iNumberOfUnreadMessages,
                         this.UTC_Year, this.UTC_Month, this.UTC_Day, this.UTC_Hour, this.UTC_Minute, this.UTC_Second,
                         this.eLastMessageType,
                         this.sLastMessageText
                         );
    }

  /**
   * Repeats the assignments of Set instead of calling it, so a field added to the class must be
   * added in both places.
   */
  public Conversation(String sDisplayName,
                      String sOtherParty,
                      int    iNumberOfMessages,
                      int    iNumberOfUnreadMessages,
                      int    UTC_Year,
                      int    UTC_Month,
                      int    UTC_Day,
                      int    UTC_Hour,
                      int    UTC_Minute,
                      int    UTC_Second,
                      int    eLastMessageType,
                      String sLastMessageText)
    {
    this.sDisplayName           = sDisplayName;
    this.sOtherParty            = sOtherParty;
    this.iNumberOfMessages      = iNumberOfMessages;
    this.iNumberOfUnreadMessages= iNumberOfUnreadMessages;
    this.UTC_Year               = UTC_Year;
    this.UTC_Month              = UTC_Month;
    this.UTC_Day                = UTC_Day;
    this.UTC_Hour               = UTC_Hour;
    this.UTC_Minute             = UTC_Minute;
    this.UTC_Second             = UTC_Second;
    this.eLastMessageType       = eLastMessageType;
    this.sLastMessageText       = sLastMessageText;
    }
  }
