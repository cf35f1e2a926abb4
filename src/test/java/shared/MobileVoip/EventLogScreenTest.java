/*
 * Checks the EventLog screen against the shared event store. Records logged before the screen
 * opens are listed newest first. A record logged while it is open is added at the top with the
 * user title, its text and a magenta background. Waiter listeners let the test wait until the
 * store has handled each log call, because a record may reach the table later.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shared.MobileVoip.events.EventLog.EventRecord;
import shared.MobileVoip.events.EventLog.EventType;
import shared.MobileVoip.events.EventLogTest.Waiter;

@RunWith(RobolectricTestRunner.class)
public class EventLogScreenTest
{
	/**
	 * Fully qualified because EventLog in this package is the screen class.
	 */
	private static final shared.MobileVoip.events.EventLog STORE = shared.MobileVoip.events.EventLog.INSTANCE;

	@Test
	public void listsStoredEventsAndPutsANewOneOnTop() throws Exception
	{
		// Waiting for the marker, logged second, makes sure "stored before" was handled first.
		Waiter stored = new Waiter("stored marker");
		STORE.addListener(stored);
		STORE.log(EventType.Connectivity, "stored before");
		STORE.log(EventType.Connectivity, "stored marker");
		stored.await();
		STORE.removeListener(stored);

		ActivityController<EventLog> controller = Robolectric.buildActivity(EventLog.class,
				new Intent(RuntimeEnvironment.getApplication(), EventLog.class)).setup();
		EventLog screen = controller.get();
		ListAdapter adapter = screen.getListView().getAdapter();
		// Counted before the live record, so that exactly one row must be added.
		int before = adapter.getCount();
		// the marker itself may still be on its way to the table
		String top = ((EventRecord) adapter.getItem(0)).info;
		assertEquals("stored before", top.equals("stored marker") ? ((EventRecord) adapter.getItem(1)).info : top);

		// the screen listens first, so when this listener hears the record the screen has posted it
		Waiter live = new Waiter("while open");
		STORE.addListener(live);
		STORE.log(EventType.User, "while open");
		live.await();
		STORE.removeListener(live);
		// Runs the tasks posted to the main looper, so the adapter holds the new row before it is
		// counted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(before + 1, adapter.getCount());
		View row = adapter.getView(0, null, screen.getListView());
		// A User record gets the title "USR", and its row background must be magenta.
		assertEquals("USR", ((TextView) row.findViewById(MobileApplication.eventLogTitleId)).getText().toString());
		assertEquals("while open", ((TextView) row.findViewById(MobileApplication.eventLogMessageId)).getText().toString());
		assertEquals(Color.MAGENTA, ((ColorDrawable) row.findViewById(MobileApplication.eventLogLayoutId).getBackground()).getColor());
		controller.pause().stop().destroy();
	}
}
