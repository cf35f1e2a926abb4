/*
 * Tests the app's contact enricher against ContactsTestProvider. After a pass, each contact's
 * phone numbers appear as data rows with the app's mime type, and rows go away when their numbers
 * do. The private fields worker and lastRunTime are read and written by reflection, so tests can
 * join the worker thread, see when a pass ended and lift the back-off. Most tests cancel the app's
 * own enricher and start a fresh one, so its start pass cannot race theirs. The last test checks
 * the manifest's authenticator and sync adapter services.
 */
package shared.MobileVoip;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;

import app.contacts.ContactsTestProvider;

import dellmont.SipGo.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactEnricherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ContactEnricher enricher;

    private static Thread worker(ContactEnricher enricher) throws Exception {
        // The name must match ContactEnricher's private field; a rename makes this throw
        // NoSuchFieldException.
        Field f = ContactEnricher.class.getDeclaredField("worker");
        f.setAccessible(true);
        return (Thread) f.get(enricher);
    }

    private static Field lastRunTime() throws Exception {
        Field f = ContactEnricher.class.getDeclaredField("lastRunTime");
        f.setAccessible(true);
        return f;
    }

    /** Waits up to 5 s for the enricher to end a pass; returns the time that pass ended, or 0. */
    private static long awaitPass(ContactEnricher enricher) throws Exception {
        // lastRunTime stays 0 until a pass ends, so the poll every 20 ms stops at the first
        // nonzero value. runPass zeroes it first so that this waits for a new pass.
        long end = System.currentTimeMillis() + 5000;
        while (lastRunTime().getLong(enricher) == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        return lastRunTime().getLong(enricher);
    }

    /** Stops the app's enricher, start pass included, and starts one that runs only when the test asks. */
    private void ownEnricher() throws Exception {
        MobileApplication.instance.contactEnricher.cancel();
        // Joining after cancel makes sure the app's worker can no longer write rows into this
        // test's provider.
        worker(MobileApplication.instance.contactEnricher).join(5000);
        enricher = new ContactEnricher();
        enricher.start(context);
    }

    @After
    public void stopEnrichers() {
        // Runs after every test, so no worker is left to write into the next test's provider.
        MobileApplication.instance.contactEnricher.cancel();
        if (enricher != null) enricher.cancel();
    }

    private List<String> appRows() {
        ArrayList<String> rows = new ArrayList<>();
        // DATA1 of a data row with the app's mime type holds the mirrored number.
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.DATA1},
                ContactsContract.Data.MIMETYPE + " = ?", new String[] {context.getString(R.string.MimeType)}, null);
        while (c.moveToNext()) rows.add(c.getString(0));
        c.close();
        return rows;
    }

    private void awaitRows(List<String> expected, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!appRows().equals(expected) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(expected, appRows());
    }

    @Test
    public void appRunsAPassAtItsStartAndMirrorsAContactAddedLater() throws Exception {
        // Nonzero means the app's own start pass ended within 5 s.
        assertNotEquals(0, awaitPass(MobileApplication.instance.contactEnricher));

        ContactsTestProvider.register().addContact("Alice", false, "123");
        // The start's own pass was just now, so the back-off holds the next one for up to 10 s.
        awaitRows(Arrays.asList("123"), 15000);
    }

    @Test
    public void enrichmentPassAddsThenRemovesANumbersRow() throws Exception {
        ownEnricher();
        ContactsTestProvider provider = ContactsTestProvider.register();
        long alice = provider.addContact("Alice", false, "123");

        enricher.update();
        awaitRows(Arrays.asList("123"), 5000);
        // A pass also creates exactly one account of the app's account type, named after app_name.
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.AccountType));
        assertEquals(1, accounts.length);
        assertEquals(context.getString(R.string.app_name), accounts[0].name);

        // Changes the contact directly through the provider; both the delete and the insert notify
        // observers.
        provider.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.DATA1 + " = ?",
                new String[] {String.valueOf(alice), "123"});
        provider.addData(alice, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "456");
        enricher.update();
        // The back-off keeps at least 10 s between passes.
        Thread.sleep(1000);
        // One second after the request, the back-off still holds the old row.
        assertEquals(Arrays.asList("123"), appRows());
        awaitRows(Arrays.asList("456"), 15000);
    }

    /** Runs one pass of the test's enricher at once, past the back-off, and waits until it is done. */
    private void runPass() throws Exception {
        // Zeroing lastRunTime lets the pass run at once and makes awaitPass wait for this pass's
        // end time.
        lastRunTime().setLong(enricher, 0);
        enricher.update();
        awaitPass(enricher);
    }

    private int rawContactsOf(long contact) {
        // Counts raw contacts by contact_id. In the test provider, only an aggregation update can
        // put two raw contacts under one contact.
        Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null,
                ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] {String.valueOf(contact)}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void lastNumberGoneDeletesOnlyTheAppsRawContactOfAJoinedContact() throws Exception {
        ownEnricher();
        ContactsTestProvider provider = ContactsTestProvider.register();
        long alice = provider.addContact("Alice", false, "123");
        // Alice's raw contact id is also her contact id, because the provider sets contact_id to
        // _id; for example, raw 1 is in contact 1.
        runPass();
        assertEquals(Arrays.asList("123"), appRows());
        runPass();
        // After the second pass, the app's raw contact has joined Alice's contact, so contact 1
        // holds two raw contacts.
        assertEquals(2, rawContactsOf(alice));

        provider.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.DATA1 + " = ?",
                new String[] {String.valueOf(alice), "123"});
        runPass();
        assertEquals(Arrays.asList(), appRows());
        // Only the app's raw contact is gone; Alice's own raw contact is still there.
        assertEquals(1, rawContactsOf(alice));
    }

    @Test
    public void blockPausesAPassUntilUnblock() throws Exception {
        ownEnricher();
        ContactsTestProvider.register().addContact("Bob", true, "555");

        // Blocking before the request means the pass cannot write; 500 ms later there are still no
        // rows.
        enricher.block();
        enricher.update();
        Thread.sleep(500);
        assertEquals(Arrays.asList(), appRows());
        enricher.unblock();
        awaitRows(Arrays.asList("555"), 5000);
    }

    @Test
    public void cancelEndsTheWorkerAndAPausedPass() throws Exception {
        ownEnricher();
        ContactsTestProvider.register().addContact("Bob", true, "555");
        Thread worker = worker(enricher);

        enricher.block();
        enricher.update();
        Thread.sleep(300);
        // Cancels while the pass is held by block; the worker must end within 5 s without writing
        // any row.
        enricher.cancel();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals(Arrays.asList(), appRows());
    }

    private IBinder bindDeclared(String action, Class<?> service, int xml) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // Resolves the action within the app's package, so the manifest must declare the service
        // with that intent filter and its meta-data.
        ResolveInfo info = context.getPackageManager().resolveService(intent, android.content.pm.PackageManager.GET_META_DATA);
        assertEquals(service.getName(), info.serviceInfo.name);
        // The meta-data key is the action itself, and its value must be the given XML resource id.
        assertEquals(xml, info.serviceInfo.metaData.getInt(action));
        return Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().get().onBind(intent);
    }

    @Test
    public void servicesBindAuthenticatorAndSyncAdapter() throws Exception {
        IBinder auth = bindDeclared(AccountManager.ACTION_AUTHENTICATOR_INTENT, AccountAuthenticatorService.class, R.xml.authenticator);
        // The binder's interface descriptor shows which platform interface the service returns.
        assertEquals("android.accounts.IAccountAuthenticator", auth.getInterfaceDescriptor());
        IBinder sync = bindDeclared("android.content.SyncAdapter", ContactsSyncAdapterService.class, R.xml.sync_contacts);
        assertEquals("android.content.ISyncAdapter", sync.getInterfaceDescriptor());

        AccountAuthenticatorService service = Robolectric.buildService(AccountAuthenticatorService.class).create().get();
        // The authenticator service returns no binder for the sync adapter action.
        assertNull(service.onBind(new Intent("android.content.SyncAdapter")));
    }
}
