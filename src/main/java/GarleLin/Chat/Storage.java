/*
 * Declares native chat storage result methods behind a lazily created singleton, plus a Result
 * enum that maps numeric outcome codes. Each native method takes an i32Ref reference and an
 * integer result code, some with the conversations, message data or count that go with that
 * result.
 */
package GarleLin.Chat;

/**
 * Java implementation of chat storage.
 * Used to stores sent chatmessages.
 */
public class Storage
  {
  public enum Result
    {
    Ok       (0),
    NotFound (1),
    Error    (2)
    ;

    /**
     * Numeric code of each constant; parse matches incoming integers against it.
     */
    private final int code;
    private Result (int value)
      {
      this.code = value;
      }

    public int getId()
      {
      return code;
      }

    /**
     * Scans values() in order for a matching code, so parse(1) gives NotFound; an unknown code
     * such as 3 throws InvalidParameterException rather than returning null.
     */
    public static Result parse(int id)
      {
      Result result = null; // Default
      for (Result item : Result.values())
        {
        if (item.getId() == id)
          {
          result = item;
          break;
          }
        }
      if (null == result)
        {
        throw new java.security.InvalidParameterException();
        }
      return result;
      }
    }

  /**
   * Singleton instance.
   */
  private static Storage instance = null;

  /**
   * Private constructor.
   */
  private Storage()
    {
    }

  /**
   * @return Singleton instance of chat message storage.
   */
  public static Storage getInstance()
    {
    // The instance is created on the first call and returned unchanged on every later call.
    if (null == instance)
      {
      instance = new Storage();
      }
    return instance;
    }

  public native void DeleteConversationResult(int i32Ref, int i32DeleteConversationResult);

  public native void DeleteMessageResult(int i32Ref, int i32DeleteMessageResult);

  public native void GetAllConversationsResult(int i32Ref, int i32GetAllConversationResult, Conversation[] aoConversations);

  public native void GetMessageResult(int i32Ref, int i32GetMessageResult, MessageInfo oMessageInfo, MessageData oMessageData);

  public native void GetMessagesResult(int i32Ref, int i32GetMessagesResult, MessageInfo[] aoMessageInfos, MessageData[] aoMessageData);

  public native void GetUnreadMessageCountResult(int i32Ref, int i32GetUnreadMessageResult, int UnreadMessageCount);

  public native void InsertMessageResult(int i32Ref, int i32InsertMessageResult);

  public native void UpdateMessageResult(int i32Ref, int i32UpdateMessageResult);

  public native void UpdateMessageStatusResult(int i32Ref, int i32UpdateMessageStatusResult);
  }
