/*
 * Asks for the five runtime permissions in PERMISSIONS, but only those not yet granted. If every
 * permission is already granted, it goes straight to the main screen. Otherwise it goes there once
 * the system returns the answer to its request, and it never checks which permissions were
 * granted.
 */
package solredor.MobileVoip.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions that the app uses, then opens the main screen whatever the
 * answers are.
 */
public class PermissionsActivity extends Activity {

    /**
     * Only the entries missing at start are requested; any that were granted earlier are left out
     * of the request.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE
    };
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // When nothing is missing, no request is made and the result callback never runs, so the
        // main screen must be opened here.
        if (missing.isEmpty())
            openMainScreen();
        else
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer to this request code continues, even if every permission was denied.
        if (requestCode == REQUEST_CODE)
            openMainScreen();
    }

    private void openMainScreen() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps this screen off the back stack, so Back from the main screen doesn't
        // return here.
        finish();
    }
}
