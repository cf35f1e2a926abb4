package app.callcontrol;

/**
 * Messaging over the VoIP account.
 */
public class Messaging {
    /**
     * A message sent over the VoIP account, as observed by a CallHistoryView.
     */
    public static class SmsMessage {
    }
}
