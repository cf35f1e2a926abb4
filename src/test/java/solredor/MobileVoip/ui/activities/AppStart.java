package solredor.MobileVoip.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import solredor.MobileVoip.services.ActiveCallService;

/**
 * The host's part of a start: launches the launcher activity, follows each activity that the app
 * starts and prints every screen reached (activity and texts).
 */
public final class AppStart {
    /**
     * Static, so controllers from every follow call stay here until closeAll destroys them.
     */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

    private AppStart() {
    }

    /**
     * Destroys the screens that follow started, as leaving the app does, and lets the process
     * lifecycle's stop delay pass.
     */
    public static void closeAll() {
        for (ActivityController<? extends Activity> controller : started)
            controller.pause().stop().destroy();
        started.clear();
        // One second of main-looper time lets the process lifecycle's delayed stop run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Creates the manifest's content providers, as a device does before the first activity;
     * Robolectric creates one only when its authority is asked for.
     */
    public static void createProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each provider class must be on the test classpath. Passing the ProviderInfo gives the
        // provider its manifest authority.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }

    /**
     * Binding the call service hands the app the service's own binder, as Android does.
     */
    public static void provideCallService() {
        Application app = RuntimeEnvironment.getApplication();
        ActiveCallService service = Robolectric.setupService(ActiveCallService.class);
        // Every bind to this component gets the binder from onBind(null).
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ActiveCallService.class), service.onBind(null));
    }

    /**
     * Starts the given activity and follows the app's own starts; returns the screens reached.
     */
    public static List<Activity> follow(Intent start, int maxScreens) throws Exception {
        createProviders();
        Application app = RuntimeEnvironment.getApplication();
        List<Activity> screens = new ArrayList<Activity>();
        Intent next = start;
        // maxScreens bounds the walk when activities keep starting one another.
        while (next != null && screens.size() < maxScreens) {
            // Only intents with an explicit component get here, because implicit ones are skipped
            // below.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            started.add(controller);
            Activity activity = controller.get();
            // Runs posted work so the screen's texts and any start it queues exist before they are
            // read.
            ShadowLooper.idleMainLooper();
            screens.add(activity);
            System.out.println("Screen: " + type.getSimpleName() + texts(activity.getWindow().getDecorView()));
            next = Shadows.shadowOf(app).getNextStartedActivity();
            // Starts are taken in order. Those without a component cannot be built as an activity
            // and are skipped.
            while (next != null && next.getComponent() == null)
                next = Shadows.shadowOf(app).getNextStartedActivity();
        }
        return screens;
    }

    /**
     * Walks the tree depth first, children in order, so texts print in layout order.
     */
    public static String texts(View view) {
        StringBuilder text = new StringBuilder();
        // Only shown, non-empty text counts. Newlines are flattened so each screen prints on one
        // line.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            text.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
