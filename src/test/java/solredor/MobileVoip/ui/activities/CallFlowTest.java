/*
 * Drives calls from MainActivity through CallSessionManager.dialNumber. It checks the resulting
 * screen, fragment, session and direction, and the active call count broadcast after each change.
 * It also checks how emergency, empty, message, top-up and local access requests are routed.
 * Before each test, binding requests get the call service's binder, the main screen is set up, and
 * any active calls left from earlier are ended.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CodebaseStandIn;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import app.callcontrol.AppController;
import app.callcontrol.CallService;
import app.callcontrol.CallSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.MobileApplication;

import solredor.MobileVoip.ui.fragments.details.CallBackFragment;
import solredor.MobileVoip.ui.fragments.details.VoipCallFragment;

@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    /**
     * Broadcast action whose int extra carries the active call count.
     */
    private static final String COUNT = "finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT";
    private final MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
    /**
     * Set up anew before each test and used as the context to dial from.
     */
    private MainActivity main;

    @Before
    public void openMainScreen() {
        AppStart.provideCallService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The session manager is a singleton that can keep a count from an earlier test; ending
        // calls until the count reaches zero resets it.
        while (CallSessionManager.getInstance().getActiveCallCount() > 0)
            CallSessionManager.getInstance().onCallEnded(null);
    }

    @After
    public void stop() {
        // Hangs up any call a test left open and stops VoIP, so the next test starts idle.
        app.callHandler.callService.hangUp();
        app.stateHolder.stopVoip();
    }

    private int lastCount() {
        // Keeps the extra of the last matching broadcast; -1 means none was sent or the extra was
        // missing.
        int count = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (COUNT.equals(intent.getAction()))
                count = intent.getIntExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", -1);
        }
        return count;
    }

    /**
     * Counts every count broadcast so far; this shows whether a step sent a new one.
     */
    private int countBroadcasts() {
        int broadcasts = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (COUNT.equals(intent.getAction()))
                broadcasts++;
        }
        return broadcasts;
    }

    /**
     * Opens the call screen that the app asked for, then lets the call service connect.
     */
    private ActivityController<CallActivity> callScreen(Intent intent) {
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
        // Runs work posted to the main looper, so the call service connection completes before the
        // test checks anything.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private Intent startedCallScreen() {
        Intent next;
        // Skips every other started activity until the call screen is found, and returns null once
        // the queue is empty.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (CallActivity.class.getName().equals(next.getComponent().getClassName()))
                return next;
        }
        return null;
    }

    @Test
    public void voipCallRunsThroughTheCallScreen() {
        CallSessionManager.getInstance().dialNumber("Dialer", "VOIP Call", "+31201234567", "Bob", main);
        ActivityController<CallActivity> controller = callScreen(startedCallScreen());
        assertTrue(controller.get().currentFragment instanceof VoipCallFragment);
        int session = app.callHandler.callService.getSessionId();
        // The number recorded for the session is the dialled number in full.
        assertEquals("+31201234567", CodebaseStandIn.callNumber(session));
        assertEquals(CallService.CallDirection.VoIPOut, app.callHandler.callService.getDirection());
        // One call is live, so the last count broadcast carries 1.
        assertEquals(1, lastCount());

        // Recreating the screen, as a rotation does, must keep the same session and not dial
        // again, so the count stays at 1.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        CallActivity call = controller.get();
        assertTrue(call.currentFragment instanceof VoipCallFragment);
        assertEquals(session, app.callHandler.callService.getSessionId());
        assertEquals(1, CallSessionManager.getInstance().getActiveCallCount());

        // Ending the call finishes the screen, broadcasts a count of 0 and unbinds the call
        // service.
        CallSessionManager.getInstance().endCall(call);
        assertTrue(call.isFinishing());
        assertEquals(0, lastCount());
        assertFalse(((solredor.MobileVoip.application.MobileVoipApplication) app).isServiceBound());
    }

    @Test
    public void withoutVoipTheCallOptionsAreOffered() {
        // With VoIP stopped, no call screen opens; a dialog with call options is shown instead.
        app.stateHolder.stopVoip();
        CallSessionManager.getInstance().dialNumber("Dialer", "VOIP Call", "+31201234567", "Bob", main);
        assertNull(startedCallScreen());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void callBackRunsWithTheCallbackNumberAndEndsWithoutOne() {
        // A callback call needs a callback number in settings in order to run.
        app.settings.putString(AppController.KEY_CALLBACK_NUMBER, "+31612345678");
        CallSessionManager.getInstance().dialNumber("Dialer", "Call Back", "+441234567890", "Ann", main);
        CallActivity call = callScreen(startedCallScreen()).get();
        assertTrue(call.currentFragment instanceof CallBackFragment);
        // A callback is placed as an outgoing peer call, and its session holds the dialled number
        // rather than the callback number.
        assertEquals(CallService.CallDirection.P2POutgoing, app.callHandler.callService.getDirection());
        assertEquals("+441234567890", CodebaseStandIn.callNumber(app.callHandler.callService.getSessionId()));
        // with a second call live, ending this one lowers the count once
        CallSessionManager.getInstance().onCallStarted(main);
        CallSessionManager.getInstance().endCall(call);
        // Two live calls minus the one ended leave a count of 1.
        assertEquals(1, lastCount());
        // Hangs up the callback, so the next dial starts with no call.
        app.callHandler.callService.hangUp();

        app.settings.putString(AppController.KEY_CALLBACK_NUMBER, "");
        CallSessionManager.getInstance().dialNumber("Dialer", "Call Back", "+441234567890", "Ann", main);
        // With an empty callback number, the call screen opens and finishes at once, and no call
        // is left pending.
        assertTrue(callScreen(startedCallScreen()).get().isFinishing());
        assertFalse(app.callHandler.hasPendingCall());
    }

    @Test
    public void localAccessDialsTheAccessNumberOfTheAccountsCountry() {
        try {
            // The account's number picks the country whose access number is dialled; that number
            // goes to the system dialler with ACTION_DIAL.
            app.accountManager.register("+441234567890", "secret", 0, 0);
            CallSessionManager.getInstance().dialNumber("Dialer", "Local Access", "+31201234567", "Bob", main);
            Intent dial = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+442079460321", dial.getDataString());

            app.accountManager.register("+12025550100", "secret", 0, 0);
            CallSessionManager.getInstance().dialNumber("Dialer", "Local Access", "+31201234567", "Bob", main);
            // A second account from another country gets that country's access number.
            assertEquals("tel:+12025550143", shadowOf(app).getNextStartedActivity().getDataString());
        } finally {
            // Clears the session even when an assertion fails, so other tests do not run with this
            // account.
            app.accountManager.clearSession();
        }
    }

    @Test
    public void localAccessMessageTopUpEmergencyAndEmptyNumbersReachTheirHandlers() {
        // The account's country, 31 by default, has no local access number.
        app.accountManager.register("alice", "secret", 0, 0);
        CallSessionManager.getInstance().dialNumber("Dialer", "Local Access", "+31201234567", "Bob", main);
        // The session is cleared before the check; the error appears as a toast once the main
        // looper runs.
        app.accountManager.clearSession();
        ShadowLooper.idleMainLooper();
        assertEquals("Local access +31201234567: NoGeoNumberForThisArea", ShadowToast.getTextOfLatestToast());
        // No dialler starts when the area has no access number.
        assertNull(shadowOf(app).getNextStartedActivity());
        CallSessionManager.getInstance().dialNumber("Dialer", "Message", "+31201234567", "Bob", main);
        Intent tab = shadowOf(app).getNextStartedActivity();
        // A message request opens MainActivity's tab 1 with the contact's name as an extra.
        assertEquals(1, tab.getIntExtra(MainActivity.EXTRA_TAB, -1));
        assertEquals("Bob", tab.getStringExtra("name"));
        CallSessionManager.getInstance().dialNumber("Dialer", "Top Up", "+31201234567", null, main);
        tab = shadowOf(app).getNextStartedActivity();
        // A top-up request opens tab 2 with the number as an extra.
        assertEquals(2, tab.getIntExtra(MainActivity.EXTRA_TAB, -1));
        assertEquals("+31201234567", tab.getStringExtra("phonenumber"));

        CallSessionManager.getInstance().dialNumber("Dialer", "VOIP Call", "112", null, main);
        // An emergency number such as 112 is not placed over VoIP: it goes to the system with
        // ACTION_CALL, and no call stays pending.
        Intent dialler = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dialler.getAction());
        assertEquals("tel:112", dialler.getDataString());
        assertFalse(app.callHandler.hasPendingCall());

        CallSessionManager.getInstance().dialNumber("Dialer", "VOIP Call", "", null, main);
        // An empty number starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void badExtrasEndTheCallAndACountNeverGoesBelowZero() {
        Intent intent = new Intent(app, CallActivity.class);
        // Only a call type is given, with no number.
        intent.putExtra("MobibleVoipCallActivity_Call_Type", "VOIP Call");
        ((solredor.MobileVoip.application.MobileVoipApplication) app).bindCallService();
        CallActivity call = callScreen(intent).get();
        // Missing details end the call at once: the screen finishes, nothing stays pending and the
        // count broadcast is 0.
        assertTrue(call.isFinishing());
        assertFalse(app.callHandler.hasPendingCall());
        assertEquals(0, lastCount());
        // One more end on top of that keeps the count at 0.
        CallSessionManager.getInstance().onCallEnded(call);
        assertEquals(0, CallSessionManager.getInstance().getActiveCallCount());
    }

    @Test
    public void pendingCallIsShownAgainAndNotDialledTwice() {
        // Starts the call directly on the service, bypassing dialNumber, so no count has been
        // raised.
        assertTrue(app.callHandler.callService.startCall(CallService.CallDirection.VoIPOut, "+31201234567", "Bob"));
        int session = app.callHandler.callService.getSessionId();
        int broadcasts = countBroadcasts();
        // The call screen, opened without extras, shows the pending call instead of dialling
        // again: same session, no new count broadcast, and the count is still 0.
        ActivityController<CallActivity> controller = callScreen(new Intent(app, CallActivity.class));
        assertTrue(controller.get().currentFragment instanceof VoipCallFragment);
        assertEquals(session, app.callHandler.callService.getSessionId());
        assertEquals(broadcasts, countBroadcasts());
        assertEquals(0, CallSessionManager.getInstance().getActiveCallCount());
    }

    @Test
    public void bluetoothReceiverAndProximityLockFollowTheCallScreen() {
        ActivityController<CallActivity> controller = callScreen(new Intent(app, CallActivity.class));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Intent connected = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        connected.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        // An A2DP connection broadcast while the call screen runs is expected to turn Bluetooth
        // SCO audio on.
        app.sendBroadcast(connected);
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isBluetoothScoOn());

        CallSessionManager.getInstance().setProximityLock(controller.get(), true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // A second request to hold the lock needs no second release: a single false call frees it.
        CallSessionManager.getInstance().setProximityLock(controller.get(), true);
        CallSessionManager.getInstance().setProximityLock(controller.get(), false);
        assertFalse(lock.isHeld());

        // Destroying the screen unregisters its receiver, so no receiver remains for that
        // broadcast.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(connected).isEmpty());
    }
}
