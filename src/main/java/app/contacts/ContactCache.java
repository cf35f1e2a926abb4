/*
 * Process-wide cache of the phone contact list, filled once by a background loader. load starts
 * the loader and registers the caller when idle, registers the caller while loading, and returns a
 * copy once loaded; waiting callers get null and later a call to onContactsLoaded. That callback
 * runs on the loader thread, stores a copy, notifies and forgets every listener. State, cache and
 * listeners change only between CLock myLock and myUnlock.
 */
package app.contacts;

import GarleLin.CLock;

import android.content.Context;

import app.contacts.storage.ContactLoaderFactory;

import java.util.HashSet;

public class ContactCache implements ContactCacheListener {
    private static ContactCache instance = null;
    State state = State.Idle;
    private HashSet<ContactCacheListener> listeners = new HashSet<>();
    ContactList cache = new ContactList();

    private ContactCache() {}

    public static ContactCache getInstance() {
        if(instance == null) {
            instance = new ContactCache();
        }

        return instance;
    }

    public ContactList load(ContactCacheListener listener, Context ctx) {
        ContactList ret = null;

        CLock.getInstance().myLock();
        // Each branch releases the lock itself before returning.
        switch(state) {
            case Idle:
                cache.clear();
                setState(State.Loading);
                // start loading; the loader calls this cache back when the loading is over
                Thread contactsLoaderThread = new Thread(ContactLoaderFactory.create(this, ctx));
                listeners.add(listener);
                contactsLoaderThread.start();
                CLock.getInstance().myUnlock();
                return null;
            case Loading:
                listeners.add(listener);
                CLock.getInstance().myUnlock();
                return null;
            case Loaded:
                // A copy with new lists, so callers can edit it without touching the cache.
                ret = (ContactList) cache.clone();
                CLock.getInstance().myUnlock();
                return ret;

            default:
                CLock.getInstance().myUnlock();
                return null;
        }
    }

    void setState(State s) {
        state = s;
    }

    @Override
    public void onContactsLoaded(ContactList c) {
        CLock.getInstance().myLock();
        setState(State.Loaded);
        cache = (ContactList) c.clone();

        // Listeners get the loader's list, so their edits never reach the cached copy.
        for(ContactCacheListener l : listeners) {
            if(l != null)
                l.onContactsLoaded(c);
        }

        listeners.clear();
        CLock.getInstance().myUnlock();
    }

    private enum State {
        Idle, Loading, Loaded
    }
}
