/*
 * Builds the Runnable ContactCache runs on its loader thread, rethrowing any constructor exception
 * as IllegalStateException.
 */
package app.contacts.storage;

import android.content.Context;

import app.contacts.ContactCacheListener;

public class ContactLoaderFactory {
    public static Runnable create(ContactCacheListener l, Context ctx) {
        try {
            return new ContactLoader(l, ctx);
        }
        catch(Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
