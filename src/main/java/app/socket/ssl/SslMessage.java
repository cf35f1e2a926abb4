/*
 * Carries one command to SslThread's queue; for eWrite, data holds the bytes and length counts the
 * valid ones.
 */
package app.socket.ssl;

public class SslMessage {
    public MessageType type;
    public int length;
    public byte[] data;

    public enum MessageType {
        eOpen,
        eWrite,
        eCancel,
        eClose,
        eReportError
    }

    public SslMessage() {
        data = new byte[256];
    }

    /**
     * Grows the buffer only when it is too small; a 100-byte send reuses the 256-byte array.
     */
    public void setData(byte[] newData) {
        if (data.length < newData.length) {
            data = newData.clone();
        }
        System.arraycopy(newData, 0, data, 0, newData.length);
        this.length = newData.length;
    }
}
