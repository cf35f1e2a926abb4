/*
 * Runnable that reads every phone row from the Android contacts provider, ordered by display name,
 * and groups consecutive rows that share a contact id into one ContactList entry. run then hands
 * the finished list to its listener, on whichever thread runs it; ContactCache runs it on a new
 * thread.
 */
package app.contacts.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import app.contacts.ContactCacheListener;
import app.contacts.ContactList;

public class ContactLoader implements Runnable {
    private ContactCacheListener listener;
    Context context;
    private ContactList contacts = new ContactList();

    public ContactLoader(ContactCacheListener l, Context c) {
        this.listener = l;
        this.context = c;
    }

    void loadContacts() {
        contacts.clear();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "display_name ASC");

        String lastID = null;
        ContactList.ContactEntry entry = null;
        if (cur != null) {
            while (cur.moveToNext()) {
                // phone number of this row and the contact it belongs to
                String phoneNo = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                // Rows with no number are dropped before grouping, so a contact whose numbers are
                // all empty gets no entry.
                if (phoneNo == null || phoneNo.compareTo("") == 0) continue;
                // A new entry starts whenever the id differs from the previous kept row's;
                // example: ids 7, 7, 9 give one entry with two phones for 7 and one with one phone
                // for 9.
                if (lastID == null || id.compareTo(lastID) != 0) {
                    if (entry != null) {
                        // add the finished entry, then start one for the new contact
                        contacts.contacts.add(entry);
                    }

                    entry = contacts.createEntry();

                    entry.id = id;
                    entry.name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    entry.starred = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));

                    lastID = id;
                }

                entry.phones.add(phoneNo);
            }
        }

        // The loop adds an entry only when the next one starts, so the last entry is added here.
        if(entry != null) {
            contacts.contacts.add(entry);
        }

        if (cur != null) {
            cur.close();
        }
    }

    @Override
    public void run() {
        loadContacts();
        listener.onContactsLoaded(contacts);
    }
}
