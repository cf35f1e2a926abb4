/*
 * Lets the system's account manager reach an authenticator for the app by handing it the binder of
 * a nested authenticator, but only when the service is bound with the authenticator intent action.
 * The authenticator is made on the first such bind and reused for later binds to the same service
 * instance. Each of its operations writes its own name to the log and returns null, so it adds no
 * account, checks no credentials and issues no token.
 */
package shared.MobileVoip;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.core.util.AppLog;

public class AccountAuthenticatorService extends Service {

    /**
     * One authenticator for each instance of this service, made with that service as its context.
     */
    private AuthenticatorStub authenticator;

    /**
     * Created on first call and kept in the field, so repeated binds on one service instance share
     * a single authenticator and binder.
     */
    private AuthenticatorStub getAuthenticator() {
        if (authenticator == null) {
            authenticator = new AuthenticatorStub(this);
        }
        return authenticator;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the authenticator action gets the binder; a bind with any other action receives
        // null and so no interface.
        if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            return getAuthenticator().getIBinder();
        }
        return null;
    }


    /**
     * A stub authenticator that only logs the requests it receives
     *
     */
    private static class AuthenticatorStub extends AbstractAccountAuthenticator {

        /**
         * Constructor
         *
         * @param context the Context from our AuthenticatorService
         */
        public AuthenticatorStub(Context context) {
            // The base class keeps the context; the subclass stores nothing of its own.
            super(context);
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            // Every operation here follows the same pattern, logging its name and returning null,
            // so callers get no result bundle or label.
            AppLog.info("AccountAuthenticatorService", "addAccount");
            return (null);
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            AppLog.info("AccountAuthenticatorService", "confirmCredentials");
            return (null);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            AppLog.info("AccountAuthenticatorService", "editProperties");
            return (null);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            AppLog.info("AccountAuthenticatorService", "getAuthToken");
            return (null);
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            AppLog.info("AccountAuthenticatorService", "getAuthTokenLabel");
            return (null);
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            AppLog.info("AccountAuthenticatorService", "hasFeatures: " + features);
            return (null);
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            AppLog.info("AccountAuthenticatorService", "updateCredentials");
            return (null);
        }
    }
}
