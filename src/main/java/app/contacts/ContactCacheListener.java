/*
 * Callback receiving the loaded contact list once loading finishes.
 */
package app.contacts;

public interface ContactCacheListener {
    void onContactsLoaded(ContactList list);
}
