/*
 * Container of contact entries, each with an id, name, starred text and lists of phone and extra
 * strings. clone builds new entries and new lists for the copy, so changing a copy's lists leaves
 * the source alone, which ContactCache relies on.
 */
package app.contacts;

import java.util.ArrayList;

public class ContactList implements Cloneable {
    /**
     * Non-static inner class, so each entry belongs to a ContactList instance; ContactLoader
     * creates entries through createEntry.
     */
    public class ContactEntry implements Cloneable {
        public String id;
        public String name;
        public String starred; // indicates whether a contact is favorite or not
        public ArrayList<String> phones;
        public ArrayList<String> extras;


        public ContactEntry() {
            id = "";
            name = "";
            starred = "";
            phones = new ArrayList<String>();
            extras = new ArrayList<String>();
        }

        @Override
        public Object clone() {
            ContactEntry copy = new ContactEntry();
            copy.starred = starred;
            copy.id = id;
            copy.name = name;

            for(int i = 0; i < phones.size(); ++i) {
                copy.phones.add(phones.get(i));
            }

            for(int i = 0; i < extras.size(); ++i) {
                copy.extras.add(extras.get(i));
            }

            return copy;
        }
    }

    public ArrayList<ContactEntry> contacts;

    public ContactList() {
        contacts = new ArrayList<ContactEntry>();
    }

    public void clear() {
        contacts.clear();
    }

    public ContactEntry createEntry() {
        return new ContactEntry();
    }

    @Override
    public Object clone() {
        ContactList copy = new ContactList();
        for(int i = 0; i < contacts.size(); ++i) {
            ContactEntry e = (ContactEntry) contacts.get(i).clone();
            copy.contacts.add(e);
        }

        return copy;
    }

    /**
     * Clears both lists, then fills them in parallel with one name and phone pair per phone,
     * returning the phone total. Example: A with two phones and B with one give names [A, A, B],
     * phones [p1, p2, q1] and 3.
     */
    public int collectPhones(ArrayList<String> names, ArrayList<String> phones) {
        int count = 0;

        for(int i = 0; i < contacts.size(); ++i) {
            count += contacts.get(i).phones.size();
        }

        names.clear();
        phones.clear();

        for(int i = 0; i < contacts.size(); ++i) {
            for(int j = 0; j < contacts.get(i).phones.size(); j++) {
                names.add(contacts.get(i).name);
                phones.add(contacts.get(i).phones.get(j));
            }
        }

        return count;
    }
}
