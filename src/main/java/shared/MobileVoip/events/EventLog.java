/*
 * Records application events in a SQLite table through one background writer thread. start creates
 * the table if it is missing and launches the thread. log and enqueue put records on the writer's
 * queue; the writer traces each record, passes it to a snapshot of the registered listeners,
 * inserts it and periodically trims old rows. stop queues a marker record that ends the writer
 * after everything queued before it, while getRecentEvents reads on the caller's thread through
 * its own database handle.
 */
package shared.MobileVoip.events;

import GarleLin.CLock;

import app.core.util.AppLog;
import app.core.util.LockTracer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class EventLog
{
	public enum EventType
	{
		/**
		 * These numbers are what the type column stores; fromCode maps them back.
		 */
		Application(0),
		Connectivity(1),
		Phone(2),
		User(3),
		Creation(4),
		VoipOut(5),
		P2P(6),
		C2DM(7),
		VCCB(8),
		Unspecified(404);

		private final int code;

		private EventType(final int code)
		{
			this.code = code;
		}

		public int getValue()
		{
			return code;
		}

		public String getName()
		{
			switch (code)
			{
				case 0:
					return "APP";
				case 1:
					return "CON";
				case 2:
					return "PHN";
				case 3:
					return "USR";
				case 4:
					return "CRT";
				case 5:
					return "VOP";
				case 6:
					return "P2P";
				case 7:
					return "C2D";
				case 8:
					return "VCB";
				// Unspecified (404) has no short name of its own and falls here.
				default:
					return "???";
			}
		}

		public static EventType fromCode(final int code)
		{
			switch (code)
			{
				case 0:
					return Application;
				case 1:
					return Connectivity;
				case 2:
					return Phone;
				case 3:
					return User;
				case 4:
					return Creation;
				case 5:
					return VoipOut;
				case 6:
					return P2P;
				case 7:
					return C2DM;
				case 8:
					return VCCB;
				// Any code outside 0 to 8 becomes Unspecified, so 404 maps back correctly as well.
				default:
					return Unspecified;
			}
		}
	}

	private class EventWriter implements Runnable
	{
		private LinkedBlockingQueue<EventRecord> queue;
		private boolean running;

		/**
		 * Compared by identity in run, so only this exact object stops the writer.
		 */
		public final EventRecord poisonPill;

		public EventWriter()
		{
			queue = new LinkedBlockingQueue<EventRecord>();
			running = true;
			this.poisonPill = new EventRecord(null, 0, null);
		}

		public void enqueue(final EventRecord entry)
		{
			// Once running is false, after the marker or after a failure in run, new records are
			// dropped.
			if (entry != null && running)
				queue.add(entry);
		}

		public void stop()
		{
			queue.add(poisonPill);
		}

		@Override
		public void run()
		{
			SQLiteDatabase db = null;

			try
			{
				db = openDatabase();

				running = true;

				ContentValues values;
				int eventUpdateCounter = 0;

				while (running)
				{
					EventRecord entry = queue.take();

					if (entry == poisonPill)
					{
						running = false;
						continue;
					}

					CLock.getInstance().myLock();
					try
					{
						LockTracer.trace(this, "run - %s, %s, %s",
								DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(entry.time),
								entry.type,
								entry.info);
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}

					// Listeners run on this writer thread before the insert. The copy means
					// listeners added or removed meanwhile do not affect this pass, and an
					// exception thrown by a listener ends the writer through the outer catch.
					EventListener[] listeners = snapshotListeners();

					for (EventListener listener : listeners)
						listener.onEvent(entry);

					values = new ContentValues();
					values.put("whn", entry.time.getTime());
					values.put("type", entry.type.getValue());
					values.put("info", entry.info);

					// insert returns -1 on error, which makes removeUidLessThan negative, so the
					// trim below deletes nothing.
					final long lastId = db.insert("events", null, values);

					// after more than 50 inserts, we will delete everything
					// smaller than the current event by > than 100 rows
					if (++eventUpdateCounter > 50)
					{
						// The counter is incremented before the comparison, so trimming runs on
						// every 51st insert. Because id is INTEGER PRIMARY KEY it is the rowid:
						// with lastId 151, rows below 51 are deleted and rows 51 to 151, 101 in
						// all, remain.
						eventUpdateCounter = 0;

						final long removeUidLessThan = lastId - 100;

						final int deleteCount = db.delete("events", "rowid < " + Long.toString(removeUidLessThan), null);

						CLock.getInstance().myLock();
						try
						{
							LockTracer.trace(this, "run - deleting %d logs old than %d",
									deleteCount,
									removeUidLessThan);
						}
						finally
						{
							CLock.getInstance().myUnlock();
						}
					}
				}
			}
			catch (Throwable err)
			{
                // A failure ends the loop and clears running, so later records are no longer
                // queued.
                AppLog.error("MobileVoip", "", err);
				running = false;
			}
			finally
			{
				if (db != null)
				{
					db.close();
				}
			}
		}
	}

	public class EventRecord
	{
		public Date time;
		public EventType type;
		public String info;

		private void setFields(final int localId, final Date time, final EventType type, final String info)
		{
			this.time = time;
			this.type = type;
			this.info = info;
		}

		/**
		 * Stamps the current time at creation, before the record waits in the queue.
		 */
		public EventRecord(final EventType type, final String info)
		{
			setFields(-1, new Date(), type, info);
		}

		public EventRecord(final int uid,
						   final Date when,
						   final int type,
						   final String info)
		{
			setFields(uid,
					when,
					EventType.fromCode(type),
					info);
		}

		public EventRecord(final Date when,
						   final int type,
						   final String info)
		{
			setFields(-1,
					when,
					EventType.fromCode(type),
					info);
		}
	}

	public interface EventListener
	{
		void onEvent(final EventRecord record);
	}

	private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();

	public static final EventLog INSTANCE = new EventLog();

	private EventWriter writer = new EventWriter();
	private Thread writerThread = null;
	private Context appcontext;

	/**
	 * Copies under the same lock that addListener and removeListener use.
	 */
	private EventListener[] snapshotListeners()
	{
		synchronized (listeners)
		{
			EventListener[] result = new EventListener[listeners.size()];

			return listeners.toArray(result);
		}
	}

	private SQLiteDatabase openDatabase()
	{
		// Every call opens a fresh handle, and each caller closes its own in a finally block.
		return appcontext.openOrCreateDatabase("scydoDbs", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
	}

	public void enqueue(final EventRecord event)
	{
		// Records logged before start or after stop are dropped.
		if (writerThread != null)
			this.writer.enqueue(event);
	}

	public void log(final EventType type, final String info)
	{
		AppLog.info("EVENTDBS", "[EventDbs::Add] info: " + info);

		this.enqueue(new EventRecord(type, info));
	}

	public void addListener(final EventListener item)
	{
		synchronized (listeners)
		{
			this.listeners.add(item);
		}
	}

	public ArrayList<EventRecord> getRecentEvents(final int limit)
	{
		SQLiteDatabase db = null;

		ArrayList<EventRecord> result = new ArrayList<EventRecord>();

		try
		{
			db = openDatabase();

			// The table argument carries the ORDER BY and LIMIT clauses, which land after FROM in
			// the generated select, so the newest rows by id come first; a limit of 20 gives
			// "LIMIT 20".
			Cursor cursor = db.query(
					"events ORDER BY id desc LIMIT " + Integer.toString(limit) + ";",
					null,
					null,
					null,
					null,
					null,
					null);

			final int uidColumn = cursor.getColumnIndex("id");
			final int whnColumn = cursor.getColumnIndex("whn");
			final int typeColumn = cursor.getColumnIndex("type");
			final int infoColumn = cursor.getColumnIndex("info");

			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					final int uid = cursor.getInt(uidColumn);
					final long when = cursor.getLong(whnColumn);
					final int type = cursor.getInt(typeColumn);
					final String info = cursor.getString(infoColumn);

					result.add(new EventRecord(
							uid,
							new Date(when),
							type,
							info));
				}
				while (cursor.moveToNext());
			}

			cursor.close();

			// An empty table yields an empty list; null is returned only when the query or the
			// reading fails.
			return result;
		}
		catch (Throwable err)
		{
            AppLog.error("MobileVoip", "", err);
			return null;
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}

	public void removeListener(final EventListener item)
	{
		synchronized (listeners)
		{
			this.listeners.remove(item);
		}
	}

	public void start(final Context applicationContext)
	{
		// Only the first call made while no writer thread exists does anything; the context is
		// kept for every later openDatabase call.
		if (writerThread == null)
		{
			this.appcontext = applicationContext;

			SQLiteDatabase db = null;

			try
			{
				db = openDatabase();

				String schema = "";

				schema += "CREATE TABLE IF NOT EXISTS events (";
				schema += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
				schema += "whn TIMESTAMP, ";
				schema += "type INTEGER, ";
				schema += "info VARCHAR ";
				schema += ");";

				db.execSQL(schema);
			}
			catch (Throwable err)
			{
                // A schema failure is logged, but the writer thread is still started below.
                AppLog.error("MobileVoip", "", err);
			}
			finally
			{
				if (db != null)
				{
					try
					{
						db.close();
					}
					catch (Throwable err)
					{
                        AppLog.error("MobileVoip", "", err);
					}
				}
			}

			writerThread = new Thread(writer);
			writerThread.start();
		}
	}

	/**
	 * After stop, writerThread is null, so start would launch a new thread on the same writer,
	 * whose queue may still hold the stop marker.
	 */
	public void stop()
	{
		// The marker joins the back of the queue, so records already queued are still written
		// before the writer exits and closes its database.
		writer.stop();
		writerThread = null;
	}
}
