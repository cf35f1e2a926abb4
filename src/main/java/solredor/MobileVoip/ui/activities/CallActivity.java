/*
 * Hosts the screen for an active call. onCreate reads the call type, number, callback number and
 * name from the launching intent, or from the call service when a call is pending. startCall then
 * picks a VoIP or callback fragment, shows it and asks CallSessionManager to place the call. A
 * callStarted flag, saved across recreation, keeps the call from being placed twice. In parallel,
 * a broadcast receiver and an A2DP profile listener watch Bluetooth state and route call audio
 * over SCO through the shared AudioManager. stopCallActivity turns SCO off and finishes, waiting
 * first for any visible alert dialog to be closed.
 */
package solredor.MobileVoip.ui.activities;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callcontrol.CallService;
import app.callcontrol.CallSessionManager;

import app.core.util.AppLog;

import dellmont.SipGo.R;

import solredor.MobileVoip.ui.fragments.details.CallBackFragment;
import solredor.MobileVoip.ui.fragments.details.VoipCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.MobileApplication;

public class CallActivity extends BaseActivity {

	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static CallActivity instance;

	/**
	 * Call details, taken from the launching intent or from the pending call. For startCall to
	 * pick a fragment, callType must be "VOIP Call" or "Call Back", matched case-insensitively.
	 */
	private String callType = null;
	private String phoneNumber = null;
	private String callBackNumber = null;
	private String callerName = null;
	/**
	 * True once a call has been placed or restored. It is saved under "CallStarted" and read back
	 * in onCreate and onRestoreInstanceState, so startCall places the call at most once per
	 * session.
	 */
	private boolean callStarted = false;

	/**
	 * Fragment shown by startCall; its class decides which CallSessionManager start method is
	 * used.
	 */
	public BaseFragment currentFragment = null;
	
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothA2dp	 a2dpProfile = null;
	private AudioManager 	 audioManager = null;
	
	/**
	 * Last SCO state requested through updateBluetoothSco.
	 */
	private boolean scoEnabled = false;
	
	@Override
	public void onBackPressed() {
		handleBack();
	}

	/**
	 * Registered in onCreate for A2DP connection changes and SCO audio state updates, and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver  btReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AppLog.debug("CALL_ACTIVITY",  "[" + this.getClass().getName() + ".onReceive] receive intent for action : " + action); 
			
			if(action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)){
				// A missing extra reads as disconnected, so SCO is turned off. Other states such as
				// connecting change nothing.
				int connectState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				if(connectState == BluetoothA2dp.STATE_CONNECTED)
				{
					updateBluetoothSco(true);
				}
				else if(connectState == BluetoothA2dp.STATE_DISCONNECTED)
				{
					updateBluetoothSco(false);
				}
			}
			else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
				// A missing extra reads as SCO_AUDIO_STATE_ERROR.
				int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
				int newState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                // SCO state updates are only logged; the audio routing is driven by the A2DP
                // events above.
                AppLog.debug("CALL_ACTIVITY",  "[" + this.getClass().getName() + ".onReceive] ACTION_SCO_AUDIO_STATE_UPDATED -> previous state: "
                        + scoStateToString(previousState) + ", current state: " + scoStateToString(newState)); 
			}
		}
	};

	/**
	 * Receives the A2DP proxy requested in onCreate; the proxy is kept so onDestroy can close it.
	 */
	private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
	    public void onServiceConnected(int profile, BluetoothProfile proxy) {
			AppLog.debug("CALL_ACTIVITY",  "[" + this.getClass().getName() + ".onServiceConnected] a2dp service connected. profile = " + profile); 
	        if (profile == BluetoothProfile.A2DP) {
	        	a2dpProfile = (BluetoothA2dp) proxy;
	        	// SCO starts here only if A2DP audio is already on when the proxy connects.
	        	// Otherwise it waits for a connection-state broadcast.
	        	if(audioManager.isBluetoothA2dpOn())
	        	{
	        		updateBluetoothSco(true);
	        	}
	        	else
	        	{
	    			AppLog.debug("CALL_ACTIVITY",  "[" + this.getClass().getName() + ".onServiceConnected] bluetooth a2dp is not on while service connected"); 
	        	}
	        }
	    }
	    // Only records SCO as off. updateBluetoothSco changes the audio route only when enabling,
	    // so a running SCO link is left as it is.
	    public void onServiceDisconnected(int profile) {
	    	updateBluetoothSco(false);
	    }
	};
	
	/**
	 * Stores the wanted SCO state and, when enabling, restarts SCO: a link that is already on is
	 * stopped first, then routing is set and SCO is started again. Passing false only clears
	 * scoEnabled; the route itself is turned off in stopCallActivity.
	 */
	private void updateBluetoothSco(boolean connected)
	{
    	scoEnabled = connected;
    	boolean currentSco = audioManager.isBluetoothScoOn();
    	
    	//	If sco needs to reestablish, we must close the current connection
    	if(scoEnabled)
    	{
           	if(currentSco)
            {
        		//	Established connection may not support mic. Thus, we need to reset it
            	audioManager.setBluetoothScoOn(false);
            	audioManager.stopBluetoothSco();
            }
    	}
    	
        if(scoEnabled)
        {
	    	audioManager.setBluetoothScoOn(true);
        	audioManager.startBluetoothSco();
        }
	}
	
	
	/**
	 * Checks the call details, shows the call layout, finds or creates the matching fragment and
	 * adds it to the back stack under its class name. If no call has been placed yet, it starts
	 * the call through CallSessionManager. Every failure path ends the session through
	 * CallSessionManager.endCall.
	 */
	public void startCall() {
		AppLog.debug("CALL_ACTIVITY",  "[" + CallActivity.class.getName() + "] >>> StartCall() <<< -> number: " + phoneNumber); 
        // A missing or empty type or number cannot be dialled, so the session is ended instead.
        if ((callType == null) || (callType.isEmpty()) || (phoneNumber == null) || (phoneNumber.isEmpty())) {
            AppLog.debug("CALL_ACTIVITY",  "[" + CallActivity.class.getName() + "] StartCall() > Invalid calltype: " + callType + ", or invalid number: " +  phoneNumber + " -> StopCallActivity"); 
            CallSessionManager.getInstance().endCall(this);
        }
        else {
        	// Show call layout
        	setContentView(R.layout.activity_call);
            // Retrieve the right fragment
        	FragmentManager fragMgr = getSupportFragmentManager();
            if (callType.equalsIgnoreCase("VOIP Call")) {
                // Try to find fragment
        		currentFragment = (BaseFragment)fragMgr.findFragmentByTag(VoipCallFragment.class.getName());
                if (currentFragment == null) {
                	currentFragment = new VoipCallFragment();
                }
            }
            else {
                // Any other call type leaves currentFragment unchanged, which is null on a fresh
                // instance. That leads to the no-fragment branch below.
                if (callType.equalsIgnoreCase("Call Back")) {
                	currentFragment = (BaseFragment)fragMgr.findFragmentByTag(CallBackFragment.class.getName());
                    if (currentFragment == null) {
                    	currentFragment = new CallBackFragment();
                    }
                }
            }
            // Start the correct fragment
            FragmentTransaction ft = fragMgr.beginTransaction();
            if (currentFragment != null) {
                try {
                    // A fragment that is already added is replaced rather than added again,
                    // because adding an attached fragment throws.
                    if (!currentFragment.isAdded()) {
                        ft.add(R.id.main_pane, currentFragment, currentFragment.getClass().getName());
                    }
                    else {
                        ft.replace(R.id.main_pane, currentFragment, currentFragment.getClass().getName());
                    }
                    ft.addToBackStack(currentFragment.getClass().getName());
                    ft.commit();
                }
                catch (Throwable e) {
                    // Transaction errors are only logged; the call is still started below.
                    AppLog.log("CALL_ACTIVITY",  "[" + CallActivity.class.getName() + "] StartCall() -> Exception: " + e.getMessage());
                }
                // Prevents a second placement. For example, when a recreated activity restores
                // callStarted as true, startCall only re-shows the fragment and logs "already
                // started".
                if (!callStarted) {
                    callStarted = true;
                    if (currentFragment.getClass().getName() == VoipCallFragment.class.getName()) {
                        // The VoIP fragment places the call through startSecondaryCall; on
                        // success, MainActivity.instance is notified that the call started.
                        if (CallSessionManager.getInstance().startSecondaryCall(phoneNumber, callerName, this)) {
		                    CallSessionManager.getInstance().onCallStarted(MainActivity.instance);
                        }
                        else {
                            AppLog.debug("CALL_ACTIVITY",  "[" + CallActivity.class.getName() + "] StartCall() > Could not start VOIP call! -> StopCallActivity");
                            CallSessionManager.getInstance().endCall(this);
                        }
                    }
                    else {
                        if (currentFragment.getClass().getName() == CallBackFragment.class.getName()) {
                            // A callback call needs a non-empty callback number. If the number is
                            // missing or startDirectCall returns false, the session is ended.
                            if ((callBackNumber == null) || callBackNumber.isEmpty() || !CallSessionManager.getInstance().startDirectCall(phoneNumber, callerName, callBackNumber, this)) {
                            	setVisible(visibleState);
                                CallSessionManager.getInstance().endCall(this);
                            }
                            else{
			                    CallSessionManager.getInstance().onCallStarted(MainActivity.instance);
                            }
                        }
                        else {
                            AppLog.debug("CALL_ACTIVITY",  "[" + CallActivity.class.getName() + "] StartCall() > Invalid fragment: " + currentFragment.getClass().getName() + " -> StopCallActivity");
                            CallSessionManager.getInstance().endCall(this);
                        }
                    }
                }
                else {
                    AppLog.debug("CALL_ACTIVITY",  "[" + CallActivity.class.getName() + "] StartCall() > Call already started!"); 
                }
            }
            else {
                AppLog.debug("CALL_ACTIVITY",  "[" + CallActivity.class.getName() + "] StartCall() > NO fragment found!! -> StopCallActivity"); 
                CallSessionManager.getInstance().endCall(this);
            }
        }
	}
	
	/**
	 * Turns SCO routing off if it is on. The activity then finishes at once when no alert dialog
	 * is showing; otherwise finish waits for the dialog to be dismissed, so the dialog stays up
	 * until the user closes it.
	 */
	public void stopCallActivity() {
		AppLog.debug("CALL_ACTIVITY",  "[" + CallActivity.class.getName() + "] StopCallActivity() > mAlertDialog: " + alertDialog + ", Is bluetooth on: " + audioManager.isBluetoothScoOn()); 
    	if(audioManager.isBluetoothScoOn())
    	{
    		audioManager.setBluetoothScoOn(false);
    		audioManager.stopBluetoothSco();
    	}
    	
    	if ((alertDialog == null) || !alertDialog.isShowing()) {
    		// No dialog -> Just finish activity
    		finish();
        }
		if ((alertDialog != null) && alertDialog.isShowing()) {
			// Set a listener for when the dialog gets closed
    		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		    public void onDismiss(DialogInterface dialog) {
	    			finish();
    		    }
    		});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// callStarted is read here as well as in onRestoreInstanceState because startCall below
		// runs in onCreate, which comes before onRestoreInstanceState in the lifecycle.
		if (savedInstanceState != null) {
			callStarted = savedInstanceState.getBoolean("CallStarted", false);
		}

		instance = this;		
		
        // Rotation with the sensor only when the application allows landscape; otherwise the
        // screen is locked to portrait.
        if (MobileApplication.instance.isLandscapeAllowed()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);            
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // These extra keys must match the ones the launching code puts into the intent,
            // spelled exactly as written here.
            callType = intent.getStringExtra("MobibleVoipCallActivity_Call_Type");
            phoneNumber = intent.getStringExtra("MobibleVoipCallActivity_Phone_Number");
            callBackNumber = intent.getStringExtra("MobibleVoipCallActivity_CallBack_Number");
            callerName = intent.getStringExtra("MobibleVoipCallActivity_Name");
        }
        
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// One receiver handles both A2DP connection changes and SCO audio updates.
		IntentFilter btFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		btFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		registerReceiver(btReceiver, btFilter);
		
		if(bluetoothAdapter != null)
		{
			// The A2DP proxy arrives asynchronously in profileListener.onServiceConnected.
			bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);
		}

        // A restored call is shown again; startCall will not place it a second time because
        // callStarted is already true.
        if (callStarted) {
        	startCall();
        }
        else {
            if (hasPendingCall()) {
                // Details come from the call service: the outgoing VoIP direction maps to "VOIP
                // Call" and any other direction to "Call Back". callStarted is set before
                // startCall, so startCall only shows the fragment and does not ask the session
                // manager to place the call.
                callType = (getController().callService.getDirection() == CallService.CallDirection.VoIPOut ? "VOIP Call" : "Call Back");
                phoneNumber = getController().callService.getPhoneNumber();
                callBackNumber = "";
	            callerName = getController().callService.getCallerName();
                callStarted = true;
                startCall();
            }
            else {
                // No pending call -> show main screen
                getController().showMainScreen();
            }
        }
	}

	@Override
	protected void onDestroy() {
		AppLog.info("CALL_ACTIVITY",  "[" + CallActivity.class.getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
        if(bluetoothAdapter != null)
        {
        	// Releases the A2DP proxy requested in onCreate.
        	bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        }
        unregisterReceiver(btReceiver);
        super.onDestroy();
        currentFragment = null;
	}

	@Override
	protected void onPause() {
		AppLog.info("CALL_ACTIVITY",  "[" + CallActivity.class.getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
        // Clears the shared current-activity pointer and records this activity as the last one
        // while it is paused; onResume sets the current pointer back.
        BaseActivity.currentActivity = null;
		BaseActivity.lastActivity = CallActivity.this;
		super.onPause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		callStarted = savedInstanceState.getBoolean("CallStarted", false);	
	}

	@Override
	protected void onResume() {
		AppLog.info("CALL_ACTIVITY",  "[" + CallActivity.class.getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        setVisible(visibleState);
        BaseActivity.currentActivity = this;
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("CallStarted", callStarted);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Delegates to the controller, which owns the pending-call state.
	 */
	public boolean hasPendingCall() {
		return(getController().hasPendingCall());
	}
	
    /**
     * Maps SCO state codes to names for logging; an unknown code gives an empty string.
     */
    private String scoStateToString(int state)
    {
    	String result = "";
    	
    	switch(state)
    	{
    		case AudioManager.SCO_AUDIO_STATE_ERROR :
    		{
    			result = "SCO_AUDIO_STATE_ERROR";
    			break;
    		}
    		case AudioManager.SCO_AUDIO_STATE_DISCONNECTED :
    		{
    			result = "SCO_AUDIO_STATE_DISCONNECTED";
    			break;
    		}
    		case AudioManager.SCO_AUDIO_STATE_CONNECTED :
    		{
    			result = "SCO_AUDIO_STATE_CONNECTED";
    			break;
    		}
    		case AudioManager.SCO_AUDIO_STATE_CONNECTING :
    		{
    			result = "SCO_AUDIO_STATE_CONNECTING";
    			break;
    		}
    	}
    	return result;
    }
}
