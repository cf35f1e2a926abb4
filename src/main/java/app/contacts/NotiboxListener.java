package app.contacts;

import GarleLin.Notibox.NotiboxMessage;

import java.util.ArrayList;

/**
 * Callbacks for the message box: loading, unread count, new messages, loading state and errors.
 */
public interface NotiboxListener {
    void onMessagesLoaded(ArrayList<NotiboxMessage> messages);
    void onUnreadCount (int total);
    void onMessageReceived(NotiboxMessage message, boolean isEncrypted);
    void onLoadingChanged(boolean isLoading);
    void onError(int result);
}
