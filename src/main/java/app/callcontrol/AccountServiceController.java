/*
 * Keeps the account's user name and log-on state for the app and passes log-on and log-off
 * requests to the codebase's UserAccount. register stores the name and sets LoggingOn before it
 * calls LogOn. After that the state changes only when the codebase calls
 * IUserAccountUserStateChanged, which also broadcasts UI_STATE. The state and name are guarded by
 * this object's monitor, and each call into the codebase runs between CLock's myLock and myUnlock.
 * Being logged on, and so the allowed actions and the shown name, depends only on the state being
 * LoggedOn.
 */
package app.callcontrol;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import app.core.util.AppLog;
import app.core.util.LockTracer;

import java.util.ArrayList;

import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * The app's account: it asks the codebase to log on and off and takes the user state that the
 * codebase reports (IUserAccount), telling the screens through the UI_STATE broadcast.
 */
public class AccountServiceController implements AccountService {
    private final Context context;
    private final IConfigurationStorage.ApplicationType applicationType;
    /**
     * Starts at LoggedOff, and fromValue also turns any unknown code into LoggedOff, so an
     * unexpected report reads as logged off.
     */
    private IUserAccount.UserState userState = IUserAccount.UserState.LoggedOff;
    /**
     * register sets this even if logging on later fails; getUserName and getAccountList show it
     * only while the state is LoggedOn.
     */
    private String userName = null;

    public AccountServiceController(Context context, IConfigurationStorage.ApplicationType applicationType) {
        this.context = context;
        this.applicationType = applicationType;
    }

    @Override
    public void IUserAccountUserStateChanged(int state) {
        synchronized (this) {
            // Example: code 6 gives LoggedOn, and an unlisted code such as 9 gives LoggedOff.
            userState = IUserAccount.UserState.fromValue(state);
        }
        AppLog.info("ACCOUNTSERVICE", "User state: " + userState);
        // The intent has no extras, so receivers must read the new state back from this object.
        context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.UI_STATE"));
    }

    @Override
    public void register(String userName, String password, int selLookupType, int selLookupValue) {
        CLock.getInstance().myLock();
        LockTracer.enter();
        try {
            synchronized (this) {
                // The name and LoggingOn are set before LogOn runs, so a state report that arrives
                // during the call replaces LoggingOn instead of being replaced by it.
                this.userName = userName;
                userState = IUserAccount.UserState.LoggingOn;
            }
            // A non-zero result is only traced; the state stays LoggingOn until the codebase
            // reports another one.
            int result = UserAccount.getInstance().LogOn(userName, password, selLookupType, selLookupValue);
            LockTracer.trace(this, "LogOn(%s) -> %d", userName, result);
        } finally {
            LockTracer.leave();
            // Released in finally after LockTracer.leave, so the lock is freed even when LogOn
            // throws.
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void clearSession() {
        CLock.getInstance().myLock();
        try {
            // No local state changes here; the account keeps its state until the codebase reports
            // a new one through IUserAccountUserStateChanged.
            UserAccount.getInstance().LogOff();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public synchronized boolean isLoggedIn() {
        return userState == IUserAccount.UserState.LoggedOn;
    }

    /**
     * Logging in needs a logged-off account; every other action needs a logged-on one.
     */
    @Override
    public boolean isActionAllowed(AccountAction action) {
        // Example: while LoggedOn, LogIn gives false and any other action gives true; in every
        // other state the results are reversed.
        return action == AccountAction.LogIn ? !isLoggedIn() : isLoggedIn();
    }

    @Override
    public IConfigurationStorage.ApplicationType getApplicationType() {
        return applicationType;
    }

    @Override
    public synchronized IUserAccount.UserAccountInfo getAccountInfo() {
        return new IUserAccount.UserAccountInfo(userName, userState);
    }

    @Override
    public synchronized IUserAccount.UserState getUserState() {
        return userState;
    }

    @Override
    public synchronized ArrayList<String> getAccountList() {
        ArrayList<String> accounts = new ArrayList<String>();
        if (isLoggedIn())
            accounts.add(userName);
        return accounts;
    }

    @Override
    public synchronized String getUserName() {
        return isLoggedIn() ? userName : null;
    }

    /**
     * Number verification is a service of the sign-in server, which this app cannot reach: no
     * number is known as verified.
     */
    @Override
    public VerificationInfo getVerificationInfo(String phoneNumber) {
        return null;
    }

    @Override
    public void verifyCode(String verificationCode, int success, int errorCode) {
        AppLog.warn("ACCOUNTSERVICE", "Verification code not checked: " + success + ", " + errorCode);
    }

    /**
     * Shows the alert on the screen in the foreground; without one it is only logged.
     */
    @Override
    public void showAlert(String title, String message, AlertDialogConfig.ButtonConfig positiveButton, AlertDialogConfig.ButtonConfig negativeButton) {
        // Read once into a local, so the null check and the dialog use the same activity.
        BaseActivity activity = BaseActivity.currentActivity;
        AppLog.info("ACCOUNTSERVICE", "Alert: " + title + ": " + message);
        if (activity == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (positiveButton != null)
            builder.setPositiveButton(positiveButton.label, positiveButton.listener);
        if (negativeButton != null)
            builder.setNegativeButton(negativeButton.label, negativeButton.listener);
        // Stored on the activity, which replaces any dialog kept there before.
        activity.alertDialog = builder.create();
        activity.alertDialog.show();
    }
}
