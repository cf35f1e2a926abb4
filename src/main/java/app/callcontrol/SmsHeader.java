package app.callcontrol;

public class SmsHeader {
    /**
     * The success and queued values are accepted but not stored.
     */
    SmsHeader(boolean success, boolean queued, String sender, String recipient, String data) {
        this.sender = sender;
        this.recipient = recipient;
        this.body = data;
    }

    public String sender;
    public String recipient;
    public String body;
}
