/*
 * Stores SMS messages with SmsStorage, then reads them back through the app's ConversationManager.
 * It checks how messages are grouped into conversations by phone number, named after a device
 * contact, ordered by their newest message and filtered by a query. A fake contacts provider
 * supplies one contact. The callback puts each answer with its tag on a queue, which next() takes
 * from in arrival order.
 */
package app.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.callcontrol.ConversationManager.Conversation;
import app.callcontrol.SmsStorage.SmsMessage;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PhoneNumber;

@RunWith(RobolectricTestRunner.class)
public class ConversationManagerTest
{
	/** The device contacts: one contact with one phone row. */
	public static class Contacts extends ContentProvider
	{
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Every query gets this same one row whatever its selection, so only numbers that
			// match 06-12345678 get a contact name.
			MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.STARRED});
			cursor.addRow(new Object[]{"06-12345678", "1", "Alice", "0"});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Answers may come on other threads, and the blocking queue hands them to the test thread.
	 */
	private final LinkedBlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
	private final ConversationManager.ConversationCallback callback = new ConversationManager.ConversationCallback()
	{
		public void onConversations(Object tag, boolean success, ArrayList<Conversation> conversations)
		{
			answers.add(new Object[]{tag, conversations});
		}
	};

	@SuppressWarnings("unchecked")
	private ArrayList<Conversation> next(Object tag) throws InterruptedException
	{
		// Waits up to 10 s. Checking the tag means answers must arrive in the order they were
		// requested.
		Object[] answer = answers.poll(10, TimeUnit.SECONDS);
		assertNotNull("answered", answer);
		assertEquals(tag, answer[0]);
		return (ArrayList<Conversation>) answer[1];
	}

	private static String texts(Conversation conversation)
	{
		StringBuilder result = new StringBuilder();
		for (SmsMessage message : conversation.getMessages())
			result.append(message.text).append(' ');
		// Joins the message texts in the conversation's order with spaces, giving for example "a1
		// a2".
		return result.toString().trim();
	}

	@Test
	public void conversationsAreGroupedByNumberAndNamedAfterTheContact() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Removes any SmsData database left from earlier runs, so only this test's messages are
		// counted.
		context.deleteDatabase("SmsData");
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		SmsStorageTest.Answers stored = new SmsStorageTest.Answers();
		SmsStorage storage = new SmsStorage(context, stored);
		// Each row holds a number, a send time in ms and a text. The first and third numbers are
		// written differently, but both carry the digits of Alice's number.
		String[][] rows = {{"+31 6 1234 5678", "1000", "a1"}, {"555 0100", "2000", "b1"}, {"0612345678", "3000", "a2"}};
		for (String[] row : rows)
		{
			storage.insertSms("insert", new SmsMessage(new PhoneNumber(row[0]), new Date(Long.parseLong(row[1])), row[2],
					SmsMessage.SmsResult.sendRequestSuccess, SmsMessage.Direction.outgoing));
			// Each insert's answer is taken before the next insert starts.
			stored.next();
		}

		ConversationManager manager = MobileApplication.instance.callHandler.getConversationManager();
		manager.getConversations("first", callback);
		// Two requests made back to back are both answered, with equal lists.
		manager.getConversations("second", callback);
		ArrayList<Conversation> conversations = next("first");
		assertEquals(conversations, next("second"));

		// Alice's conversation holds a1 then a2 and comes first, because its last message at 3000
		// ms is newer than the 2000 ms of 555 0100. That number has no contact, so its
		// conversation is named by the number as stored.
		assertEquals(2, conversations.size());
		assertEquals("Alice", conversations.get(0).getDisplayName());
		assertEquals("a1 a2", texts(conversations.get(0)));
		// The conversation matches the same digits in international form, but not another number.
		assertTrue(conversations.get(0).matchesNumber(new PhoneNumber("+31612345678")));
		assertFalse(conversations.get(0).matchesNumber(new PhoneNumber("5550100")));
		assertEquals("555 0100", conversations.get(1).getDisplayName());

		// digits that are only a suffix of four join no conversation
		storage.insertSms("insert", new SmsMessage(new PhoneNumber("5678"), new Date(4000), "c1",
				SmsMessage.SmsResult.sendRequestSuccess, SmsMessage.Direction.outgoing));
		stored.next();
		manager.refreshConversations("refresh", callback);
		conversations = next("refresh");
		// The 5678 conversation is listed first because its message at 4000 ms is the newest.
		// Alice's stays second with her two texts unchanged.
		assertEquals(3, conversations.size());
		assertEquals("5678", conversations.get(0).getDisplayName());
		assertEquals("a1 a2", texts(conversations.get(1)));

		// a query is answered with its matching conversations only
		ArrayList<PhoneNumber> query = new ArrayList<PhoneNumber>();
		query.add(new PhoneNumber("555 0100"));
		// Only conversations that match a number in the list are returned.
		manager.getConversationsFor("query", callback, query);
		conversations = next("query");
		assertEquals(1, conversations.size());
		assertEquals("555 0100", conversations.get(0).getDisplayName());
	}
}
