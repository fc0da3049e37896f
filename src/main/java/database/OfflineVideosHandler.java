/*
 * Wraps the SQLite file that lists offline videos and their download state. open() must run before
 * the query or update methods, since both use the handle it sets, and close() releases that
 * handle. The nested helper creates the single table on first open.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baadl.testdekkhosdk.OfflineVideosData;

import java.util.ArrayList;

public class OfflineVideosHandler {

    public static final String DATABASE_NAME = "offline_videos.db";
    public static final String TABLE_NAME = "OFFLINE_VIDEOS";

    private final DatabaseHelper mDatabaseHelper;
    /**
     * Stays null until open(), so a query or update before it throws NullPointerException.
     */
    private SQLiteDatabase mDatabase;

    public OfflineVideosHandler(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    public void open() {
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        // After this the mDatabase handle is closed; call open() again before further queries.
        mDatabaseHelper.close();
    }

    public ArrayList<OfflineVideosData> getAllOfflineVideos() {
        ArrayList<OfflineVideosData> offlineVideosDatas = new ArrayList<>();
        // Null columns select every column, and rows come back in ascending ID order.
        Cursor cursor = mDatabase.query(TABLE_NAME, null, null, null, null, null, "ID");
        while (cursor.moveToNext()) {
            offlineVideosDatas.add(new OfflineVideosData(
                    cursor.getInt(cursor.getColumnIndexOrThrow("ID")),
                    cursor.getString(cursor.getColumnIndexOrThrow("VIDEO_URL")),
                    cursor.getString(cursor.getColumnIndexOrThrow("LOCAL_PATH")),
                    cursor.getString(cursor.getColumnIndexOrThrow("VIDEO_DETAILS")),
                    cursor.getString(cursor.getColumnIndexOrThrow("DOWNLOADED_STATE")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("PROGRESS"))));
        }
        cursor.close();
        return offlineVideosDatas;
    }

    /**
     * The column name goes straight into the update, and the value is always a String; a numeric
     * text such as "100" put into PROGRESS is stored as an integer by SQLite's column affinity.
     */
    public void updateRow(int id, String value, String column) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // An id with no matching row updates nothing and raises no error.
        mDatabase.update(TABLE_NAME, values, "ID = ?", new String[]{String.valueOf(id)});
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Schema version 1; onUpgrade does nothing, so raising the version would keep the old
            // table unchanged.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ID INTEGER PRIMARY KEY makes ID the rowid, so it must be unique per video.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (ID INTEGER PRIMARY KEY, VIDEO_URL TEXT, LOCAL_PATH TEXT, "
                    + "VIDEO_DETAILS TEXT, DOWNLOADED_STATE TEXT, PROGRESS INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
