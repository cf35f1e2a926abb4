/*
 * Tests register one instance per test under the contacts authority, then write through addContact
 * and addData or through a resolver. Every write goes through insert, which fills in contact_id,
 * display_name and starred on the rows. Queries on data can then filter on those columns without a
 * join. The rows last only as long as the in-memory database that onCreate made.
 */
package app.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * Robolectric has no contacts provider: this one stands for it in tests, on an in-memory SQLite
 * database. raw_contacts: one contact each, unless a keep-together aggregation exception joins the
 * second raw contact to the first one's contact; data: the rows with the raw contact's
 * contact_id, display_name (from its StructuredName row) and starred; data/phones: the phone rows.
 * Each insert and delete notifies the observers of ContactsContract.Contacts.CONTENT_URI.
 */
public class ContactsTestProvider extends ContentProvider {
    /**
     * Created in onCreate with a null path, so the tables live in memory and go away with this
     * provider instance.
     */
    private SQLiteDatabase db;

    public static ContactsTestProvider register() {
        // Robolectric builds and creates the provider, so onCreate has run, and resolver calls on
        // ContactsContract.AUTHORITY uris reach the returned instance.
        return Robolectric.setupContentProvider(ContactsTestProvider.class, ContactsContract.AUTHORITY);
    }

    /** Inserts a contact with a name and phone numbers; returns its raw contact id. */
    public long addContact(String name, boolean starred, String... numbers) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.RawContacts.STARRED, starred ? 1 : 0);
        // insert returns raw_contacts/<id>, and parseId takes the id back out. The raw contact has
        // to exist first so its data rows can copy its contact_id.
        long raw = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, v));
        addData(raw, StructuredName.CONTENT_ITEM_TYPE, name);
        for (String n : numbers) addData(raw, Phone.CONTENT_ITEM_TYPE, n);
        return raw;
    }

    /**
     * Goes through insert, so the row picks up the raw contact's contact_id, display_name and
     * starred, and observers are notified. A StructuredName row also renames the raw contact.
     */
    public void addData(long raw, String mimeType, String data1) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, mimeType);
        v.put(ContactsContract.Data.DATA1, data1);
        insert(ContactsContract.Data.CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT, account_type TEXT, display_name TEXT, starred INTEGER DEFAULT 0)");
        // data repeats contact_id, display_name and starred from raw_contacts so that queries on
        // the data uri can select and sort by them.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, display_name TEXT, starred INTEGER)");
        return true;
    }

    private String table(Uri uri) {
        // The first path segment names the table: raw_contacts/5 gives "raw_contacts", and
        // data/phones gives "data".
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Phone.CONTENT_URI must be matched before table(), which would read all data rows. Here
        // the caller's selection and args are replaced by the phone mimetype filter.
        if (uri.equals(Phone.CONTENT_URI))
            return db.query("data", projection, "mimetype = ?", new String[] {Phone.CONTENT_ITEM_TYPE}, null, null, sortOrder);
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = insertRow(uri, values);
        // One notification per row, so addContact with two numbers notifies four times: once for
        // the raw contact, once for the name and once for each number.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return row;
    }

    private Uri insertRow(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.equals("raw_contacts")) {
            long id = db.insert(table, null, values);
            // A new raw contact is its own contact, so raw contact 1 gets contact_id 1 until an
            // aggregation update moves it.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
            return ContentUris.withAppendedId(uri, id);
        }
        // Other tables store nothing; the uri comes back unchanged.
        if (!table.equals("data")) return uri;
        String raw = values.getAsString(ContactsContract.Data.RAW_CONTACT_ID);
        // The name goes onto raw_contacts before the copy below, so the copy already carries the
        // new display_name.
        if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
            db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?", new Object[] {values.getAsString(ContactsContract.Data.DATA1), raw});
        long id = db.insert(table, null, values);
        // Refreshes every data row of the raw contact, not only the new one. A phone row added
        // before the name row gets display_name when the name row comes in.
        db.execSQL("UPDATE data SET (contact_id, display_name, starred) = (SELECT contact_id, display_name, starred FROM raw_contacts WHERE _id = ?) WHERE raw_contact_id = ?", new Object[] {raw, raw});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes only from the table that the uri names; rows in the other table stay as they
        // are.
        int rows = db.delete(table(uri), selection, args);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only aggregation_exceptions is handled. TYPE is not read, so every such update joins the
        // two raw contacts; other tables change nothing and return 0.
        if (!table(uri).equals("aggregation_exceptions")) return 0;
        Object[] ids = {values.getAsString(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1),
                values.getAsString(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2)};
        // The first placeholder is RAW_CONTACT_ID1 and the second RAW_CONTACT_ID2. With raw 1 in
        // contact 1 and raw 2 in contact 2, raw 2 moves to contact 1.
        db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?", ids);
        // Moves the second raw contact's data rows to the same contact, so data queries by contact
        // see both raw contacts.
        db.execSQL("UPDATE data SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE raw_contact_id = ?", ids);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
