/*
 * Tests ContactCache loading contacts from a test contacts provider, Contact phone formatting that
 * depends on the logged-on account, and the order Contacts sort in. Waiter captures the single
 * onContactsLoaded callback. The cache singleton is reset by reflection, and CLock is held so that
 * a second caller arrives while the first load is still running.
 */
package app.contacts;

import static org.junit.Assert.*;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactCacheTest {

    /**
     * Counts down once on the first callback and waits up to 5 s for it.
     */
    static class Waiter implements ContactCacheListener {
        final CountDownLatch done = new CountDownLatch(1);
        ContactList list;
        public void onContactsLoaded(ContactList l) { list = l; done.countDown(); }
        ContactList await() throws InterruptedException {
            assertTrue(done.await(5, TimeUnit.SECONDS));
            return list;
        }
    }

    /**
     * Returns the first entry with that name, or null if none has it.
     */
    static ContactList.ContactEntry find(ContactList list, String name) {
        for (ContactList.ContactEntry e : list.contacts) if (name.equals(e.name)) return e;
        return null;
    }

    @Test
    public void loadThroughCacheAnswersEveryCallerThenCopies() throws Exception {
        // Clearing the static instance forces a new cache that loads from the provider registered
        // below.
        Field f = ContactCache.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // The app's enricher stops, so that it neither writes to these contacts nor outlives the test.
        MobileApplication.instance.contactEnricher.cancel();
        ContactsTestProvider provider = ContactsTestProvider.register();
        long bob = provider.addContact("Bob", false, "555 1234", "555 9999");
        provider.addContact("Alice", true, "123");
        // Carol's only number is empty, and she is left out of the loaded list, which holds 2
        // contacts.
        provider.addContact("Carol", false, "");

        Waiter first = new Waiter(), second = new Waiter();
        // Holding the lock keeps the load from ending, so the second caller comes while loading.
        CLock.getInstance().myLock();
        try {
            // While the load is running, load returns null and keeps the listener; both callers
            // then receive the same list object.
            assertNull(ContactCache.getInstance().load(first, RuntimeEnvironment.getApplication()));
            assertNull(ContactCache.getInstance().load(second, RuntimeEnvironment.getApplication()));
        } finally {
            CLock.getInstance().myUnlock();
        }
        ContactList loaded = first.await();
        assertSame(loaded, second.await());
        assertEquals(2, loaded.contacts.size());
        ContactList.ContactEntry b = find(loaded, "Bob");
        // The id is the provider's row id as text; starred is "0" or "1".
        assertEquals(String.valueOf(bob), b.id);
        assertEquals("0", b.starred);
        assertEquals(Arrays.asList("555 1234", "555 9999"), b.phones);
        assertEquals("1", find(loaded, "Alice").starred);

        // Once loaded, load answers at once with a copy; clearing the copy's phones leaves the
        // cached 3 numbers, Bob's 2 and Alice's 1.
        ContactList copy = ContactCache.getInstance().load(new Waiter(), RuntimeEnvironment.getApplication());
        assertNotSame(loaded, copy);
        copy.contacts.get(0).phones.clear();
        assertEquals(3, loaded.collectPhones(new ArrayList<String>(), new ArrayList<String>()));
    }

    @Test
    public void numbersAreFormattedOnlyWhileLoggedOn() {
        MobileApplication app = MobileApplication.instance;
        app.initialize();
        // Formatting needs a current or last activity: with both cleared below,
        // formatForCurrentUser returns "".
        Robolectric.buildActivity(BaseActivity.class).setup();
        try {
            Contact c = new Contact();
            // Before log-on no number is normalized.
            assertEquals("", c.addPhone("020 7946 0000").normalized);
            app.accountManager.register("+441234567890", "secret", 0, 0);
            assertEquals(IUserAccount.UserState.LoggedOn, app.accountManager.getUserState());
            // Logged on with a +44 account number, the local number gets that country code: "020
            // 7946 0000" becomes "+442079460000".
            assertEquals("+442079460000", c.addPhone("020 7946 0000", "work").normalized);
            assertEquals("", c.addPhone("").normalized);
            // getPhones holds the trimmed number, while getPhoneStrings(true) keeps it as entered,
            // spaces included.
            c.addPhone(" 0612 ");
            assertTrue(c.getPhones().contains("0612"));
            assertTrue(c.getPhoneStrings(true).contains(" 0612 "));

            BaseActivity.currentActivity = null;
            BaseActivity.lastActivity = null;
            assertEquals("", Contact.formatForCurrentUser("020 7946 0000"));
        } finally {
            // Logs off and stops the base so that other tests find the shared app logged off and
            // stopped.
            app.accountManager.clearSession();
            app.stateHolder.stopVoip();
        }
    }

    @Test
    public void favouritesSortFirstThenNameIgnoringCase() {
        // The favourite Zoe sorts first despite her name; then "Amy" comes before "bob" because
        // case is ignored.
        Contact bob = named("bob", false), amy = named("Amy", false), zoe = named("Zoe", true);
        ArrayList<Contact> list = new ArrayList<>(Arrays.asList(bob, zoe, amy));
        Collections.sort(list);
        assertEquals(Arrays.asList(zoe, amy, bob), list);
    }

    private static Contact named(String name, boolean favourite) {
        Contact c = new Contact();
        c.setName(name);
        c.setFavorite(favourite);
        return c;
    }
}
