/*
 * Coordinates call sessions across activities through process-wide static state: the activity that
 * last started or dialed a call, a count of active calls and one proximity wake lock. Starting and
 * dialing record the activity and hand the work to the application's call handler, and dialNumber
 * picks the route from the requested action text. onCallStarted and onCallEnded move the count and
 * broadcast it. endCall tears down the given and current activities, and each teardown ends in
 * onCallEnded. Because every field is static, all instances share this state.
 */
package app.callcontrol;

import GarleLin.CLock;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;

import app.core.util.AppLog;
import app.core.util.LockTracer;

import dellmont.SipGo.R;

import solredor.MobileVoip.NonWidgets.CallPreparation;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

import shared.MobileVoip.MobileApplication;

public class CallSessionManager {
    private static CallSessionManager instance = null;

    protected CallSessionManager() { }

    /**
     * Lazily creates one instance without synchronization. All state is static, so a second
     * instance created by a race would still share it.
     */
    public static CallSessionManager getInstance(){
        if(instance == null){
            instance = new CallSessionManager();
        }
        return instance;
    }

    // allows us to coordinate the inner workings of a call cleanly over multiple methods.
    private static BaseActivity currentActivity;

    /**
     * Raised by onCallStarted and lowered by onCallEnded, never below zero: two starts followed by
     * three ends leave 0, not -1.
     */
    private static int activeCallCount = 0;

    private static PowerManager powerManager = null;
    /**
     * Created on first use and reused by every later setProximityLock call.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Runs the whole teardown while holding the engine lock and the trace scope, and the finally
     * block releases both even if a step throws. Foreground is stopped before the service
     * connection is released, and the count is lowered last.
     */
    private void cleanupActivity(BaseActivity finishingActivity) {
        CLock.getInstance().myLock();

        LockTracer.enter();

        try {
            if (finishingActivity != null && finishingActivity.getServiceConnector().isServiceInForeground()) {
                finishingActivity.getServiceConnector().getService().stopForeground(true);
            }

            if (finishingActivity != null) {
                finishingActivity.getServiceConnector().releaseService();
            }

            if(finishingActivity != null && finishingActivity instanceof CallActivity) {
                ((CallActivity)finishingActivity).stopCallActivity();
            }

            // Each teardown lowers the active-call count, so endCall with two distinct activities
            // lowers it twice.
            onCallEnded(finishingActivity);
        } finally {
            LockTracer.leave();
            CLock.getInstance().myUnlock();
        }
    }

    public void setProximityLock(BaseActivity activity, Boolean enable) {
        // turns the screen off via the proximity sensor during calls
        try {
            // The flag is read by reflection. If the field is missing or any later step fails, the
            // Throwable handler only logs and the lock is left as it was.
            int flag = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);

            if (powerManager == null) {
                powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            }
            if (wakeLock == null) {
                if (powerManager != null) {
                    // An empty tag resource falls back to this class's name.
                    String wakeLockTag = activity.getResources().getString(R.string.hello);

                    if (wakeLockTag == null || wakeLockTag.isEmpty()) {
                        wakeLockTag = getClass().getName();
                    }

                    wakeLock = powerManager.newWakeLock(flag, wakeLockTag);
                }
            }

            if (wakeLock != null && powerManager != null) {
                // Wake locks are reference-counted by default, so the isHeld checks stop repeated
                // enable calls from stacking acquires and stop a disable from releasing a lock
                // that is not held.
                if (enable) {
                    if (!wakeLock.isHeld())
                        wakeLock.acquire();
                } else {
                    if (wakeLock.isHeld())
                        wakeLock.release();
                }
            }
        } catch (Throwable t) {
            // only log this exception
            AppLog.exception("MobileVoip", "", t);
        }
    }

    /**
     * Records the activity as current so that later endCall and onCallEnded calls can reach it,
     * then returns the call handler's result unchanged.
     */
    public boolean startDirectCall(String number, String name, String callBackNumber, BaseActivity activity) {
        MobileApplication app = (MobileVoipApplication) activity.getApplication();
        currentActivity = activity;
        return app.callHandler.startDirectCall(activity, number, name, callBackNumber);
    }

    public boolean startSecondaryCall(String number, String name, BaseActivity activity) {
        MobileApplication app = (MobileVoipApplication) activity.getApplication();
        currentActivity = activity;
        return app.callHandler.startSecondaryCall(number, name, activity);
    }

    /**
     * currentActivity keeps its value after this method returns.
     */
    public void endCall(BaseActivity activity) {
        // When the given activity is also the current one, it is cleaned up once.
        if (activity != null) {
            cleanupActivity(activity);
        }
        if (currentActivity != null && currentActivity != activity) {
            cleanupActivity(currentActivity);
        }
    }

    /**
     * The broadcast goes through currentActivity rather than the argument. With no current
     * activity the count still drops, but nothing is sent.
     */
    public void onCallEnded(BaseActivity activity) {

        if (activeCallCount > 0) {
            activeCallCount--;
        }
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        AppLog.info("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}");
        if (currentActivity != null) {
            currentActivity.sendBroadcast(intent);
        }
    }

    public int getActiveCallCount() {
        return activeCallCount;
    }

    public void onCallStarted(BaseActivity activity) {
        // Unlike onCallEnded, this method broadcasts through the activity passed in, which must
        // not be null.
        activeCallCount++;
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        AppLog.info("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}");
        activity.sendBroadcast(intent);
    }

    /**
     * Emergency numbers bypass everything else, and an empty number does nothing. Otherwise the
     * action text is matched case-insensitively against five labels, and an unmatched label only
     * runs call preparation.
     */
    public void dialNumber(String sAnalyticsCategoryName, String sRequestedAction, String sNumber, String sPerson, BaseActivity activity) {
        MobileApplication app = (MobileVoipApplication) activity.getApplication();
        currentActivity = activity;

        // Emergency numbers go to the phone's dialler, and no VoIP call is attempted.
        if (PhoneNumberUtils.isEmergencyNumber(sNumber)) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + sNumber));
            activity.startActivity(intent);
        } else {
            if (sNumber.length() > 0) {
                // Runs for every non-empty number before the action is matched, including the
                // message and top-up actions.
                CallPreparation.getInstance().prepare();
                if (sRequestedAction.equalsIgnoreCase("VOIP Call")) {
                    // If the VoIP attempt fails, the user is offered other call options. The
                    // analytics click is counted in both cases.
                    if (!app.callHandler.startVoipCall(sRequestedAction, sNumber, sPerson)) {
                        activity.showCallOptions(sRequestedAction, sNumber, sPerson);
                    }
                    app.getAnalytics().trackEventWithValue(sAnalyticsCategoryName, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeVoip), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                } else if ( sRequestedAction.equalsIgnoreCase("Call Back") ) {
                    app.callHandler.startCallBack(activity, sNumber, sPerson);
                    app.getAnalytics().trackEventWithValue(sAnalyticsCategoryName, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeCallBack), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                } else if ( sRequestedAction.equalsIgnoreCase("Local Access") ) {
                    app.callHandler.startLocalAccess(activity, sNumber, sPerson);
                    app.getAnalytics().trackEventWithValue(sAnalyticsCategoryName, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeLocalAccess), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                } else if (sRequestedAction.equalsIgnoreCase("Message")) {
                    Bundle b = new Bundle();
                    b.putBoolean("new", true);
                    b.putString("number", sNumber);
                    // A null person name is stored as an empty string.
                    b.putString("name", null != sPerson ? sPerson : "");
                    activity.showTab(TabFragmentType.Message, b);
                    app.getAnalytics().trackEventWithValue(sAnalyticsCategoryName, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeMessage), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                } else if (sRequestedAction.equalsIgnoreCase("Top Up")) {
                    Bundle b = new Bundle();
                    b.putString("phonenumber", sNumber);
                    activity.showTab(TabFragmentType.MobileTopUp, b);
                    app.getAnalytics().trackEventWithValue(sAnalyticsCategoryName, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeTopUp), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                }
            }
        }
    }
}
