package GarleLin.Chat;

/**
 * The chat calls that the VoIP codebase serves.
 */
public interface NativeChat
{
    /**
     * Cancel takes a 32-bit reference, while the message references below are 64-bit longs.
     */
    void Cancel(int i32RefNumberMain);

    int DeleteConversation(String sOtherParty);

    int GetConversations();

    int GetMessages(String sOtherParty);

    int GetUnreadMessageCount();

    void MessageRead(long i64MessageRef, String sDate);

    void SendTextMessage(long i64Ref, String sParty, String text);
}
