/*
 * Base class for tab screens that follow application state through broadcasts. onCreate
 * initializes the application and subscribes to two broadcasts: one for application state and one
 * for UI state. On the state broadcast and on each resume, it checks whether the application is
 * stopping or stopped; if so, it unregisters its receivers and finishes. While the application
 * runs, resume re-registers receivers if needed and maps the user account's state to a UiState.
 * onUiStateChanged is called only when that state changes. Subclasses implement onUiStateUpdate
 * and may override onUiStateChanged and onActiveChanged.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.core.util.AppLog;
import app.core.util.LockTracer;

import shared.MobileVoip.BroadcastManager;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public abstract class MobileApplicationTabActivity extends DrawerBaseActivity {

    protected MobileApplication application;
    /**
     * broadcastRegistered tracks whether these receivers are currently registered, so each
     * register or unregister happens only once per change.
     */
    protected BroadcastManager broadcastManager = new BroadcastManager(this);
    private UiState uiState = UiState.none;
    private boolean broadcastRegistered = false;

    public enum UiState
    {
        none,               // everything fine
        userActionNeeded,   // User action needed
        processBusy         // Internal processes are busy
    }

    /**
     * An override that skips super drops both subscriptions below; they are registered by onCreate
     * right after this call.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        subscription.subscribe("solredor.MobileVoip.Value.VCCB_STATE", new BroadcastManager.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // The result is ignored; the call is made for its side effect of finishing the
                // screen when the application is stopped.
                isAppRunning();
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.UI_STATE", new BroadcastManager.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                onUiStateUpdate();
            }
        });
    }

    // Called when the internal ui state changes
    protected void onUiStateChanged(UiState uiState) {
    }

    // Triggered by the ui state broadcast
    public abstract void onUiStateUpdate();

    /**
     * Returns true and calls onUiStateChanged only on an actual change; setting the same state
     * again does nothing and returns false.
     */
    private boolean setUiState(UiState uiState) {
        if (this.uiState != uiState) {
            this.uiState = uiState;
            onUiStateChanged(uiState);
            return true;
        }
        return false;
    }

    protected void onActiveChanged(boolean softReset) {
    }

    /**
     * Reads the application state under the global lock. Stopped or Stopping unregisters the
     * receivers if they are registered, finishes and returns false; any other state returns true.
     */
    private boolean isAppRunning() {
        CLock.getInstance().myLock();
        try {
            switch (application.stateHolder.getState()) {
                case Stopped:
                case Stopping:
                    if (broadcastRegistered) {
                        broadcastManager.unregisterReceivers();
                        broadcastRegistered = false;
                    }
                    finish();
                    break;
                default:
                    return true;
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }
        return false;
    }

    /**
     * Example: LoggedOff, LoggedOnFailed or NoInternet give userActionNeeded, LoggedOn gives none,
     * and any other account state counts as processBusy.
     */
    private void updateUiStateFromAccount() {
        CLock.getInstance().myLock();
        try {
            switch (application.userAccount.getUserState()) {
                case LoggedOff:
                case LoggedOnFailed:
                case NoInternet:
                    setUiState(UiState.userActionNeeded);
                    break;
                case LoggedOn:
                    setUiState(UiState.none);
                    break;
                default:
                    setUiState(UiState.processBusy);
                    break;
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CLock.getInstance().myLock();
        try {
            LockTracer.trace(this, "onCreated - savedInstanceState=%s", savedInstanceState);
        }
        finally {
            CLock.getInstance().myUnlock();
        }
        // application is assigned before the receivers are registered, because isAppRunning reads
        // application.stateHolder when a broadcast arrives.
        super.onCreate(savedInstanceState);
        this.application = (MobileApplication) this.getApplication();
        this.application.initialize();
        registerBroadcastReceivers(broadcastManager);
        broadcastManager.registerReceivers();
        broadcastRegistered = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AppLog.debug("AppTabActivity", this.getClass().getName() + ":onDestroy()");
        super.onDestroy();
        // Receivers are dropped here unless isAppRunning already did so.
        if (broadcastRegistered) {
            broadcastManager.unregisterReceivers();
            broadcastRegistered = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        AppLog.debug("AppTabActivity", this.getClass().getName() + ":onPause()");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        AppLog.debug("AppTabActivity", this.getClass().getName() + ":onResume()");
        super.onResume();
        // Only a running application gets its receivers back, an onActiveChanged(false) call and a
        // UiState refreshed from the account.
        if (isAppRunning()) {
            if (!broadcastRegistered) {
                broadcastManager.registerReceivers();
                broadcastRegistered = true;
            }
            onActiveChanged(false);
            updateUiStateFromAccount();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLog.debug("AppTabActivity", this.getClass().getName() + ":onStop()");
        super.onStop();
    }
}
