/*
 * Mutable record of one message with public fields. Both constructors, and any later update, go
 * through SetMessage, which writes every field at once.
 */
package GarleLin.Notibox;

public class NotiboxMessage {
	public long m_OuboxModifiedTimeStamp;
	public long m_MessageStatusCreatedTimestamp;
	public int m_MessageSatusID;
	public String m_MessageContent;
	public int m_OutboxStatus;
	public String m_Username;
	public boolean m_bSelected;

	public NotiboxMessage() {
		// Defaults: zero timestamps, status ID and outbox status, empty content and username, not
		// selected.
		SetMessage(0, 0, "", 0, 0, "", false);
	}

	/**
	 * TimeStamp becomes m_MessageStatusCreatedTimestamp, and a message made this way always starts
	 * unselected.
	 */
	public NotiboxMessage(long TimeStamp, int MessageSatusID, String MessageContent, long OuboxModifiedTimeStamp, int OutboxStatus, String Username) {
		SetMessage(TimeStamp, MessageSatusID, MessageContent, OuboxModifiedTimeStamp, OutboxStatus, Username, false);
	}

	/**
	 * The first long is the status creation time and the fourth is the outbox modified time;
	 * swapping them stores the wrong times without any error.
	 */
	public void SetMessage(long TimeStamp, int MessageSatusID, String MessageContent, long OuboxModifiedTimeStamp, int OutboxStatus, String Username, boolean bSelected) {
		this.m_MessageStatusCreatedTimestamp = TimeStamp;
		this.m_MessageSatusID = MessageSatusID;
		this.m_MessageContent = MessageContent;
		this.m_OuboxModifiedTimeStamp = OuboxModifiedTimeStamp;
		this.m_OutboxStatus = OutboxStatus;
		this.m_Username = Username;
		this.m_bSelected = bSelected;
	}
}
