/*
 * Callback that delivers a result code together with an array of NotiboxMessage entries.
 */
package GarleLin.Notibox;

public interface INotiboxMessage {

	void INotiboxMessagesResult(int resultCode, NotiboxMessage[] arrMessages);
}
