/*
 * Tests the worker that runs notibox store operations off the caller's thread and reports each
 * result to a NotiboxListener. Answers records every callback together with the thread that made
 * it; next waits for one answer and then joins that thread, so calls never overlap on the shared
 * database helper. setUp clears rows that earlier tests may have left. The tests cover insert,
 * update, read order and delete counts, refusal of a duplicate status id and of updates to rows
 * that are not stored, and the upgrade of a version-1 table.
 */
package app.callcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount.OutboxStatus;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.contacts.NotiboxListener;
import app.contacts.storage.NotiboxDbHelper;
import app.contacts.storage.NotiboxStore;

@RunWith(RobolectricTestRunner.class)
public class NotiboxDbWorkerTest
{
	/** Each answer as {callback name, value}, in the order they come. */
	static class Answers implements NotiboxListener
	{
		/**
		 * Filled from worker threads; the blocking queue lets the test thread wait for the next
		 * answer.
		 */
		private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
		/**
		 * Holds the thread of each answer, in the same order as the queue.
		 */
		private final LinkedBlockingQueue<Thread> workers = new LinkedBlockingQueue<Thread>();

		public void onMessagesLoaded(ArrayList<NotiboxMessage> messages) { workers.add(Thread.currentThread()); queue.add(new Object[]{"loaded", messages}); }
		public void onMessageDeleted(int deletedCount) { workers.add(Thread.currentThread()); queue.add(new Object[]{"deleted", deletedCount}); }
		public void onMessageInserted(NotiboxMessage message, boolean ok) { workers.add(Thread.currentThread()); queue.add(new Object[]{"inserted", ok}); }
		public void onMessageUpdated(boolean ok) { workers.add(Thread.currentThread()); queue.add(new Object[]{"updated", ok}); }
		public void onMessagesDeleted(int deletedCount) { workers.add(Thread.currentThread()); queue.add(new Object[]{"deletedByKey", deletedCount}); }

		/**
		 * Fails with "answered" if nothing arrives within 10 s. The join is also bounded, and it
		 * does not fail if the thread is still alive after 10 s.
		 */
		Object[] next() throws InterruptedException
		{
			Object[] answer = queue.poll(10, TimeUnit.SECONDS);
			assertNotNull("answered", answer);
			// the task closes the shared helper after answering: let it finish before the next one
			workers.take().join(10000);
			return answer;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final Answers answers = new Answers();
	private final NotiboxDbWorker worker = new NotiboxDbWorker(context, answers);

	@Before
	public void setUp()
	{
		// the helper is one per process and may hold rows of an earlier test
		NotiboxStore store = new NotiboxStore(context);
		store.open();
		// Calls deleteByStatus for each id from 1 to 3, inside the store's open and close.
		for (int id = 1; id <= 3; id++)
			store.deleteByStatus(id);
		store.close();
	}

	/**
	 * The status id is the message's key here, the text is "text " plus that id, the owner is
	 * always "user", and the outbox status is stored by its id.
	 */
	private static NotiboxMessage message(long created, int statusId, OutboxStatus status)
	{
		return new NotiboxMessage(created, statusId, "text " + statusId, 0, status.getId(), "user");
	}

	@Test
	public void messageBoxRoundTrip() throws Exception
	{
		NotiboxMessage older = message(1000, 1, OutboxStatus.New);
		worker.insertMessage(older);
		assertArrayEquals(new Object[]{"inserted", true}, answers.next());
		worker.insertMessage(message(2000, 2, OutboxStatus.Unread));
		assertArrayEquals(new Object[]{"inserted", true}, answers.next());

		worker.updateMessage(older, OutboxStatus.Read);
		assertArrayEquals(new Object[]{"updated", true}, answers.next());
		// The list is newest first: the message created at 2000 (status id 2) comes before the one
		// created at 1000, which now shows the Read status from the update.
		worker.getMessages("user");
		@SuppressWarnings("unchecked")
		ArrayList<NotiboxMessage> all = (ArrayList<NotiboxMessage>) answers.next()[1];
		assertEquals(2, all.size());
		assertEquals(2, all.get(0).m_MessageSatusID);
		assertEquals("text 1", all.get(1).m_MessageContent);
		assertEquals(OutboxStatus.Read.getId(), all.get(1).m_OutboxStatus);

		// deleteMessagesByKey deletes the key's rows, and each delete hands on the rows deleted
		worker.deleteMessagesByKey("user");
		// Both rows belong to "user", so 2 are deleted.
		assertArrayEquals(new Object[]{"deletedByKey", 2}, answers.next());
		worker.deleteMessage(older);
		// The older row is already gone, so the delete still answers, with 0.
		assertArrayEquals(new Object[]{"deleted", 0}, answers.next());
	}

	@Test
	public void duplicateStatusIdAndUnstoredMessageAreRefused() throws Exception
	{
		worker.insertMessage(message(1000, 3, OutboxStatus.New));
		assertArrayEquals(new Object[]{"inserted", true}, answers.next());
		// A second insert with the same status id is refused even though its creation time
		// differs.
		worker.insertMessage(message(3000, 3, OutboxStatus.New));
		assertArrayEquals(new Object[]{"inserted", false}, answers.next());
		// Status id 2 was never stored in this test, and -1 never is, so both updates report
		// false.
		worker.updateMessage(message(1000, 2, OutboxStatus.New), OutboxStatus.Read);
		assertArrayEquals(new Object[]{"updated", false}, answers.next());
		worker.updateMessage(message(1000, -1, OutboxStatus.New), OutboxStatus.Read);
		assertArrayEquals(new Object[]{"updated", false}, answers.next());
	}

	@Test
	public void version1TableGainsTheUserColumn() throws Exception
	{
		// Uses the same helper singleton as the worker. Closing it and deleting the file lets the
		// test put a version-1 table without the user column in its place.
		NotiboxDbHelper helper = NotiboxDbHelper.getInstance(context);
		String path = helper.getWritableDatabase().getPath();
		helper.close();
		SQLiteDatabase.deleteDatabase(new java.io.File(path));
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE notibox_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, massagestatusid INTEGER DEFAULT 0, "
				+ "created LONG NOT NULL, received LONG NOT NULL, content TEXT, status INTEGER DEFAULT 0)");
		old.setVersion(1);
		old.close();

		// The worker's insert reopens the helper, which upgrades the old table; reading
		// lc_username back as "user" shows that the column exists and that the insert filled it.
		worker.insertMessage(message(1000, 1, OutboxStatus.New));
		assertArrayEquals(new Object[]{"inserted", true}, answers.next());
		Cursor cursor = helper.getReadableDatabase().rawQuery("select lc_username from notibox_table", null);
		assertTrue(cursor.moveToFirst());
		assertEquals("user", cursor.getString(0));
		cursor.close();
		// Closed so that later tests open the database afresh.
		helper.close();
	}
}
