/*
 * Tests SmsStorage, which runs SMS database work and answers through a ResultCallback with the tag
 * the caller gave. Answers queues each callback as its tag followed by its results, and all
 * fetches every stored message through getAllSms. setUp deletes the "SmsData" database so that
 * each test starts empty or from a hand-built older schema. The tests cover the round trip of
 * insert, update, list and delete, which messages insert actually writes, and the upgrade of a
 * version-3 table.
 */
package app.callcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.callcontrol.SmsStorage.SmsField;
import app.callcontrol.SmsStorage.SmsMessage;
import app.callcontrol.SmsStorage.SmsMessage.Direction;
import app.callcontrol.SmsStorage.SmsMessage.SmsResult;
import shared.MobileVoip.PhoneNumber;
import shared.MobileVoip.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class SmsStorageTest
{
	/** Each answer as {tag, result...}, in the order they come. */
	static class Answers implements ResultCallback
	{
		/**
		 * Filled by the storage's callbacks, which may come from another thread; the blocking
		 * queue lets the test wait.
		 */
		private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

		public void onIntResult(Object tag, int result) { queue.add(new Object[]{tag, result}); }
		public void onFlagResult(Object tag, boolean result) { queue.add(new Object[]{tag, result}); }
		public void onListResult(Object tag, ArrayList<SmsMessage> result) { queue.add(new Object[]{tag, result}); }
		/**
		 * This callback is the only one that gives three elements: tag, ok and the new row id.
		 */
		public void onIdResult(Object tag, boolean ok, long id) { queue.add(new Object[]{tag, ok, id}); }

		/**
		 * Waits up to 10 s and fails with "answered" if no callback has come.
		 */
		Object[] next() throws InterruptedException
		{
			Object[] answer = queue.poll(10, TimeUnit.SECONDS);
			assertNotNull("answered", answer);
			return answer;
		}

		/**
		 * Element 1 of the answer is the list; the "all" tag is not checked.
		 */
		@SuppressWarnings("unchecked")
		ArrayList<SmsMessage> all(SmsStorage storage) throws InterruptedException
		{
			storage.getAllSms("all", this);
			return (ArrayList<SmsMessage>) next()[1];
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final Answers answers = new Answers();
	private SmsStorage storage;

	@Before
	public void setUp()
	{
		// Storage is built right after the delete, yet the version-3 test writes the old file
		// later and still sees it upgraded, so that test relies on the database being opened only
		// at the first request.
		context.deleteDatabase("SmsData");
		storage = new SmsStorage(context, answers);
	}

	private static SmsMessage outgoing(String number, long when, String text)
	{
		return new SmsMessage(new PhoneNumber(number), new Date(when), text, SmsResult.sendRequestSuccess, Direction.outgoing);
	}

	/**
	 * Asserts that the insert succeeded and returns the row id from onIdResult.
	 */
	private long insert(SmsMessage message) throws InterruptedException
	{
		storage.insertSms("insert", message);
		Object[] answer = answers.next();
		assertEquals(true, answer[1]);
		return (Long) answer[2];
	}

	@Test
	public void smsRoundTrip() throws Exception
	{
		SmsMessage first = outgoing("+31 (6) 1234-5678", 1000, "hello");
		// The id is stored back on the message so the later update can find its row; messageId is
		// an int, hence the cast.
		first.messageId = (int) insert(first);
		long secondId = insert(outgoing("555-0100", 2000, "later"));

		first.text = "hello again";
		first.phone = new PhoneNumber("+31 (6) 9999-0000");
		// Only the text and the number (bnr) are written; other fields keep their stored values.
		storage.updateSms("update", first, new SmsField[]{SmsField.message, SmsField.bnr});
		assertArrayEquals(new Object[]{"update", true}, answers.next());

		// Newest first: "later" (2000) comes before the first message (1000), which keeps its id
		// and direction.
		ArrayList<SmsMessage> all = answers.all(storage);
		assertEquals(2, all.size());
		assertEquals("later", all.get(0).text);
		assertEquals(first.messageId, all.get(1).messageId);
		assertEquals("hello again", all.get(1).text);
		assertEquals(Direction.outgoing, all.get(1).direction);

		// the update keeps the number in the form that delete looks for
		storage.deleteSmsByNumber("byNumber", new PhoneNumber("+31 (6) 9999-0000"));
		// One row matches the updated number.
		assertArrayEquals(new Object[]{"byNumber", 1}, answers.next());
		storage.deleteSmsById("byId", secondId);
		assertArrayEquals(new Object[]{"byId", 1}, answers.next());
		assertEquals(0, answers.all(storage).size());
	}

	@Test
	public void onlyNewOutgoingMessagesAreWrittenAndOnlyStoredOnesUpdated() throws Exception
	{
		// An incoming message is answered true but not written.
		storage.insertSms("incoming", new SmsMessage(new PhoneNumber("123456"), new Date(), "hi",
				SmsResult.receiveSuccess, Direction.incomming));
		assertArrayEquals(new Object[]{"incoming", true}, answers.next());
		// A message that already has an id (7) is also answered true and not written, so the table
		// stays empty.
		SmsMessage stored = new SmsMessage(7, new PhoneNumber("123456"), new Date(), "hi", SmsResult.unknown, Direction.outgoing);
		storage.insertSms("stored", stored);
		assertArrayEquals(new Object[]{"stored", true}, answers.next());
		assertEquals(0, answers.all(storage).size());

		// A message without an id is refused, and so is id 7, because it has no row.
		storage.updateSms("neverStored", outgoing("123456", 1, "x"), new SmsField[]{SmsField.message});
		assertArrayEquals(new Object[]{"neverStored", false}, answers.next());
		storage.updateSms("noRow", stored, new SmsField[]{SmsField.message});
		assertArrayEquals(new Object[]{"noRow", false}, answers.next());
	}

	@Test
	public void version3TableIsUpgradedWithRowsKeptAsOutgoing() throws Exception
	{
		// The directory is created first because openOrCreateDatabase on a path does not create
		// it.
		context.getDatabasePath("SmsData").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("SmsData"), null);
		old.execSQL("create table sms (_id integer primary key autoincrement, bnr text not null, "
				+ "date long not null, sms text not null, result integer not null)");
		old.execSQL("insert into sms (bnr, date, sms, result) values (?, ?, ?, ?)", new Object[]{"0612345678", 5000, "old", 2});
		old.setVersion(3);
		old.close();

		// The first request opens the file and upgrades it; the old row keeps its text and raw
		// number, and the assertions expect result 2 to read back as sendResponseSuccess and the
		// direction to be outgoing.
		ArrayList<SmsMessage> all = answers.all(storage);
		assertEquals(1, all.size());
		assertEquals("old", all.get(0).text);
		assertEquals("0612345678", all.get(0).phone.getRawNumber());
		assertEquals(SmsResult.sendResponseSuccess, all.get(0).result);
		assertEquals(Direction.outgoing, all.get(0).direction);
	}
}
