/*
 * Checks the service helpers: the analytics tracker with no backends, ErrorReporter's log lines,
 * custom keys and user id in Crashlytics, and AdvertisingIdClient, which answers through a
 * listener. The advertising tests fake the store package and a bound id service in Robolectric.
 * They then poll the main looper until the listener answers.
 */
package solredor.MobileVoip.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shared.MobileVoip.MobileApplication;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A single slot that the anonymous listener can write; it starts at null, and fetch polls
     * until it is set.
     */
    private final Object[] outcome = new Object[1];

    @Test
    public void analyticsWithoutBackendsSendNothingAndNeverFail() {
        AnalyticsTracker analytics = MobileApplication.instance.getAnalytics();
        analytics.trackEvent("Calls", "Voip");
        analytics.trackEventWithLabel("Calls", "Voip", null);
        analytics.trackEventWithValue("Calls", "Voip", "Clicks", null);
        analytics.trackScreen("Get Started");
    }

    @Test
    public void crashLogKeepsLinesAndKeys() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        ErrorReporter.enableCrashlytics(context);
        ErrorReporter.log("socket closed");
        ErrorReporter.addTimestampedKey("login", "ok");
        ErrorReporter.setEmail("a@example.org");
        ErrorReporter.setUsername("jan");
        ErrorReporter.setUserId("42");
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled());
        // Logged lines are expected to carry a "D/CrashLytics: " prefix.
        assertTrue(crashlytics.getLogLines().contains("D/CrashLytics: socket closed"));
        Map<String, String> keys = crashlytics.getCustomKeys();
        assertEquals("a@example.org", keys.get("Email"));
        assertEquals("jan", keys.get("Username"));
        assertEquals("42", crashlytics.getUserId());
        boolean found = false;
        // The timestamped key is digits followed by "_login", and its value is a date and time
        // followed by the given value.
        for (Map.Entry<String, String> e : keys.entrySet())
            found |= e.getKey().matches("\\d+_login") && e.getValue().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ok");
        assertTrue(found);
    }

    private Object fetch() throws InterruptedException {
        AdvertisingIdClient.fetch(context, new AdvertisingIdClient.AdvertisingIdListener() {
            public void onSuccess(AdvertisingIdClient.AdvertisingIdInfo adInfo) { outcome[0] = adInfo; }
            public void onError(Exception ex) { outcome[0] = ex; }
        });
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds in
        // all; the result stays null if neither callback ran.
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return outcome[0];
    }

    private void provideIdService(final String id) {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Makes a package with the store's package name appear installed.
        shadowOf(context.getPackageManager()).installPackage(store);
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Refuses any transaction that is not made on the advertising id interface token.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                // Transaction 1 answers with the id. Any other code answers 1, which the assertion
                // in advertisingIdComesFromTheBoundService shows is read as limit ad tracking
                // enabled.
                if (code == 1) reply.writeString(id); else reply.writeInt(1);
                return true;
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf((android.app.Application) context).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "IdService"), service);
    }

    @Test
    public void advertisingIdFailsWithoutPlayStoreOrIdService() throws Exception {
        // Nothing is installed or bound yet, so the fetch ends in an error.
        assertTrue(fetch() instanceof Exception);
        provideIdService("38400000-8cf0-11bd-b23e-10b96e40000d");
        // The service is present, but its action is declared unbindable, so binding fails and the
        // fetch errors again.
        shadowOf((android.app.Application) context).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Clears the first result, because fetch stops polling as soon as the slot is non-null.
        outcome[0] = null;
        assertTrue(fetch() instanceof Exception);
    }

    @Test
    public void advertisingIdComesFromTheBoundService() throws Exception {
        provideIdService("38400000-8cf0-11bd-b23e-10b96e40000d");
        AdvertisingIdClient.AdvertisingIdInfo info = (AdvertisingIdClient.AdvertisingIdInfo) fetch();
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", info.getAdvertisingId());
        assertTrue(info.isLimitAdTrackingEnabled());
    }

    @Test
    public void emptyAdvertisingIdIsAnError() throws Exception {
        provideIdService("");
        // An empty id comes back as an error whose message is "1".
        assertEquals("1", ((Exception) fetch()).getMessage());
    }
}
