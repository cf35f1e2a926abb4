package GarleLin.Chat;

/**
 * Java implementation of Chat.
 */
public class Chat implements GarleLin.Chat.NativeChat
  {
  /**
   * Singleton instance.
   */
  private static Chat instance = null;

  /**
   * Private constructor.
   */
  private Chat()
    {
    }

  /**
   * @return Singleton instance of chat.
   */
  public static Chat getInstance()
    {
    // Lazily created without synchronization.
    if (null == instance)
      {
      instance = new Chat();
      }
    return instance;
    }

  @Override
  public native void Cancel(int i32RefNumberMain);

  @Override
  public native int DeleteConversation(String sOtherParty);

  /**
   * Delete a message.
   *
   * @param i64Ref Unique reference of the message.
   */
  public native int DeleteMessage(long i64Ref);

  @Override
  public native int GetConversations();

  @Override
  public native int GetMessages(String sOtherParty);

  @Override
  public native int GetUnreadMessageCount();

  @Override
  public native void MessageRead(long i64MessageRef, String sDate);

  @Override
  public native void SendTextMessage(long i64Ref, String sParty, String text);
  }
