/*
 * Binds the system's sync framework to a sync adapter for the app. Each sync the framework asks
 * for is passed to performSync with the adapter's stored context, and an
 * OperationCanceledException raised there is caught and ignored.
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class ContactsSyncAdapterService extends Service {
    /**
     * Static, so one adapter is shared by all instances of this service and keeps the context of
     * the service that first created it.
     */
    private static SyncAdapterImpl syncAdapter;

    public ContactsSyncAdapterService() {
        super();
    }

    private SyncAdapterImpl getSyncAdapter() {
        if (syncAdapter == null) {
            syncAdapter = new SyncAdapterImpl(this);
        }
        return syncAdapter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The adapter's binder is returned for every intent, whatever its action.
        return getSyncAdapter().getSyncAdapterBinder();
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context mContext;

        public SyncAdapterImpl(Context context) {
            // The true argument asks the framework to auto-initialize the adapter.
            super(context, true);
            mContext = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient providerClient, SyncResult syncResult) {
            try {
                ContactsSyncAdapterService.performSync(mContext, account, extras, authority, providerClient, syncResult);
            } catch (OperationCanceledException e) {
            }
        }
    }

    private static void performSync(Context context, Account account, Bundle extras,
                                    String authority, ContentProviderClient provider, SyncResult syncResult)
            throws OperationCanceledException {

    }
}
