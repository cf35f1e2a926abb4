package solredor.MobileVoip.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.core.util.AppLog;

/**
 * First screen of a launch: the privacy-policy screen until the policy is accepted
 * (startup_prefs' FirstTimePolicy is false), the main screen after that.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getApplicationContext().getSharedPreferences("startup_prefs", MODE_PRIVATE);
        // Defaults to true, so a missing key counts as a first launch.
        boolean firstTime = sp.getBoolean("FirstTimePolicy", true);
        AppLog.info("ACTIVITY", "[" + SplashScreenActivity.class.getName() + "] FirstTimePolicy: " + firstTime);
        startActivity(new Intent(this, firstTime ? GetStartedActivity.class : MainActivity.class));
        // Finished so that Back does not return to the splash.
        finish();
    }
}
