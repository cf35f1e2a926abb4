package app.contacts;

import GarleLin.Notibox.NotiboxMessage;

import java.util.ArrayList;

/**
 * Callbacks for the message box: the messages loaded, and the result of each delete, insert and
 * update.
 */
public interface NotiboxListener {
    void onMessagesLoaded(ArrayList<NotiboxMessage> messages);
    void onMessageDeleted(int deletedCount);
    void onMessageInserted(NotiboxMessage message, boolean inserted);
    void onMessageUpdated(boolean updated);
    void onMessagesDeleted(int deletedCount);
}
