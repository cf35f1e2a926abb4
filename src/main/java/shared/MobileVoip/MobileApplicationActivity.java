package shared.MobileVoip;

import GarleLin.CLock;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.core.util.AppLog;
import app.core.util.LockTracer;

import java.util.Arrays;

/**
 * Provides common functionality for the application's activities: it traces
 * the activity lifecycle, optionally handles an options menu and starts and
 * stops the broadcast subscriptions together with the activity.
 * <p>
 * Subclasses register their subscriptions in registerSubscription, which is
 * called from onCreate.
 */
public abstract class MobileApplicationActivity extends AppCompatActivity {
	/**
	 * Resource object for the menu
	 */
	private int menuRes = 0;
	/**
	 * Whether a menu is enabled or not. If there is no enabled menu the
	 * Activity menu specification is used
	 */
	private boolean menuEnabled = false;

	/**
	 * The subscription manager
	 */
	protected BroadcastManager subscriptionManager;

	/**
	 * Default Constructor.
	 */
	public MobileApplicationActivity() {
		super();
		// The manager exists from construction, so registerSubscription in onCreate always has one
		// to register with.
		subscriptionManager = new BroadcastManager(this);
		menuEnabled = false;
	}

	/**
	 * Register your subscriptions for broadcast messages here.
	 *
	 * @param subscriptionManager
	 */
	protected abstract void registerSubscription(
			BroadcastSubscription subscriptionManager);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each lifecycle trace is written while holding the CLock lock. The unlock is in finally,
		// so a failing log call still releases it.
		CLock.getInstance().myLock();
		try {
			LockTracer.log(this, "onCreated - savedInstanceState=%s",
					savedInstanceState);
		} finally {
			CLock.getInstance().myUnlock();
		}
		// Subscriptions are registered only after super.onCreate has run.
		super.onCreate(savedInstanceState);
		// Perform self-registration
		registerSubscription(subscriptionManager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (menuEnabled) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(menuRes, menu);
			return (true);
		}
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	protected void onDestroy() {
		try {
			// Puts one stack frame per line. Any failure while building the trace is ignored so
			// that destroy continues.
			AppLog.warn("MOBAPPACT", "Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n"));
		} catch (Exception e) {
		}

		CLock.getInstance().myLock();
		try {
			LockTracer.log(this, "onDestroy");
		} finally {
			CLock.getInstance().myUnlock();
		}
		super.onDestroy();
		// stop runs here only while the manager is still started, since onPause normally stopped
		// it already.
		if (subscriptionManager.isRegistered()) {
			subscriptionManager.unregisterReceivers();
		}
	}

	/**
	 * Is called when a menu item is selected. Gives Activities a chance to
	 * handle the selected item. Return true if the select event is handled,
	 * false otherwise
	 *
	 * @param id
	 *            The id of the menu item
	 * @return True if the select event is handled, False otherwise
	 */
	protected boolean onMenuItemSelected(int id) {
		return (false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The subclass hook is asked only when menuEnabled is set. Otherwise the base activity
		// handles the item.
		if (menuEnabled && onMenuItemSelected(item.getItemId())) {
			return (true);
		}
		return (super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		// Together with onResume, this keeps broadcasts subscribed only between resume and pause.
		CLock.getInstance().myLock();
		try {
			LockTracer.log(this, "onPause");
		} finally {
			CLock.getInstance().myUnlock();
		}
		super.onPause();
		// Unregister from all broadcast messages
		subscriptionManager.unregisterReceivers();
	}

	@Override
	protected void onRestart() {
		CLock.getInstance().myLock();
		try {
			LockTracer.log(this, "onRestart");
		} finally {
			CLock.getInstance().myUnlock();
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		CLock.getInstance().myLock();
		try {
			LockTracer.log(this, "[" + this.getClass().getName() + "] > onResume()");
		} finally {
			CLock.getInstance().myUnlock();
		}

		super.onResume();

		// Register for the broadcast messages again
		subscriptionManager.registerReceivers();
	}

	@Override
	protected void onStart() {
		CLock.getInstance().myLock();
		try {
			LockTracer.log(this, "onStart");
		} finally {
			CLock.getInstance().myUnlock();
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		CLock.getInstance().myLock();
		try {
			LockTracer.log(this, "onStop");
		} finally {
			CLock.getInstance().myUnlock();
		}
		super.onStop();
	}
}
