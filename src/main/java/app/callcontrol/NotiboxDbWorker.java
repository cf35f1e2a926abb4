/*
 * Runs notibox message storage operations off the caller's thread: each public method wraps its
 * arguments in a task and starts a new thread for it. Every task opens its own NotiboxStore inside
 * a block synchronized on the shared lock. There it performs one insert, update, delete or query,
 * reports the outcome to the NotiboxListener, and closes the store. Because each call gets its own
 * thread, calls made in sequence may reach the lock in any order. Listener callbacks run on the
 * worker thread while the lock is still held.
 */
package app.callcontrol;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;

import app.core.util.AppLog;

import app.contacts.NotiboxListener;
import app.contacts.storage.NotiboxStore;

import java.util.ArrayList;

public class NotiboxDbWorker {

    // Serializes database access of all worker threads.
    private final Object lock = new Object();
    /**
     * Context and listener are shared by every task this worker creates; each task copies both
     * references when it is constructed.
     */
    private Context context;
    private NotiboxListener callback;

    public NotiboxDbWorker(Context c, NotiboxListener messageCallback) {
        context = c;
        callback = messageCallback;
    }

    /**
     * Returns at once, and the result arrives later through onMessageDeleted. The message's status
     * id is read when the task is built, on the calling thread.
     */
    public void deleteMessage(NotiboxMessage message) {
        DeleteMessageTask task = new DeleteMessageTask(context, callback, message);
        (new Thread(task)).start();
    }

    /**
     * Returns at once; the loaded list, or null if the store cannot be opened, arrives later
     * through onMessagesLoaded on the worker thread.
     */
    public void getMessages(String locAcctID) {
        GetMessagesTask task = new GetMessagesTask(context, callback, locAcctID);
        (new Thread(task)).start();
    }

    public void deleteMessagesByKey(String locAcctID) {
        DeleteMessagesTask task = new DeleteMessagesTask(context, callback, locAcctID);
        (new Thread(task)).start();
    }

    /**
     * Returns at once; whether the insert succeeded arrives later as a boolean through
     * onMessageInserted.
     */
    public void insertMessage(NotiboxMessage message) {
        InsertMessageTask task = new InsertMessageTask(context, callback, message);
        (new Thread(task)).start();
    }

    /**
     * The task writes newMsgStatus through updateStatus, and the outcome arrives as a boolean
     * through onMessageUpdated.
     */
    public void updateMessage(NotiboxMessage message, IUserAccount.OutboxStatus newMsgStatus) {
        UpdateMessageTask task = new UpdateMessageTask(context, callback, message, newMsgStatus);
        (new Thread(task)).start();
    }

    private class InsertMessageTask implements Runnable {

        private Context context;
        NotiboxMessage message;
        NotiboxListener callback;

        public InsertMessageTask(Context ctx, NotiboxListener callback, NotiboxMessage msg) {
            this.context = ctx;
            this.callback = callback;
            this.message = msg;
        }

        @Override
        public void run() {
            NotiboxStore notiboxStore;
            boolean insertSuccess;

            synchronized (lock) {

                try {
                    notiboxStore = new NotiboxStore(this.context);

                    if (notiboxStore.open()) {
                        // A return of -1 or less from insert counts as failure; any other value
                        // counts as success.
                        insertSuccess = notiboxStore.insert(this.message) > -1;
                        this.callback.onMessageInserted(this.message, insertSuccess);

                    } else {
                        // When open fails the listener is told of a failed insert, like the other
                        // tasks, which report a failure value.
                        AppLog.log("NOTIBOXSTORAGE", "Unable to open Database");
                        this.callback.onMessageInserted(this.message, false);
                    }

                    notiboxStore.close();
                } catch (Throwable e) {
                    AppLog.logException("NOTIBOXSTORAGE", "InsertPushMessage -> Exception: ", e);
                }
            }
        }
    }

    private class UpdateMessageTask implements Runnable {

        private Context context;
        NotiboxMessage message;
        IUserAccount.OutboxStatus status;
        NotiboxListener callback;

        public UpdateMessageTask(Context ctx, NotiboxListener callback, NotiboxMessage msg, IUserAccount.OutboxStatus newMsgStatus) {
            this.context = ctx;
            this.callback = callback;
            this.message = msg;
            this.status = newMsgStatus;
        }

        @Override
        public void run() {
            NotiboxStore notiboxStore;

            synchronized (lock) {

                // A negative status id is reported as a failed update without opening the store.
                if (this.message.m_MessageSatusID >= 0) {
                    notiboxStore = new NotiboxStore(context);

                    if (notiboxStore.open()) {

                        try {

                            final int updateCount = notiboxStore.updateStatus(this.message, this.status);

                            // Success means exactly one row changed; zero rows and several rows
                            // both report false.
                            this.callback.onMessageUpdated(updateCount == 1);
                        } catch (Throwable e) {
                            AppLog.logException("NOTIBOXSTORAGE", "UpdatePushMessage -> Exception: ", e);
                            this.callback.onMessageUpdated(false);
                        } finally {
                            // The store is closed on both the success path and the exception path.
                            notiboxStore.close();
                        }

                    } else {
                        this.callback.onMessageUpdated(false);
                    }

                } else {
                    this.callback.onMessageUpdated(false);
                }

            }
        }
    }

    private class DeleteMessageTask implements Runnable {

        private Context context;
        int statusId;
        NotiboxListener callback;

        public DeleteMessageTask(Context ctx, NotiboxListener callback, NotiboxMessage msg) {
            this.context = ctx;
            this.callback = callback;
            // Only the status id is kept, so later changes to the message object do not affect
            // which rows are deleted.
            this.statusId = msg.m_MessageSatusID;
        }

        @Override
        public void run() {
            NotiboxStore notiboxStore;

            synchronized (lock) {

                notiboxStore = new NotiboxStore(this.context);

                if (notiboxStore.open()) {

                    try {

                        int result = notiboxStore.deleteByStatus(this.statusId);
                        // The number the store returns from deleteByStatus is handed to
                        // onMessageDeleted as it is; on any failure 0 is passed.
                        this.callback.onMessageDeleted(result);

                    } catch (Throwable e) {

                        AppLog.logException("NOTIBOXSTORAGE", "DeletePushMessage -> Exception: ", e);
                        this.callback.onMessageDeleted(0);

                    } finally {
                        notiboxStore.close();
                    }
                } else {
                    this.callback.onMessageDeleted(0);
                }

            }
        }
    }

    private class GetMessagesTask implements Runnable {

        private Context context;
        String key;
        NotiboxListener callback;

        public GetMessagesTask(Context ctx, NotiboxListener callback, String regKey) {
            this.context = ctx;
            this.callback = callback;
            this.key = regKey;
        }

        @Override
        public void run() {
            NotiboxStore notiboxStore;

            synchronized (lock) {
                notiboxStore = new NotiboxStore(this.context);

                if (notiboxStore.open()) {
                    // The list from the store is passed on directly. Since null is passed instead
                    // when the store cannot be opened, listeners must handle both.
                    ArrayList<NotiboxMessage> list = notiboxStore.getAllMessages(this.key);
                    this.callback.onMessagesLoaded(list);
                    notiboxStore.close();
                } else {
                    this.callback.onMessagesLoaded(null);
                }
            }
        }
    }

    private class DeleteMessagesTask implements Runnable {

        private Context context;
        String key;
        NotiboxListener callback;

        public DeleteMessagesTask(Context ctx, NotiboxListener callback, String locAcctID) {
            this.context = ctx;
            this.callback = callback;
            this.key = locAcctID;
        }

        @Override
        public void run() {
            NotiboxStore notiboxStore;

            synchronized (lock) {
                notiboxStore = new NotiboxStore(this.context);

                if (notiboxStore.open()) {

                    // Each stored message of this key is deleted by its status id. The value handed
                    // to onMessagesDeleted is the number of rows deleted, or 0 if the store cannot
                    // be opened.
                    int result = 0;
                    for (NotiboxMessage message : notiboxStore.getAllMessages(this.key)) {
                        // Messages the store returns for the key are filtered again by username,
                        // skipping any with a null or different m_Username. For example, if three
                        // messages are returned and two match, each deleting one row, the listener
                        // receives 2.
                        if (message.m_Username != null && message.m_Username.equals(this.key)) {
                            result += notiboxStore.deleteByStatus(message.m_MessageSatusID);
                        }
                    }
                    this.callback.onMessagesDeleted(result);

                    notiboxStore.close();
                } else {
                    this.callback.onMessagesDeleted(0);
                }
            }
        }
    }
}
