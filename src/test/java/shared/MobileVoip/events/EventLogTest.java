/*
 * Checks EventLog: records reach listeners, are stored behind the log call, and read back newest
 * first. Records logged before start or after stop are dropped, and old rows are pruned. Because
 * storing lags the log call, each test waits on a listener for a final marker record before it
 * reads.
 */
package shared.MobileVoip.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import shared.MobileVoip.events.EventLog.EventRecord;
import shared.MobileVoip.events.EventLog.EventType;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest
{
	/** Hears records until one with the given text arrives; the writer then has stored every earlier one. */
	public static class Waiter implements EventLog.EventListener
	{
		/**
		 * Filled by onEvent; the test reads it only after await returns.
		 */
		final List<String> heard = new ArrayList<String>();
		/**
		 * Counts down once, when the record named by last arrives.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		final String last;

		public Waiter(String last)
		{
			this.last = last;
		}

		@Override
		public synchronized void onEvent(EventRecord record)
		{
			heard.add(record.info);
			if (last.equals(record.info))
				done.countDown();
		}

		public void await() throws InterruptedException
		{
			// Fails the test if the marker is not heard within ten seconds.
			assertTrue("record " + last + " heard", done.await(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void logThenReadBackNewestFirst() throws Exception
	{
		// the application started the store
		Waiter waiter = new Waiter("marker");
		EventLog.INSTANCE.addListener(waiter);
		EventLog.INSTANCE.log(EventType.Phone, "first");
		EventLog.INSTANCE.log(EventType.User, "second");
		EventLog.INSTANCE.log(EventType.User, "marker");
		// "marker" is heard only after the writer stored the records before it
		waiter.await();
		EventLog.INSTANCE.removeListener(waiter);

		ArrayList<EventRecord> recent = EventLog.INSTANCE.getRecentEvents(3);
		// The marker may or may not be stored yet, so it is removed when present, which leaves the
		// two earlier records at the front.
		if (recent.get(0).info.equals("marker"))
			recent.remove(0);
		assertEquals("second", recent.get(0).info);
		assertEquals(EventType.User, recent.get(0).type);
		assertEquals("first", recent.get(1).info);
		// The Phone type's name is "PHN".
		assertEquals("PHN", recent.get(1).type.getName());
		assertEquals("[first, second, marker]", waiter.heard.toString());
	}

	@Test
	public void recordsBeforeStartAndAfterStopAreDropped() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		EventLog log = new EventLog();
		Waiter waiter = new Waiter("marker");
		log.addListener(waiter);

		log.log(EventType.Application, "early");
		log.start(context);
		log.log(EventType.Application, "kept");
		// listeners hear a record before it is stored: "marker" is heard once "kept" is stored
		log.log(EventType.Application, "marker");
		waiter.await();
		log.stop();
		log.log(EventType.Application, "late");

		ArrayList<String> stored = new ArrayList<String>();
		for (EventRecord record : log.getRecentEvents(10))
			stored.add(record.info);
		// Neither "early" nor "late" reached the listener, so such records are dropped before
		// anyone hears them.
		assertEquals("[kept, marker]", waiter.heard.toString());
		assertTrue(stored.contains("kept"));
		assertTrue(!stored.contains("early") && !stored.contains("late"));
	}

	@Test
	public void everyFiftyFirstInsertPrunesRowsMoreThanHundredBehind() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		EventLog log = new EventLog();
		log.start(context);
		Waiter waiter = new Waiter("last");
		log.addListener(waiter);
		// By the test name, inserts 51, 102 and 153 prune; if ids start at 1, the last prune
		// leaves n53 through n153.
		for (int i = 1; i <= 153; i++)
			log.log(EventType.Connectivity, "n" + i);
		log.log(EventType.Connectivity, "last");
		waiter.await();
		log.stop();

		// the 153rd insert deleted every row below its id minus 100: 101 rows are left
		ArrayList<EventRecord> all = log.getRecentEvents(1000);
		// "last" is insert 154, which prunes nothing, and it may not be stored yet.
		if (all.get(0).info.equals("last"))
			all.remove(0);
		assertEquals(101, all.size());
		assertEquals("n153", all.get(0).info);
		assertEquals("n53", all.get(100).info);
	}
}
