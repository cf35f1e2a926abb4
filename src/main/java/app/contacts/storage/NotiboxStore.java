/*
 * Reads and writes message-box rows through the shared NotiboxDbHelper database. open must succeed
 * first, since every query uses the database field it sets. Writes and the unread count run in
 * synchronized blocks on one interned string literal, so they exclude each other across all store
 * instances; getAllMessages does not take that lock. Rows are found by message status id (the
 * massagestatusid column) or by status.
 */
package app.contacts.storage;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.util.AppLog;

import java.util.ArrayList;
import java.util.Locale;

public class NotiboxStore {
    private Context context;
    private NotiboxDbHelper helper;
    private SQLiteDatabase database;

    public NotiboxStore(Context context) {
        this.context = context;
    }

    /**
     * Closes the process-wide helper, which also closes the database that other stores reach
     * through it.
     */
    public void close() {
        AppLog.debug("NOTIBOXDBSACTIONS", "[" + NotiboxStore.class.getName() + "] Close()");
        this.helper.close();
    }

    /**
     * Returns false instead of throwing when the database cannot be opened; the database field is
     * then not assigned, so callers must check the result.
     */
    public boolean open() {
        try {
            this.helper = NotiboxDbHelper.getInstance(this.context);
            this.database = this.helper.getWritableDatabase();
            AppLog.debug("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] Open()");
            return true;
        } catch (Throwable e) {
            AppLog.logException("NOTIBOXDBSACTIONS", "Open Failed", e);
            return false;
        }
    }


    /**
     * Deletes every row with the given massagestatusid, e.g. 42 gives the clause
     * massagestatusid=42, and returns the row count; errors are logged and 0 returned.
     */
    public int deleteByStatus(int messageStatusId) {
        int deleted = 0;

        synchronized ("notibox_database") {
            try {
                deleted = this.database.delete("notibox_table", "massagestatusid=" + messageStatusId, null);
            } catch (Throwable e) {
                AppLog.logException("NOTIBOXDBSACTIONS", "", e);
            }
        }

        return deleted;
    }

    /**
     * Returns rows newest created first; rows with a null _id are skipped, and after an error the
     * messages read so far are returned.
     */
    public ArrayList<NotiboxMessage> getAllMessages(String lc_username) {
        AppLog.debug("NOTIBOXDBSACTIONS", "[" + NotiboxStore.class.getName() + "] getAllCachedPushMessages() -> Query the database for all messages");
        Cursor cursor = null;
        ArrayList<NotiboxMessage> list = new ArrayList<>();
        NotiboxMessage message = null;
        int count = 0;
        try {
            cursor = this.database.query(true, "notibox_table", null, null, null, null, null, "created desc", null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                int idPos = cursor.getColumnIndex("_id");
                int messageStatusIdPos = cursor.getColumnIndex("massagestatusid");
                int createdPos = cursor.getColumnIndex("created");
                int receivedPos = cursor.getColumnIndex("received");
                int contentPos = cursor.getColumnIndex("content");
                int statusPos = cursor.getColumnIndex("status");
                int lcUsernamePos = cursor.getColumnIndex("lc_username");
                do {
                    cursor.getString(lcUsernamePos);

                    if (!cursor.isNull(idPos)) {
                        message = new NotiboxMessage(cursor.getLong(createdPos), cursor.getInt(messageStatusIdPos), cursor.getString(contentPos), cursor.getLong(receivedPos), cursor.getInt(statusPos), cursor.getString(lcUsernamePos));
                        list.add(message);
                        count++;
                    }
                } while (cursor.moveToNext());
            }

            AppLog.debug("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] getAllCachedPushMessages() -> Found: " + count + " messages in database (local)");
        } catch (Throwable e) {
            AppLog.logException("NOTIBOXDBSACTIONS", "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Counts rows whose status is the id of OutboxStatus New or Unread, using the cursor's row
     * count; returns 0 on error.
     */
    public int countUnread(String lc_username) {
        int count = 0;

        synchronized ("notibox_database") {
            AppLog.debug("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] getNrOfUnreadPushMessages() -> Query the database for all unread messages");
            Cursor cursor = null;
            try {
                String selection = "status in (" + IUserAccount.OutboxStatus.New.getId() + "," + IUserAccount.OutboxStatus.Unread.getId() + ")";
                cursor = this.database.query(true, "notibox_table", null, selection, null, null, null, "created desc", null);
                count = cursor.getCount();

                AppLog.debug("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] getNrOfUnreadPushMessages() -> Found: " + count + " messages in database (local)");
            } catch (Throwable e) {
                AppLog.logException("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] getNrOfUnreadPushMessages() -> Error: ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return count;
    }

    /**
     * Returns -2 without writing when a row with that message status id exists, otherwise
     * SQLiteDatabase.insert's row id, which is -1 on failure. received is stamped now; created
     * keeps the message's own timestamp. The check and write share one lock, so two inserts of one
     * id through this class cannot both pass.
     */
    public long insert(NotiboxMessage message) {
        synchronized ("notibox_database") {
            if(isDuplicate(message.m_MessageSatusID))
                return -2;

            AppLog.debug("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] insertPushMessage() -> messageStatusId: " + message.m_MessageSatusID + ", status: " + message.m_OutboxStatus);

            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("massagestatusid", Integer.valueOf(message.m_MessageSatusID));
            values.put("created", Long.valueOf(message.m_MessageStatusCreatedTimestamp));
            values.put("received", Long.valueOf(now));
            values.put("content", message.m_MessageContent);
            values.put("status", Integer.valueOf(message.m_OutboxStatus));
            values.put("lc_username", message.m_Username);
            return this.database.insert("notibox_table", null, values);
        }
    }

    /**
     * Binds the id formatted with Locale.US and returns true when the count is above 0. Exceptions
     * are not caught here and reach the caller after the cursor closes.
     */
    public boolean isDuplicate(int messageStatusId) {
        Cursor cursor = null;
        AppLog.debug("NOTIBOXDBSACTIONS", "[" + NotiboxStore.class.getName() + "] isDuplicate() -> Query the database for duplicated message");
        try {
            cursor = this.database.rawQuery("select count(*) from notibox_table where massagestatusid = ?", new String[]{String.format(Locale.US, "%d", messageStatusId)});
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    AppLog.debug("NOTIBOXDBSACTIONS", "[isDuplicate] -> messageStatusId: " + messageStatusId + ", count: " + count + " -> TRUE");
                    return true;
                }
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the number of rows changed, 0 when none match; exceptions are not caught.
     */
    public int updateStatus(NotiboxMessage message, IUserAccount.OutboxStatus newStatus) {
        synchronized ("notibox_database") {
            ContentValues values = new ContentValues();
            values.put("status", Integer.valueOf(newStatus.getId()));
            return this.database.update("notibox_table", values, "massagestatusid=" + message.m_MessageSatusID, null);
        }
    }
}
