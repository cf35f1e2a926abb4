/*
 * Shows the first-run privacy screen, where the policy checkbox must be ticked before the
 * permission button does anything. Accepting logs an analytics event, stores FirstTimePolicy=false
 * in the "startup_prefs" preferences, and moves on. Android 6.0 and later go to the permissions
 * screen; earlier versions go straight to the main screen. The privacy link opens a policy page,
 * chosen by the app name, in a viewer app. If that page cannot be opened, a warning toast is shown
 * instead.
 */
package solredor.MobileVoip.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import dellmont.SipGo.R;

import shared.MobileVoip.MobileApplication;

public class GetStartedActivity extends BaseActivity {

	public static GetStartedActivity instance;

	CheckBox policyCheckBox;
	Button permissionButton;
	TextView privacyPolicyView;

	/**
	 * Four brand names, compared case-insensitively, select one policy URL resource, and any other
	 * name selects the other. A null brand, no app able to handle the view intent, or an
	 * ActivityNotFoundException all end in the same warning toast near the top of the screen.
	 */
	private void openPolicyLink(String brand) {
		if(brand != null){
			Uri policyUri;
			if (brand.compareToIgnoreCase("sipgo") == 0 ||
					brand.compareToIgnoreCase("softdialer") == 0 ||
					brand.compareToIgnoreCase("yourdialer") == 0 ||
					brand.compareToIgnoreCase("mobicalls") == 0) {
				policyUri = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
			}
			else{
				policyUri = Uri.parse(getResources().getString(R.string.PolicyLink_Solredor));
			}
			Intent webIntent = new Intent(Intent.ACTION_VIEW, policyUri);
			if (canHandleIntent(this, webIntent)) {
				try {
					// Analytics is skipped when the application instance is not available.
					if(MobileApplication.instance != null) {
						MobileApplication.instance.getAnalytics().trackEventWithValue(this.getResources().getString(R.string.AnalyticsCategories_Permissions),
								this.getResources().getString(R.string.AnalyticsEventAction_PermissionsViewPrivacy), brand, 1L);
					}
					startActivity(webIntent);
				} catch (ActivityNotFoundException e) {
					Toast warningToast = Toast.makeText(this, this.getString(R.string.Global_DialogTitleWarning) + "\n\n" + this.getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
					warningToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
					warningToast.show();
				}
			} else {
				Toast warningToast = Toast.makeText(this, this.getString(R.string.Global_DialogTitleWarning) + "\n\n" + this.getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
				warningToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
				warningToast.show();
			}
		}
		else {
			Toast warningToast = Toast.makeText(this, this.getString(R.string.Global_DialogTitleWarning) + "\n\n" + this.getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
			warningToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
			warningToast.show();
		}
    }

    private void proceedToNextScreen() {
		Intent intent;
		// Runtime permissions exist from API 23 (M) on, so only those devices visit the
		// permissions screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			intent = new Intent(this, PermissionsActivity.class);
		} else {
			intent = new Intent(this, MainActivity.class);
		}
		startActivity(intent);
    	finish(); // finish current activity
    }

	private void markPolicyAccepted() {
		// commit writes synchronously, so the flag is stored before the next screen starts.
		SharedPreferences sp = getApplicationContext().getSharedPreferences("startup_prefs", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("FirstTimePolicy", false);
		spe.commit();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
		instance = this;

        if (MobileApplication.instance != null) {
            MobileApplication.instance.getAnalytics().trackScreen("Get Started");
        }
		
		policyCheckBox = findViewById(R.id.policy_checkbox);
		permissionButton = findViewById(R.id.permission_button);
		privacyPolicyView = findViewById(R.id.view_privacy_policy);
		
		policyCheckBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the button colour changes here; the button's own listener checks the box
				// again before acting.
				if(((CheckBox)v).isChecked()){
					permissionButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Button));
                } else {
                    permissionButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ButtonTransparentPressed));
                }
			}
		});
		
		permissionButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clicks while the box is unticked are ignored.
				if(policyCheckBox.isChecked()){
				    // Log
                    if (MobileApplication.instance != null) {
                        MobileApplication.instance.getAnalytics().trackEventWithValue(GetStartedActivity.this.getResources().getString(R.string.AnalyticsCategories_Permissions),
                                GetStartedActivity.this.getResources().getString(R.string.AnalyticsEventAction_PermissionsAcceptPrivacy),
                                GetStartedActivity.this.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }
					markPolicyAccepted();
					proceedToNextScreen();
				}
			}
		});
		
		privacyPolicyView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The app name resource serves as the brand that selects the policy URL.
				openPolicyLink(getString(R.string.app_name));
			}
		});
    }
}
