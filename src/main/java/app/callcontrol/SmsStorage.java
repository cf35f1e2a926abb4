/*
 * Keeps SMS messages in a local SQLite table named sms4 and reads them back as SmsMessage objects.
 * Each public method starts a new thread that runs one task. The task opens its own SmsDatabase,
 * which creates or upgrades the schema through SmsDatabaseHelper, performs a single query, insert,
 * update or delete, reports through a ResultCallback on that thread, and then closes the database.
 * getAllSms reports to the callback it is given; the other operations report to the callback
 * passed to the constructor. Because each call gets its own thread, two calls made one after the
 * other may finish in either order.
 */
package app.callcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.util.AppLog;

import shared.MobileVoip.PhoneNumber;
import shared.MobileVoip.ResultCallback;

import java.util.ArrayList;
import java.util.Date;

public class SmsStorage {
    private Context context;
    /**
     * Receives the results of delete, insert and update; getAllSms takes its own callback instead.
     */
    private ResultCallback callback;

    public SmsStorage(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Names the columns that update may write; message maps to the sms column, and bnr holds the
     * raw number text.
     */
    public enum SmsField {bnr, date, message, result, direction}

    /**
     * messageId is the sms4 row id, or -1 for a message that has not been stored.
     */
    public static class SmsMessage {
        public int messageId;
        public PhoneNumber phone;
        public Date date;
        public String text;
        public SmsResult result;
        public Direction direction;

        /**
         * A null phone is replaced by PhoneNumber.EMPTY, so code reading phone never gets null.
         */
        public SmsMessage(int id, PhoneNumber phone, Date date, String text, SmsResult res,
                          Direction direction) {
            this.messageId = id;
            if (phone != null) {
                this.phone = phone;
            } else {
                this.phone = PhoneNumber.EMPTY;
            }

            this.date = date;
            this.text = text;
            this.result = res;
            this.direction = direction;
        }

        /**
         * Builds an unsaved message; InsertSmsTask writes only messages with this -1 id.
         */
        public SmsMessage(PhoneNumber phone, Date date, String text, SmsResult res,
                          Direction direction) {
            this.messageId = -1;
            this.date = date;
            this.text = text;
            this.result = res;
            this.direction = direction;
            if (phone != null) {
                this.phone = phone;
            } else {
                this.phone = PhoneNumber.EMPTY;
            }
        }

        /**
         * value is the integer stored in the result column and read back through fromValue.
         */
        public enum SmsResult {
            sendRequestSuccess(0),
            sendRequestFailed(1),
            sendResponseSuccess(2),
            sendResponseFailed(3),
            unknown(4),
            receiveSuccess(5);

            private final int value;

            private SmsResult(int value) {
                this.value = value;
            }

            /**
             * 4, and every number other than 0, 1, 2, 3 and 5, comes back as unknown, so an
             * unexpected stored value does not throw.
             */
            public static SmsResult fromValue(int value) {
                switch (value) {
                    case 0:
                        return SmsResult.sendRequestSuccess;
                    case 1:
                        return SmsResult.sendRequestFailed;
                    case 2:
                        return SmsResult.sendResponseSuccess;
                    case 3:
                        return SmsResult.sendResponseFailed;
                    case 5:
                        return SmsResult.receiveSuccess;
                    default:
                        return SmsResult.unknown;
                }
            }

            public int getValue() {
                return this.value;
            }
        }

        public enum Direction {
            incomming(0),
            outgoing(1);

            private final int value;

            private Direction(int value) {
                this.value = value;
            }

            /**
             * The default label sits before case 1, so 0 gives incomming and every other value,
             * negatives included, gives outgoing.
             */
            public static Direction fromValue(int value) {
                switch (value) {
                    case 0:
                        return Direction.incomming;
                    default:
                    case 1:
                        return Direction.outgoing;
                }
            }

            public int getValue() {
                return this.value;
            }
        }
    }

    /**
     * Each task creates, opens and closes its own instance; database stays null until open
     * succeeds.
     */
    private class SmsDatabase {
        private Context context;
        private SmsDatabaseHelper helper;
        private SQLiteDatabase database;

        public SmsDatabase(Context context) {
            this.context = context;
        }

        public void close() {
            helper.close();
        }

        /**
         * The schema is created or upgraded here by SmsDatabaseHelper. Returns false, after
         * logging, when the helper or the writable database cannot be obtained.
         */
        public boolean open() {
            try {
                helper = new SmsDatabaseHelper(context);
                database = helper.getWritableDatabase();
                return true;
            } catch (Throwable ex) {
                AppLog.error("SmsStorage", "Open Failed", ex);
                return false;
            }
        }

        /**
         * The id is a long, so concatenating it into the where clause yields only digits. Returns
         * the number of rows removed, or 0 after a logged failure.
         */
        public int deleteById(long id) {
            int rowsAffected = 0;
            try {
                rowsAffected = database.delete("sms4", "_id=" + id, null);
            } catch (Throwable ex) {
                AppLog.error("CallApp", "", ex);
            }

            return rowsAffected;
        }

        /**
         * Matches the bnr column exactly against the given text, so a number stored with different
         * formatting is not deleted.
         */
        public int deleteByNumber(String number) {
            int rowsAffected = 0;
            try {
                rowsAffected = database.delete("sms4", "bnr=?", new String[]{number});
            } catch (Throwable ex) {
                AppLog.error("CallApp", "", ex);
            }

            return rowsAffected;
        }

        /**
         * Rows come back newest first by the date column, which holds epoch milliseconds. Rows
         * with a null _id are skipped. On any failure, it logs and returns the messages read so
         * far. An empty table gives an empty list, never null.
         */
        public ArrayList<SmsMessage> getAllMessages() {
            AppLog.trace("SMSSTORAGE", "[" + SmsDatabase.class.getName() + "] getAllSmsMessages() -> Query the database and the" +
                    " inbox / sent box for all messages");

            context.getContentResolver();
            ArrayList<SmsMessage> conversationItems = new ArrayList<SmsMessage>();
            Cursor cmsgs = null;

            try {
                cmsgs = database.query(true, "sms4", new String[]{"_id", "bnr", "date", "sms",
                        "result", "direction"}, null, null, null, null, "date desc", null);

                int count = 0;
                // moveToFirst is false for an empty result, which skips reading column indexes and
                // the loop.
                if (cmsgs != null && cmsgs.moveToFirst()) {
                    final int _idIdx = cmsgs.getColumnIndex("_id");
                    final int bnrIdx = cmsgs.getColumnIndex("bnr");
                    final int dateIdx = cmsgs.getColumnIndex("date");
                    final int smsIdx = cmsgs.getColumnIndex("sms");
                    final int resultIdx = cmsgs.getColumnIndex("result");
                    final int directionIdx = cmsgs.getColumnIndex("direction");

                    do {
                        if (!cmsgs.isNull(_idIdx)) {
                            SmsMessage msg = new SmsMessage(
                                    cmsgs.getInt(_idIdx),
                                    new PhoneNumber(cmsgs.getString(bnrIdx)),
                                    new Date(cmsgs.getLong(dateIdx)),
                                    cmsgs.getString(smsIdx),
                                    SmsMessage.SmsResult.fromValue(cmsgs.getInt(resultIdx)),
                                    SmsMessage.Direction.fromValue(cmsgs.getInt(directionIdx))
                            );

                            conversationItems.add(msg);
                            count++;
                        }
                    } while (cmsgs.moveToNext());
                }

                AppLog.trace("SMSSTORAGE", "[" + this.getClass().getName() + "] getAllSmsMessages() -> Found: " +
                        count + " messages in database (local)");
            } catch (Throwable ex) {
                AppLog.error("CallApp", "", ex);
            } finally {
                // The cursor is closed whether the loop finished or threw.
                if (cmsgs != null)
                    cmsgs.close();

            }
            return conversationItems;
        }

        /**
         * Does not set messageId on the given message; the new row id, or -1 when
         * SQLiteDatabase.insert fails, is the return value.
         */
        public long insert(SmsMessage smsData) {
            ContentValues values = new ContentValues();
            values.put("bnr", smsData.phone.getRawNumber());
            values.put("date", smsData.date.getTime());
            values.put("sms", smsData.text);
            values.put("result", smsData.result.getValue());
            values.put("direction", smsData.direction.getValue());

            return database.insert("sms4", null, values);
        }

        /**
         * Only the listed fields are written. Success means exactly one row changed, so an id
         * without a row gives false. An empty fields array leaves values empty, which
         * SQLiteDatabase.update rejects with an exception that UpdateSmsTask catches.
         */
        public boolean update(SmsMessage smsData, SmsField[] fields) {
            ContentValues values = new ContentValues();
            for (SmsField field : fields)
                switch (field) {
                    case bnr:
                        values.put("bnr", smsData.phone.getRawNumber());
                        break;
                    case date:
                        values.put("date", smsData.date.getTime());
                        break;
                    case message:
                        values.put("sms", smsData.text);
                        break;
                    case result:
                        values.put("result", smsData.result.getValue());
                        break;
                    case direction:
                        values.put("direction", smsData.direction.getValue());
                        break;
                }

            boolean success = false;
            int rows = database.update("sms4", values, "_id=" + smsData.messageId, null);
            if (rows == 1)
                success = true;
            return success;
        }
    }

    /**
     * The database file is SmsData at schema version 4. A new file gets onCreate, and an older
     * file gets onUpgrade.
     */
    private class SmsDatabaseHelper extends SQLiteOpenHelper {
        public SmsDatabaseHelper(Context con) {
            super(con, "SmsData", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String createSms4 = "create table sms4 (_id integer primary key autoincrement, "
                    + "bnr text not null, date long not null, sms text not null, result " +
                    "integer not null, direction integer not null" + ");";
            db.execSQL(createSms4);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int versionOld, int versionNew) {
            // Only a version 3 file is migrated. Any other old version, for example 2, loses both
            // tables and starts with an empty sms4.
            if (versionOld == 3 && versionNew == 4) {
                // Copy the old table into sms4, storing every old message as outgoing
                try {
                    String createSms4 = "create table sms4 (_id integer primary key " +
                            "autoincrement, "
                            + "bnr text not null, date long not null, sms text not null, result " +
                            "integer not null, direction integer not null" + ");";
                    db.execSQL(createSms4);
                    // _id is not copied, so migrated rows receive new ids from autoincrement.
                    String createSms4Insert = "insert into sms4 (bnr, date, sms, result, " +
                            "direction) select bnr, date, sms, result, 1 from sms";
                    db.execSQL(createSms4Insert);

                    db.execSQL("DROP TABLE IF EXISTS sms");
                } catch (Throwable ex) {
                    // Any failed step discards the partial migration and both tables, leaving a
                    // freshly created, empty sms4.
                    AppLog.error("callapp", "dbsupgrade", ex);
                    db.execSQL("DROP TABLE IF EXISTS sms");
                    db.execSQL("DROP TABLE IF EXISTS sms4");
                    onCreate(db);
                }
            } else {
                db.execSQL("DROP TABLE IF EXISTS sms");
                db.execSQL("DROP TABLE IF EXISTS sms4");
                onCreate(db);
            }
        }
    }

    /**
     * The constructor chosen sets one of phoneNumberText and messageId. A non-null phoneNumberText
     * selects delete by number; otherwise messageId is used.
     */
    private class DeleteSmsTask implements Runnable {
        Object tag;
        ResultCallback callback;
        String phoneNumberText;
        Long messageId;
        private Context context;

        public DeleteSmsTask(Context context, Object tag, ResultCallback callback,
                             String number) {
            this.context = context;
            this.tag = tag;
            this.callback = callback;
            this.phoneNumberText = number;
            this.messageId = null;
        }

        public DeleteSmsTask(Context context, Object tag, ResultCallback callback,
                             Long msgID) {
            this.context = context;
            this.tag = tag;
            this.callback = callback;
            this.phoneNumberText = null;
            this.messageId = msgID;
        }

        /**
         * Reports, through onIntResult on this task's thread, the number of rows removed, or 0
         * when the database cannot be opened.
         */
        public void run() {
            int deleteRowResult = 0;
            AppLog.trace("SMSSTORAGE", "[" + DeleteSmsTask.class.getName() + "] run() -> dbsActions.Open()");
            SmsDatabase dbsActions = new SmsDatabase(context);
            if (dbsActions.open()) {
                if (this.phoneNumberText != null) {
                    deleteRowResult = dbsActions.deleteByNumber(this.phoneNumberText);
                } else {
                    deleteRowResult = dbsActions.deleteById(this.messageId);
                }

                callback.onIntResult(tag, deleteRowResult);
                dbsActions.close();
            } else {
                callback.onIntResult(tag, deleteRowResult);
            }
        }
    }

    /**
     * Reports null instead of a list when the database cannot be opened, which a receiver must
     * tell apart from an empty table.
     */
    private class GetAllSmsTask implements Runnable {
        private Context context;
        ResultCallback callback;
        Object tag;

        public GetAllSmsTask(Context context, Object tag, ResultCallback callback) {
            this.context = context;
            this.tag = tag;
            this.callback = callback;
        }

        public void run() {
            AppLog.trace("SMSSTORAGE", "[" + GetAllSmsTask.class.getName() + "] run() -> dbsActions.Open()");
            SmsDatabase dbsActions = new SmsDatabase(context);
            if (dbsActions.open()) {
                ArrayList<SmsMessage> messages = dbsActions.getAllMessages();
                // The callback runs before close, so the database is still open while the list is
                // handled.
                callback.onListResult(tag, messages);
                dbsActions.close();
            } else {
                callback.onListResult(tag, null);
            }
        }
    }

    private class InsertSmsTask implements Runnable {
        ResultCallback callback;
        Object tag;
        SmsMessage message;
        private Context context;

        public InsertSmsTask(Context context, Object tag, ResultCallback callback,
                             SmsMessage message) {
            this.context = context;
            this.tag = tag;
            this.callback = callback;
            this.message = message;
        }

        /**
         * Writes only messages that were never stored (id -1) and are not incoming. Any other
         * message, such as an incoming one, is answered with onFlagResult(true) and nothing is
         * written. The onIdResult flag is true when insert did not return -1. A thrown exception
         * is logged, and no callback is made.
         */
        public void run() {
            AppLog.trace("SMSSTORAGE", "[" + InsertSmsTask.class.getName() + "] InsertSms() -> " +
                    "call dbsActions.Open()");
            try {
                if (message.messageId == -1 && message.direction != SmsMessage.Direction.incomming) {
                    SmsDatabase dbsActions = new SmsDatabase(context);
                    if (dbsActions.open()) {
                        long id = dbsActions.insert(message);
                        callback.onIdResult(tag, (id != -1), id);
                    } else {
                        callback.onIdResult(tag, false, -1);
                    }
                    // This runs even when open failed, after the failure has been reported.
                    dbsActions.close();
                } else {
                    callback.onFlagResult(tag, true);
                }
            } catch (Throwable ex) {
                AppLog.error("callapp", "insertsms", ex);
            }
        }
    }

    private class UpdateSmsTask implements Runnable {
        ResultCallback callback;
        Object tag;
        SmsMessage message;
        SmsField[] fields;
        private Context context;

        public UpdateSmsTask(Context context, Object tag, ResultCallback callback,
                             SmsMessage message, SmsField[] fields) {
            this.context = context;
            this.tag = tag;
            this.callback = callback;
            this.message = message;
            this.fields = fields;
        }

        /**
         * A negative id means the message has no row, so it is answered with false without opening
         * the database.
         */
        public void run() {
            if (message.messageId < 0) {
                AppLog.trace("SMSSTORAGE", "[" + UpdateSmsTask.class.getName() + "] run() -> call " +
                        "mSmsStorageItf.ISmsStorageUpdateSmsResult");
                callback.onFlagResult(tag, false);
                return;
            }

            AppLog.trace("SMSSTORAGE", "[" + UpdateSmsTask.class.getName() + "] run() -> call " +
                    "dbsActions.Open()");
            boolean success = false;
            SmsDatabase dbsActions = new SmsDatabase(context);
            if (dbsActions.open()) {
                // close sits in finally, so the database is closed whether update returns or
                // throws.
                try {
                    success = dbsActions.update(message, fields);
                    callback.onFlagResult(tag, success);
                } catch (Throwable ex) {
                    AppLog.error("callapp", "updatesms", ex);
                    callback.onFlagResult(tag, false);
                } finally {
                    dbsActions.close();
                }
            } else {
                callback.onFlagResult(tag, success);
            }
        }
    }

    /**
     * Returns at once; the list later reaches resultCallback, not the constructor's callback, on
     * the new thread.
     */
    public void getAllSms(Object tag, ResultCallback resultCallback) {
        AppLog.trace("SMSSTORAGE", "[" + SmsStorage.class.getName() + "] create GetAllSmsMessages() thread");
        Runnable runnable = new GetAllSmsTask(context, tag, resultCallback);
        Thread longRunningTaskThread = new Thread(runnable);
        longRunningTaskThread.start();
    }

    /**
     * The long id is boxed to Long, which selects the DeleteSmsTask constructor that deletes by
     * id.
     */
    public void deleteSmsById(Object tag, long id) {
        Runnable r = new DeleteSmsTask(context, tag, callback, id);
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Deletes by the number's raw text, so only rows whose bnr was stored with exactly that text
     * are removed.
     */
    public void deleteSmsByNumber(Object tag, PhoneNumber number) {
        AppLog.trace("SMSSTORAGE", "[" + SmsStorage.class.getName() + "] run() -> create DeleteSms()");
        Runnable r = new DeleteSmsTask(context, tag, callback, number.getRawNumber());
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * The outcome arrives later on the new thread, through onIdResult or onFlagResult depending on
     * the message's id and direction.
     */
    public void insertSms(Object tag, SmsMessage message) {
        AppLog.trace("SMSSTORAGE", "[" + SmsStorage.class.getName() + "] insertSms()");
        Runnable runnable = new InsertSmsTask(context, tag, callback, message);
        Thread longRunningTaskThread = new Thread(runnable);
        longRunningTaskThread.start();
    }

    /**
     * fields chooses which columns are written, and the row is found by message.messageId.
     */
    public void updateSms(Object tag, SmsMessage message, SmsField[] fields) {
        AppLog.trace("SMSSTORAGE", "[" + SmsStorage.class.getName() + "] updateSms()");
        Runnable runnable = new UpdateSmsTask(context, tag, callback, message, fields);
        Thread t = new Thread(runnable);
        t.start();
    }
}
