/*
 * Launches the app from EntryActivity through AppStart.follow, which follows up to six started
 * screens. It checks which screen a fresh install and an install with the policy accepted end on,
 * and that the launch is logged. After each test, every followed screen is destroyed.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.events.EventLog;
import shared.MobileVoip.events.EventLog.EventRecord;
import shared.MobileVoip.events.EventLog.EventType;
import shared.MobileVoip.events.EventLogTest;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void close() {
        // Without this, screens from one test would stay started into the next.
        AppStart.closeAll();
    }

    private List<Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return AppStart.follow(new Intent(context, EntryActivity.class), 6);
    }

    @Test
    public void freshInstallReachesThePrivacyPolicyScreen() throws Exception {
        List<Activity> screens = launch();
        assertEquals(GetStartedActivity.class, screens.get(screens.size() - 1).getClass());
    }

    @Test
    public void acceptedPolicyReachesTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Marks the policy as already accepted before launching, which moves the last screen from
        // GetStartedActivity to MainActivity.
        context.getSharedPreferences("startup_prefs", Context.MODE_PRIVATE).edit().putBoolean("FirstTimePolicy", false).commit();
        List<Activity> screens = launch();
        assertEquals(MainActivity.class, screens.get(screens.size() - 1).getClass());
    }

    @Test
    public void launchLogsTheAppInForeground() throws Exception {
        launch();
        // The marker is heard only after earlier records are stored, so reading afterwards sees
        // the launch's records.
        EventLogTest.Waiter waiter = new EventLogTest.Waiter("marker");
        EventLog.INSTANCE.addListener(waiter);
        EventLog.INSTANCE.log(EventType.User, "marker");
        waiter.await();
        EventLog.INSTANCE.removeListener(waiter);
        List<String> stored = new ArrayList<String>();
        for (EventRecord record : EventLog.INSTANCE.getRecentEvents(100))
            stored.add(record.info);
        // The stored list is the failure message, so a miss shows what was logged.
        assertTrue(stored.toString(), stored.contains("App in foreground"));
    }
}
