/*
 * Robolectric tests that drive the first-run screens and the main screen through the shared
 * application object. A run goes from the policy screen to the permissions screen to the main
 * screen. Each step is followed by reading the next started intent off the application's shadow
 * and building that activity from it. Broadcasts and account or VoIP state changes only show after
 * the main looper is idled, so every check on them comes after an idle. Other tests cover tab
 * intents, the broadcast manager's subscribe, register and unregister order, and background
 * detection.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dellmont.SipGo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.callcontrol.VoipState;

import shared.MobileVoip.BroadcastManager;
import shared.MobileVoip.MobileApplication;

import solredor.MobileVoip.enums.TabFragmentType;

@RunWith(RobolectricTestRunner.class)
public class FirstRunAndMainScreenTest {
    private final MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        // Runs after each test so VoIP state started by a main-screen test is stopped before the
        // next test.
        app.stateHolder.stopVoip();
    }

    private SharedPreferences startupPrefs() {
        return app.getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    @Test
    public void acceptedPolicyLeadsThroughPermissionsToTheMainScreen() {
        GetStartedActivity policy = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        // A single click ticks the box, after which the permission button is expected to carry the
        // Button colour.
        policy.policyCheckBox.performClick();
        assertEquals(color(R.color.Button), ((ColorDrawable) policy.permissionButton.getBackground()).getColor());
        // With the box ticked, the click must store FirstTimePolicy as false, finish the policy
        // screen and start PermissionsActivity.
        policy.permissionButton.performClick();
        assertFalse(startupPrefs().getBoolean("FirstTimePolicy", true));
        assertTrue(policy.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());

        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        assertTrue(shadowOf(permissions).getLastRequestedPermission().requestedPermissions.length > 0);
        // Request code 1 with result -1 (PackageManager.PERMISSION_DENIED). The screen still
        // finishes and starts MainActivity, so a denied microphone permission does not block the
        // way in.
        permissions.onRequestPermissionsResult(1, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{-1});
        assertTrue(permissions.isFinishing());
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // MainActivity.instance points at the live activity and is expected to be null again once
        // the controller has destroyed it.
        assertSame(main.get(), MainActivity.instance);
        main.pause().stop().destroy();
        assertNull(MainActivity.instance);
    }

    @Test
    public void policyButtonWithoutTickAndPolicyLinkWithAndWithoutBrowser() {
        GetStartedActivity policy = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        // Two clicks tick and then untick the box. The button then shows the transparent pressed
        // colour and clicking it must write no preference, finish nothing and start nothing.
        policy.policyCheckBox.performClick();
        policy.policyCheckBox.performClick();
        assertEquals(color(R.color.ButtonTransparentPressed), ((ColorDrawable) policy.permissionButton.getBackground()).getColor());
        policy.permissionButton.performClick();
        assertFalse(policy.isFinishing());
        assertFalse(startupPrefs().contains("FirstTimePolicy"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // No activity resolves the link yet, so the click must show a toast of the warning title
        // and the failure text joined by a blank line, and start nothing.
        policy.privacyPolicyView.performClick();
        assertEquals(app.getString(R.string.Global_DialogTitleWarning) + "\n\n" + app.getString(R.string.AppUserControl_OpenWebsiteFailed),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The resolve info is registered for this exact VIEW intent on the policy link. That makes
        // canHandleIntent true, so the next click starts the intent itself.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.PolicyLink_Solredor)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(BaseActivity.canHandleIntent(policy, view));
        policy.privacyPolicyView.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(app.getString(R.string.PolicyLink_Solredor), opened.getDataString());
    }

    @Test
    public void mainScreenFollowsTheAccountAndFinishesWhenTheBaseStops() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The state label is found by position, the third child of the content view's first child.
        // Reordering the layout breaks this lookup.
        TextView state = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        assertEquals(VoipState.Started, app.stateHolder.getState());
        // Setup alone is expected to leave VoIP Started and the label showing userActionNeeded.
        assertEquals("userActionNeeded", state.getText().toString());

        // The label changes to LoggedOn only after the main looper is idled, and a pause and
        // resume then redraw it as none.
        app.accountManager.register("alice", "secret", 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("LoggedOn", state.getText().toString());
        controller.pause().resume();
        assertEquals("none", state.getText().toString());

        // A bare VCCB_STATE broadcast must not finish the screen. Only stopping VoIP does, and
        // that also unregisters the activity's broadcast manager.
        app.sendBroadcast(new Intent("solredor.MobileVoip.Value.VCCB_STATE"));
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());

        app.stateHolder.stopVoip();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertFalse(main.broadcastManager.isRegistered());
    }

    @Test
    public void showTabBringsTheMainScreenToTheTabWithItsValues() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Bundle values = new Bundle();
        values.putString("number", "+31201234567");
        controller.get().showTab(TabFragmentType.Message, values);
        Intent shown = shadowOf(app).getNextStartedActivity();
        controller.newIntent(shown);
        assertTrue(AppStart.texts(controller.get().getWindow().getDecorView()).contains("Message number: +31201234567"));
    }

    @Test
    public void broadcastsReachOnlyTheRegisteredReceiverWhileRegistered() {
        final List<String> received = new ArrayList<String>();
        BroadcastManager manager = new BroadcastManager(app);
        // Subscribing only records the actions. Until registerReceivers runs, nothing is
        // delivered, so the test.A broadcast leaves the list empty.
        manager.subscribe("test.A", intent -> received.add("A"));
        manager.subscribe("test.B", intent -> received.add("B"));
        app.sendBroadcast(new Intent("test.A"));
        ShadowLooper.idleMainLooper();
        assertTrue(received.isEmpty());

        manager.registerReceivers();
        app.sendBroadcast(new Intent("test.B"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("B"), received);

        // After unregistering, the test.A broadcast is not delivered, so the list stays as the
        // single B.
        manager.unregisterReceivers();
        app.sendBroadcast(new Intent("test.A"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("B"), received);
    }

    @Test
    public void processLifecycleStartsAndStopsTheApplication() throws Exception {
        AppStart.createProviders();
        ActivityController<GetStartedActivity> screen = Robolectric.buildActivity(GetStartedActivity.class).setup();
        assertFalse(app.isInBackground());
        screen.pause().stop();
        // The screen is expected to report the background only after pause, stop and a one-second
        // idle of the main looper, so a delayed switch has time to run before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(app.isInBackground());
        screen.destroy();
    }
}
