/*
 * Opens and versions the SQLite database that holds message-box entries in one table. One helper
 * per process is kept, built on the application context. onCreate builds the full version 2 table,
 * while onUpgrade brings a version 1 database up by adding the lc_username column.
 */
package app.contacts.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotiboxDbHelper extends SQLiteOpenHelper {
    private static final String DB_TABLE = "notibox_table";
    private static final String DB_KEY_ID = "_id";
    private static final String DB_KEY_CREATED = "created";
    private static final String DB_KEY_MESSAGEID = "massagestatusid";
    private static final String DB_KEY_CONTENT = "content";
    private static final String DB_KEY_STATUS = "status";
    private static final String DB_KEY_RECEIVED = "received";
    private static final String DB_KEY_LC_USERNAME = "lc_username";
    private static final int DB_VERSION = 2;
    /**
     * These column names must match the literal names NotiboxStore writes in its queries, such as
     * massagestatusid.
     */
    private static final String DB_CREATE_STATEMENT = "CREATE TABLE " + DB_TABLE + " (" + DB_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DB_KEY_MESSAGEID + " INTEGER DEFAULT 0, " + DB_KEY_CREATED + " LONG NOT NULL, " + DB_KEY_RECEIVED + " LONG NOT NULL, " + DB_KEY_CONTENT + " TEXT, " + DB_KEY_STATUS + " INTEGER DEFAULT 0," + DB_KEY_LC_USERNAME + " TEXT )";
    private static NotiboxDbHelper instance = null;

    private NotiboxDbHelper(Context ctx) {
        super(ctx, "notibox_database", null, DB_VERSION);
    }

    public static synchronized NotiboxDbHelper getInstance(Context ctx) {
        if (instance == null) {
            // The application context keeps an activity from being held by this static instance.
            instance = new NotiboxDbHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
         db.execSQL(DB_CREATE_STATEMENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Only databases below version 2 lack the column; a fresh install gets it from onCreate.
        if(oldVer < 2) {
            db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN " + DB_KEY_LC_USERNAME + " string;");
        }
    }
}
