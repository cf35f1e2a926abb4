package solredor.MobileVoip.ui.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.callcontrol.AppController;
import app.callcontrol.CallSessionManager;
import app.callcontrol.Permissions;
import app.callcontrol.ResourceFlagReader;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationActivity;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.services.ActiveCallService;

/**
 * Base of the app's screens: it knows the foreground screen, reaches the app's controller and the
 * call service, and offers the call options and the main screen's tabs.
 */
public class BaseActivity extends MobileApplicationActivity {

	/**
	 * The screen in the foreground, and the one that was there before it.
	 */
	public static BaseActivity currentActivity = null;
	public static BaseActivity lastActivity = null;

	public AlertDialog alertDialog = null;
	public boolean visibleState = true;

	private final ServiceConnector serviceConnector = new ServiceConnector();

	/**
	 * The call service as the app binds it (MobileVoipApplication.bindCallService).
	 */
	public class ServiceConnector {
		public ActiveCallService getService() {
			return ((MobileVoipApplication) getApplication()).getCallService();
		}

		/**
		 * False when the service is not bound or is not among the running services.
		 */
		public boolean isServiceInForeground() {
			if (getService() == null)
				return false;
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			ComponentName service = new ComponentName(BaseActivity.this, ActiveCallService.class);
			// Integer.MAX_VALUE so that no running service is left out of the list.
			for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (service.equals(info.service))
					return info.foreground;
			}
			return false;
		}

		public void releaseService() {
			((MobileVoipApplication) getApplication()).unbindCallService();
		}
	}

	/**
	 * True when at least one activity matches. Flags 0 also counts activities without the default
	 * category.
	 */
	public static boolean canHandleIntent(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public MobileApplication getMobileApplication() {
		return (MobileApplication) getApplication();
	}

	public AppController getController() {
		return getMobileApplication().callHandler;
	}

	public ServiceConnector getServiceConnector() {
		return serviceConnector;
	}

	/**
	 * These screens subscribe to no broadcasts.
	 */
	@Override
	protected void registerSubscription(BroadcastSubscription subscriptionManager) {
	}

	/**
	 * Offers the other ways to call the number that the app's flags allow.
	 */
	public void showCallOptions(final String category, final String number, final String person) {
		ResourceFlagReader flags = new ResourceFlagReader(this);
		// With neither flag enabled the list is empty, and the dialog shows only the number as its
		// title.
		final List<String> options = new ArrayList<String>();
		if (flags.isFlagEnabled(Permissions.Permission.call_back))
			options.add("Call Back");
		if (flags.isFlagEnabled(Permissions.Permission.local_access))
			options.add("Local Access");
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(number)
				.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes options, so the chosen label is what is passed on as the
						// way to call.
						CallSessionManager.getInstance().dialNumber(category, options.get(which), number, person, BaseActivity.this);
					}
				})
				.create();
		alertDialog.show();
	}

	/**
	 * Brings the main screen to the given tab with the bundle's values.
	 */
	public void showTab(TabFragmentType type, Bundle values) {
		Intent intent = new Intent(this, MainActivity.class);
		// An existing main screen is brought forward instead of a new one being made, so it gets
		// the extras through onNewIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(MainActivity.EXTRA_TAB, type.getValue());
		if (values != null)
			intent.putExtras(values);
		startActivity(intent);
	}

	/**
	 * Back keeps a running call and shows the main screen; otherwise the screen closes.
	 */
	public void handleBack() {
		if (getController().hasPendingCall())
			getMobileApplication().showMainScreen();
		else
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}

	@Override
	protected void onPause() {
		// Cleared only if no other screen has taken the slot since.
		if (currentActivity == this)
			currentActivity = null;
		lastActivity = this;
		super.onPause();
	}
}
