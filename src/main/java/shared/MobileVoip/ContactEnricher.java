/*
 * Keeps one entry of the app's MIME type for each distinct phone number of each named contact,
 * working on a background thread. The worker waits for a spaced update request and reads all phone
 * rows and app rows sorted by display name. It treats each run of rows with one name as a contact
 * and compares that contact's phone numbers with its app entries. From that it queues inserts,
 * deletes or a keep-together rule into a batch of content provider operations. A batch is applied
 * before it passes about 480 operations and again at the end, and each apply first waits out any
 * block.
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;

import app.core.util.AppLog;

import dellmont.SipGo.R;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Callers use start once, then update to request a run, block and unblock to hold the worker
 * before its next query or batch, and cancel to end it; only the worker thread runs
 * enrichContacts.
 */
public class ContactEnricher extends ContactWorker {

	private Context context = null;
	/**
	 * Guards updatePending and retryDelay and carries the update and cancel signals into
	 * waitOnUpdateSignal.
	 */
	private final Object updateLock = new Object();
	/**
	 * Volatile so the worker sees a cancel without taking a lock; read by the run loop and by
	 * checkBlock.
	 */
	private volatile boolean cancelled = false;
	private boolean updatePending = false;
	/**
	 * Guards blockReleased; unblock notifies on it and waitOnBlockReleaseSignal waits on it.
	 */
	private final Object blockLock = new Object();
	private volatile boolean blocked = false;
	/**
	 * Set by unblock and consumed by waitOnBlockReleaseSignal, so a release that lands before the
	 * worker starts waiting is not lost.
	 */
	private boolean blockReleased = false;
	/**
	 * Time of the last completed run, written only by the worker; at 0 the first request computes
	 * a negative wait and runs at once.
	 */
	private long lastRunTime = 0;
	/**
	 * Minimum spacing between runs in ms, adjusted after each wait by waitOnUpdateSignal.
	 */
	private long retryDelay = 10000L;
	private Thread worker;

	/**
	 * Per-group scan state: the raw and aggregate contact ids of the last phone row and last app
	 * row seen under the current name, cleared by resetState when the group ends.
	 */
	private String phoneRawId = null;
	private String sipRawId = null;
	private String phoneContactId = null;
	private String sipContactId = null;
	private String displayName = null;
	/**
	 * Name of the following cursor row, or empty when there is none; the group ends when it
	 * differs from displayName.
	 */
	private String nextDisplayName = null;

	/*
	 * Mirror the phone numbers of each contact as entries of the app's MIME type.
	 *
	 * If a contact has no entries of the app yet, a raw contact holding them is created
	 * in an "account" created for the app; otherwise the existing entries are added,
	 * removed or joined to the contact so that they match its phone numbers.
	 */
	private void enrichContacts() throws InvalidObjectException, InterruptedException {
		ContentResolver resolver = context.getContentResolver();
		final String sipAccountType = context.getString(R.string.AccountType);
		final String sipMimeType = context.getString(R.string.MimeType);
		final String sipAppName = context.getString(R.string.app_name);

		AccountManager accountManager = AccountManager.get(context.getApplicationContext());
		Account[] logins = accountManager.getAccountsByType(sipAccountType);
		int count = logins.length;
		ContentValues values = new ContentValues();

		// With no account of the app's type, one named after the app is created and its ungrouped
		// contacts are marked visible; logins is then read again so logins[0] exists for the raw
		// contact inserts below.
		if (count == 0) {
			// No account of the app's type exists yet; create it.
			Account login = new Account(sipAppName, sipAccountType);
			// A refused account stops the whole run with this exception, which the worker loop
			// logs.
			if (accountManager.addAccountExplicitly(login, "enrichContacts", null) == false) {
				throw (new InvalidObjectException("Unable to create account"));
			}
			ContentProviderClient client = resolver.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
			values.clear();
			values.put(ContactsContract.Settings.ACCOUNT_NAME, login.name);
			values.put(ContactsContract.Settings.ACCOUNT_TYPE, login.type);
			values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
			// The settings row is best effort: a missing client or a remote failure is passed over
			// and the run goes on.
			if (client != null) {
				try {
					client.insert(ContactsContract.Settings.CONTENT_URI.buildUpon().
							appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), values);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				client.release();
			}
			logins = accountManager.getAccountsByType(sipAccountType);
			// Turns on automatic sync of the account for the authority named by the app name
			// string.
			ContentResolver.setSyncAutomatically(login, sipAppName, true);
		}

		ArrayList<String> phoneNumbers = new ArrayList<>();
		ArrayList<String> sipNumbers = new ArrayList<>();
		ArrayList<String> insertNumbers = new ArrayList<>();
		ArrayList<String> deleteNumbers = new ArrayList<>();
		ArrayList<ContentProviderOperation> batchSet = new ArrayList<>();
		String colList[] = {ContactsContract.Data.MIMETYPE, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.DATA3, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME};
		int mimeColNo = -1;
		int rawContactIdColNo = -1;
		int numberColNo = -1;
		int data3ColNo = -1;
		int contactIdColNo = -1;
		int nameColNo = -1;
		Cursor c;

		// Waits out a block, and leaves by exception if cancelled, before the query starts.
		checkBlock();
		batchSet.clear();
		// Only phone rows and app rows are read; sorting by display name makes all rows with one
		// name adjacent, and the grouping below is by name rather than by contact id.
		c = resolver.query(
				ContactsContract.Data.CONTENT_URI,
				colList,
				ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +
						"' OR " + ContactsContract.Data.MIMETYPE + " = '" + sipMimeType + "'",
				null,
				ContactsContract.Data.DISPLAY_NAME + " ASC");
		if (c != null) {
			mimeColNo = c.getColumnIndex(colList[0]);
			rawContactIdColNo = c.getColumnIndex(colList[1]);
			numberColNo = c.getColumnIndex(colList[2]);
			data3ColNo = c.getColumnIndex(colList[3]);
			contactIdColNo = c.getColumnIndex(colList[4]);
			nameColNo = c.getColumnIndex(colList[5]);
		}
		resetState(phoneNumbers, sipNumbers);
		while ((c != null) && (c.moveToNext())) {
			// Peeks at the next row's name and steps back, so the loop still visits that row next;
			// a row whose own name is null is skipped without peeking.
			if (c.isLast() == false) {
				displayName = c.getString(nameColNo);
				if (displayName == null) continue;
				c.moveToNext();
				nextDisplayName = c.getString(nameColNo);
				if (nextDisplayName == null) nextDisplayName = "";
				c.moveToPrevious();
			} else {
				displayName = c.getString(nameColNo);
				nextDisplayName = "";
			}

			// Phone rows contribute their number and app rows contribute DATA3, the number they
			// mirror; the ids kept are those of the last row of each kind in the group.
			if (c.getString(mimeColNo).contentEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				phoneNumbers.add(c.getString(numberColNo));
				phoneRawId = c.getString(rawContactIdColNo);
				phoneContactId = c.getString(contactIdColNo);
			} else if (c.getString(mimeColNo).contentEquals(sipMimeType)) {
				sipNumbers.add(c.getString(data3ColNo));
				sipRawId = c.getString(rawContactIdColNo);
				sipContactId = c.getString(contactIdColNo);
			}

			if (nextDisplayName.contentEquals(displayName) == false) {
				// A group in which no phone or app row was recorded is dropped without changes.
				if ((phoneRawId == null) && (sipRawId == null)) {
					resetState(phoneNumbers, sipNumbers);
					continue;
				}

				// Lists might contain values multiple times if a number is associated
				// with two or more phone types; eliminate duplicates
				HashSet<String> noDupes = new HashSet<>();
				noDupes.addAll(phoneNumbers);
				phoneNumbers.clear();
				phoneNumbers.addAll(noDupes);

				insertNumbers.clear();
				deleteNumbers.clear();
				// Example: phone numbers A, B, A become A, B; with app entries B and C, C is
				// queued for deletion and A for insertion.
				for (String sipNumber : sipNumbers) {
					if (phoneNumbers.contains(sipNumber) == false) {
						deleteNumbers.add(sipNumber);
					}
				}
				for (String phoneNumber : phoneNumbers) {
					if (sipNumbers.contains(phoneNumber) == false) {
						insertNumbers.add(phoneNumber);
					}
				}

				// Flush the pending batch before it grows past 480 operations
				int batchLimit = (480 - (insertNumbers.size() + deleteNumbers.size()  + 2));
				// The +2 leaves room for the raw contact and name rows of a new contact; for
				// example, 3 inserts and 1 delete give a limit of 474, so a batch already holding
				// 475 operations is applied first. Applying before adding also keeps the
				// back-reference index below inside one batch, and a failed batch ends the scan.
				if (batchSet.size() > (batchLimit)) {
					checkBlock();
					if (applyBatch(batchSet) == false) break;
				}

				if ((insertNumbers.size() != 0) || (deleteNumbers.size() != 0)) {
					// Only a group with no app rows at all gets a new raw contact; otherwise
					// changes go to the existing app raw contact.
					if ((sipNumbers.size() == 0) && (sipRawId == null)) {
						// Create new contact
						ContentProviderOperation.Builder bldr;
						int startIndex;

						// Create raw contact in the app's account, referenced by the data rows
						bldr = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
						bldr.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, logins[0].name);
						bldr.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, logins[0].type);
						batchSet.add(bldr.build());
						// Position of the raw contact insert within this batch; the data rows name
						// it as a back reference so they receive the new raw contact id when the
						// batch is applied.
						startIndex = batchSet.size() - 1;

						// Create display name entry
						bldr = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						bldr.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, startIndex);
						bldr.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
						bldr.withValue(ContactsContract.Data.DATA1, displayName);
						batchSet.add(bldr.build());

						// Add an entry of the app for each phone number
						for (String number : phoneNumbers) {
							bldr = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							bldr.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, startIndex);
							bldr.withValue(ContactsContract.Data.MIMETYPE, sipMimeType);
							// DATA2 holds the app name and both DATA1 and DATA3 the number; the
							// delete selection below matches on these same columns.
							bldr.withValue(ContactsContract.Data.DATA2, sipAppName);
							bldr.withValue(ContactsContract.Data.DATA3, number);
							bldr.withValue(ContactsContract.Data.DATA1, number);
							batchSet.add(bldr.build());
						}
					} else {
						for (String number : insertNumbers) {
							values.clear();
							// New entries join sipRawId, the last app raw contact seen in the
							// group.
							values.put(ContactsContract.Data.RAW_CONTACT_ID, sipRawId);
							values.put(ContactsContract.Data.MIMETYPE, sipMimeType);
							values.put(ContactsContract.Data.DATA2, sipAppName);
							values.put(ContactsContract.Data.DATA3, number);
							values.put(ContactsContract.Data.DATA1, number);
							ContentProviderOperation.Builder bldr = ContentProviderOperation.newInsert(
									ContactsContract.Data.CONTENT_URI);
							bldr.withValues(values);
							batchSet.add(bldr.build());
						}
						for (String number : deleteNumbers) {
							ContentProviderOperation.Builder bldr = ContentProviderOperation.newDelete(
									ContactsContract.Data.CONTENT_URI);
							// Removes app rows whose DATA1 or DATA3 equals the number, limited to
							// rows with the app's name in DATA2 and to the group's app contact id.
							bldr.withSelection("(" + ContactsContract.Data.DATA1 + " = ? OR " + ContactsContract.Data.DATA3 + " = ?" +
									") AND " + ContactsContract.Data.DATA2 + " = '" + sipAppName +
									"' AND " + ContactsContract.Data.CONTACT_ID + " = '" + sipContactId + "'",
									new String[] {number, number});
							batchSet.add(bldr.build());
						}

						// With no phone numbers left, the app's raw contacts under that contact id
						// are deleted.
						if (phoneNumbers.size() == 0) {
							ContentProviderOperation.Builder bldr = ContentProviderOperation.newDelete(
									ContactsContract.RawContacts.CONTENT_URI);
							bldr.withSelection(ContactsContract.RawContacts.CONTACT_ID + " = '" + sipContactId + "' AND " +
									ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", new String[] {sipAccountType});
							batchSet.add(bldr.build());
						}
					}
				} else if ((phoneRawId != null) && (sipRawId != null) && (sipContactId.contentEquals(phoneContactId) == false)) {
					// Create aggregation exception to keep the two contacts together

					values.clear();
					values.put(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
					values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, phoneRawId);
					values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, sipRawId);
					ContentProviderOperation.Builder bldr =  ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
					bldr.withValues(values);
					batchSet.add(bldr.build());
				}
				// Clears the group state so the next name starts empty.
				resetState(phoneNumbers, sipNumbers);
			}
		}
		// Applies whatever is left after the last group; the result is not checked because the
		// scan is over.
		if (batchSet.size() > 0) {
			checkBlock();
			applyBatch(batchSet);
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Applies the operations as one batch and clears the list either way, so a failed batch is
	 * dropped rather than retried; the return value tells whether it succeeded.
	 */
	private boolean applyBatch(ArrayList<ContentProviderOperation> batchSet) {
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, batchSet);
			batchSet.clear();
			return true;
		} catch (Exception e) {
			AppLog.info("enrich thrd", "Batch process failed");
			batchSet.clear();
		}
		return false;
	}

	private void resetState(ArrayList<String> phoneNumbers, ArrayList<String> sipNumbers) {
		phoneContactId = null;
		sipContactId = null;
		phoneRawId = null;
		sipRawId = null;
		displayName = null;
		nextDisplayName = null;
		phoneNumbers.clear();
		sipNumbers.clear();
	}

	/**
	 * Holds the worker while blocked is set, waking once per unblock, then turns a cancel into an
	 * InterruptedException so enrichContacts unwinds out of the scan.
	 */
	private void checkBlock() throws InterruptedException {
		while (blocked) {
			AppLog.info("enrich thrd", "checkBlock - blocked");
			waitOnBlockReleaseSignal();
			AppLog.info("enrich thrd", "checkBlock - unblocked");
		}
		if (cancelled) throw new InterruptedException("Contact enrichment was stopped");
	}

	@Override
	public void block() {
		AppLog.info("enrich thrd", "Block");
		synchronized (blockLock) {
			blocked = true;
			// Clearing blockReleased discards any earlier release, so the worker waits for the
			// next unblock.
			blockReleased = false;
		}
	}

	@Override
	public void cancel() {
		AppLog.info("enrich thrd", "Cancel");
		synchronized (updateLock) {
			// Setting updatePending as well wakes waitOnUpdateSignal, and unblock frees a worker
			// held in checkBlock, so the thread reaches the cancelled check in either state.
			updatePending = true;
			cancelled = true;
			updateLock.notifyAll();
		}
		unblock();
	}

	@Override
	public void start(Context context) {
		this.context = context;
		// Reset so the new thread's loop runs even after an earlier cancel.
		cancelled = false;
		worker = new Thread(new Runnable() {
			public void run() {
				try {
					// Each pass waits for a spaced update request, runs one scan and logs any
					// failure without ending the loop; lastRunTime moves only after a scan that
					// completes.
					while (cancelled == false) {
						waitOnUpdateSignal();
						if (cancelled) break;
						try {
							AppLog.info("enrich thrd", "Start");
							enrichContacts();
							AppLog.info("enrich thrd", "Done");
							lastRunTime = System.currentTimeMillis();
						} catch (Throwable e) {
							AppLog.error("Exception while enriching contacts", e);
						}
					}
				} catch (Throwable e) {
					AppLog.error("Exception while running enriching contacts thread", e);
				}
			}
		});
		// Lowest priority so the scan yields to the app's other threads.
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	@Override
	public void unblock() {
		AppLog.info("enrich thrd", "Unblock");
		synchronized (blockLock) {
			blocked = false;
			blockReleased = true;
			// A single notify is enough because only the worker waits on blockLock.
			blockLock.notify();
		}
	}

	@Override
	public void update() {
		AppLog.info("enrich thrd", "Update");
		synchronized (updateLock) {
			// A request made while a run is in progress stays pending, so another run follows it.
			updatePending = true;
			updateLock.notify();
		}
	}

	private void waitOnBlockReleaseSignal() {
		// Wait until the block is released
		synchronized (blockLock) {
			while (blockReleased == false) {
				try {
					blockLock.wait();
				} catch (InterruptedException e) {
					AppLog.error("waitOnBlockReleaseSignal", e);
				}
			}
			// Consumes the release so the next block needs a new unblock.
			blockReleased = false;
		}
	}

	private void waitOnUpdateSignal() {
		// Wait for an update request, keeping at least retryDelay between runs;
		// the delay doubles when requests come too early and halves otherwise
		synchronized (updateLock) {
			// The remaining wait in ms; -1 means wait with no timeout.
			long waitTime = -1;
			boolean backoff = false;
			do {
				// Stays here until a request is pending; in a timed round, with waitTime above -1,
				// it leaves after one wait, which ends on a notify or after waitTime ms.
				while ((updatePending == false) || (waitTime > -1)) {
					try {
						if (waitTime == -1) {
							updateLock.wait();
						} else {
							updateLock.wait(waitTime);
						}
					} catch (InterruptedException e) {
						AppLog.error("waitOnUpdateSignal", e);
					}
					if (updatePending) break;
				}
				// Example: lastRunTime 100000, retryDelay 10000 and now 104000 give 6000, so the
				// worker waits about 6 s more and marks backoff; a request after 110000 gives a
				// negative value and no wait.
				waitTime = lastRunTime + retryDelay - System.currentTimeMillis();
				if (waitTime > 0) backoff = true;
			} while ((cancelled == false) && (waitTime > 0));
			updatePending = false;
			// Early requests double the spacing up to 28800000 ms (8 hours), and timely ones halve
			// it down to 10000 ms; for example, 10000 becomes 20000 after one early request and
			// returns to 10000 after a timely one.
			if (backoff) {
				retryDelay = retryDelay * 2;
				if (retryDelay > 28800000L) retryDelay = 28800000L;
			} else {
				retryDelay = retryDelay / 2;
				if (retryDelay < 10000) retryDelay = 10000;
			}
		}
	}
}
