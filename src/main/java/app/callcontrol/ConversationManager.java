/*
 * Builds SMS conversations on request: the first request starts an asynchronous read of all stored
 * messages, and the reply in onListResult hands the list to a worker thread running resolver. The
 * resolver groups messages by phone number, attaches a contact to each group, sorts the groups
 * newest first and answers every queued request through its ConversationCallback. Requests that
 * arrive while a read or grouping is under way are queued instead of starting another read. The
 * state, the queue and the result list are shared by caller, storage and worker threads, and are
 * guarded by this object's monitor.
 */
package app.callcontrol;

import app.callcontrol.SmsStorage.SmsMessage;
import app.core.util.AppLog;
import app.contacts.Contact;

import shared.MobileVoip.PhoneNumber;
import shared.MobileVoip.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Set;

public class ConversationManager implements ResultCallback {
    AppController controller;

    /**
     * Cycles idle to fetching when a request arrives, to grouping when the stored messages come
     * back, to resolved when the worker finishes, and back to idle after replyToAll.
     */
    enum ManagerState {
        idle,
        fetching,
        grouping,
        resolved
    }

    ;

    private ManagerState state = ManagerState.idle;
    private ArrayList<ConversationRequest> pendingRequests = new ArrayList<ConversationRequest>();
    private ArrayList<Conversation> conversations;
    private ArrayList<SmsStorage.SmsMessage> fetchedSms;
    /**
     * Keyed by the phone of the first message seen for each group; it is rebuilt on every resolver
     * run and used only by the worker.
     */
    private HashMap<PhoneNumber, ArrayList<SmsMessage>> conversationsByNumber = new HashMap<PhoneNumber, ArrayList<SmsMessage>>();

    public ConversationManager(AppController controller) {
        this.controller = controller;
    }

    public interface ConversationCallback {
        void onConversations(Object tag, boolean success, ArrayList<Conversation> conversations);
    }

    /**
     * Queued requests receive the conversations that match their query, or all of them when the
     * query is null.
     */
    class ConversationRequest {
        public Object tag;
        public ConversationCallback callback;
        public ArrayList<PhoneNumber> query;

        public ConversationRequest(Object tag, ConversationCallback callback, ArrayList<PhoneNumber> query) {
            this.tag = tag;
            this.callback = callback;
            this.query = query;
        }
    }

    private void startFetching() {
        AppLog.trace("SMSTHREAD", "[" + ConversationManager.class.getName() + "] startFetching()");
        controller.getSmsStorage().getAllSms(null, this);
    }

    @Override
    public void onIntResult(Object tag, int value) {

    }

    /**
     * Called on the storage thread. Only the fetching state accepts the list; any other state
     * ignores it.
     */
    @Override
    public void onListResult(Object tag, ArrayList<SmsMessage> smsArrayList) {
        AppLog.trace("SMSTHREAD", "[" + ConversationManager.class.getName() + "] " +
                "ISmsStorageFetchSmsResult() -> resolveState: " + state + ", " +
                "smsArrayList size: " + smsArrayList.size());
        // The lock is this manager, the same object whatever state holds.
        synchronized (this) {
            switch (state) {
                case fetching:
                    state = ManagerState.grouping;
                    fetchedSms = smsArrayList;
                    worker = new Thread(resolver);
                    worker.start();
                    break;
            }
        }
    }

    @Override
    public void onFlagResult(Object tag, boolean flag) {

    }

    @Override
    public void onIdResult(Object tag, boolean b, long id) {

    }

    private Runnable resolver = new Runnable() {
        // An exact digit match wins over a loose one. A loose match needs both strings longer than
        // four digits and one ending with the other: "0012345" matches "12345", but "001234" does
        // not match "1234". Among several matches, HashSet order picks one; null means none.
        private Contact findContact(String digits, ArrayList<Contact> contacts) {
            Set<Contact> loosematches = new HashSet();
            Set<Contact> samematches = new HashSet();
            for (Contact contact : contacts) {
                for (String phone : contact.getPhones()) {
                    String phoneDigits = PhoneNumber.extractDigits(phone);
                    if (digits.contentEquals(phoneDigits)) {
                        samematches.add(contact);
                    } else {
                        if ((phoneDigits.length() > 4)
                                && (digits.length() > 4)
                                && ((phoneDigits.endsWith(digits)) || ((digits.endsWith(phoneDigits)))))
                            loosematches.add(contact);
                    }
                }
            }
            if (samematches.size() > 0)
                return samematches.iterator().next();
            if (loosematches.size() > 0)
                return loosematches.iterator().next();
            return null;
        }

        // Uses the same suffix rule as findContact, so "612345678" and "31612345678" share a
        // group. The first qualifying entry in HashMap order wins, and null means a new group is
        // needed.
        private Entry<PhoneNumber, ArrayList<SmsMessage>> findConversationEntry(String digits) {
            for (Entry<PhoneNumber, ArrayList<SmsMessage>> entry : conversationsByNumber.entrySet()) {
                if (entry.getKey().compareDigits(digits) == 0)
                    return entry;
                else if ((digits.length() > 4)
                        && (entry.getKey().getDigits().length() > 4) &&
                        ((digits.endsWith(entry.getKey().getDigits())) ||
                                entry.getKey().getDigits().endsWith(digits)))
                    return entry;
            }
            return null;
        }

        public void run() {
            ArrayList<Conversation> lastConversations = new ArrayList<Conversation>();

            AppLog.trace("SMSTHREAD", "[" + this.getClass().getName() + "] run() -> " +
                    "resolveState: " + state + ", " +
                    "fetchedSmsArrayList size: " + fetchedSms.size());
            // Read under the same lock onListResult wrote it with, so the worker sees the stored
            // list.
            ArrayList<SmsMessage> fetched;
            synchronized (ConversationManager.this) {
                fetched = fetchedSms;
            }
            if (fetched != null) {
                ArrayList<Contact> contacts = new ArrayList<Contact>();
                controller.loadContacts(contacts, "", false);
                controller.resolveContacts(contacts, "", false);

                conversationsByNumber.clear();
                // Storage returns messages newest first, so each group is keyed by its newest
                // message's number. A message that throws is logged and left out.
                for (SmsMessage message : fetched) {
                    try {
                        Entry<PhoneNumber, ArrayList<SmsMessage>> entry = findConversationEntry(message.phone.getDigits());
                        ArrayList<SmsMessage> smsMessages;
                        if (entry == null) {
                            smsMessages = new ArrayList<SmsMessage>();
                            // Each new list gets a message at once, so no Conversation built below
                            // is empty and getLastMessage always has an element.
                            conversationsByNumber.put(message.phone, smsMessages);
                        } else {
                            smsMessages = entry.getValue();
                        }
                        smsMessages.add(message);
                    } catch (Exception ex) {
                        AppLog.logException("callapp", ex);
                    }
                }

                for (Entry<PhoneNumber, ArrayList<SmsMessage>> entry : conversationsByNumber.entrySet()) {
                    Conversation conversation = new Conversation(entry.getKey(), findContact(entry.getKey().getDigits(), contacts));
                    conversation.addMessages(entry.getValue());
                    lastConversations.add(conversation);
                }

                // Puts the latest conversation first; getLastMessage returns the newest message
                // because addMessages sorts oldest first.
                Collections.sort(lastConversations, new Comparator<Conversation>() {
                    @Override
                    public int compare(Conversation c1, Conversation c2) {
                        return c2.getLastMessage().date.compareTo(c1.getLastMessage().date);
                    }
                });


            }
            // Also runs when fetched was null, publishing an empty list so queued callers are
            // still answered.
            synchronized (ConversationManager.this) {
                AppLog.trace("SMSTHREAD", "[" + this.getClass().getName() + "] run() -> " +
                        "resolveState: " + state + ", ** UPDATE lastConversations **");
                conversations = lastConversations;
                state = ManagerState.resolved;
                // All queued callers are answered while the lock is held. replyToAll then sets
                // state to idle.
                replyToAll();
            }
        }
    };

    /**
     * Java monitors are reentrant, so this lock succeeds while run holds it. Because state returns
     * to idle before run releases the lock, callers on other threads never see resolved. Each
     * later request therefore starts a fresh read and is answered through its callback.
     */
    private void replyToAll() {
        AppLog.trace("SMSTHREAD", "[" + ConversationManager.class.getName() + "] replyToAll()");
        synchronized (this) {
            for (ConversationRequest req : pendingRequests) {
                // The state is resolved here, so each request gets its own query's answer.
                req.callback.onConversations(req.tag, true, getConversationsFor(req.tag, req.callback, req.query));
            }
            pendingRequests.clear();
        }
        state = ManagerState.idle;
    }

    public ArrayList<Conversation> getConversations(Object tag, ConversationCallback callback) {
        return getConversationsFor(tag, callback, null);
    }

    /**
     * Returns null when the request is queued; the answer then arrives through callback. With a
     * query, a conversation that matches two query numbers is added twice, and no match at all
     * gives null rather than an empty list.
     */
    public ArrayList<Conversation> getConversationsFor(Object tag, ConversationCallback callback, ArrayList<PhoneNumber> query) {
        AppLog.trace("SMSTHREAD", "[" + ConversationManager.class.getName() + "] GetConversations() -> resolveState: " + state);

        synchronized (this) {
            switch (state) {
                case idle:
                    // No break: control falls through so the request that started the read is
                    // queued as well.
                    state = ManagerState.fetching;
                    startFetching();
                case fetching:
                case grouping:
                    pendingRequests.add(new ConversationRequest(tag, callback, query));
                    break;
                case resolved:
                    if (query == null)
                        return conversations;
                    else {
                        ArrayList<Conversation> matches = null;

                        for (Conversation conversation : conversations) {
                            for (PhoneNumber number : query) {
                                if (conversation.matchesNumber(number)) {
                                    if (matches == null)
                                        matches = new ArrayList<Conversation>();
                                    matches.add(conversation);
                                }
                            }
                        }

                        return matches;
                    }
            }
        }
        return null;
    }

    /**
     * Also restarts the read from resolved, and every request queued here receives the full list.
     */
    public void refreshConversations(Object tag, ConversationCallback callback) {
        AppLog.trace("SMSTHREAD", "[" + ConversationManager.class.getName() + "] RefreshConversations() -> resolveState: " + state);

        synchronized (this) {
            switch (state) {
                case idle:
                case resolved:
                    state = ManagerState.fetching;
                    startFetching();
                case fetching:
                case grouping:
                    pendingRequests.add(new ConversationRequest(tag, callback, null));
                    break;
            }
        }
    }

    private Thread worker = null;

    public static class Conversation {
        private Contact contact;
        private ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();

        public Conversation(PhoneNumber number, Contact contact) {
            this.contact = contact;
        }

        /**
         * Re-sorting after each add keeps the oldest-first order that getLastMessage relies on.
         */
        public void addMessages(ArrayList<SmsMessage> messageList) {
            messages.addAll(messageList);
            Collections.sort(messages, new Comparator<SmsMessage>() {
                @Override
                public int compare(SmsMessage m1, SmsMessage m2) {
                    return m1.date.compareTo(m2.date);
                }
            });
        }

        public ArrayList<SmsMessage> getMessages() {
            return messages;
        }

        public boolean hasContact() {
            return contact != null;
        }

        public String getDisplayName() {
            if (hasContact())
                return contact.getName();
            else
                return getLastMessage().phone.getRawNumber();
        }

        public SmsMessage getLastMessage() {
            return messages.get(messages.size() - 1);
        }

        /**
         * Only the newest message's number is compared; older messages in the group may carry a
         * differently prefixed number that suffix matching put there.
         */
        public boolean matchesNumber(PhoneNumber number) {
            return getLastMessage().phone.sameNumberAs(number);
        }
    }
}
