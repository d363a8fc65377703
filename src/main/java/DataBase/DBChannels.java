/*
 * Stores favorite channels in one SQLite table inside the database file named "DB", which DBVideos
 * opens too. Each public method first runs createTableIfNotExist, then opens its own connection
 * and closes it before returning, so calls do not depend on onCreate having made this table. add
 * writes a row and trims the table, the two remove methods delete by id, getAll turns every row
 * back into ChannelItem objects, and isExist reports whether an id is stored.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velderel.MainActivity;

import items.ChannelItem;

import java.util.ArrayList;
import java.util.Collections;

public class DBChannels extends SQLiteOpenHelper {

    private static final String DB_NAME = "DB";
    private static final String TABLE_NAME = "CHANNEL_TABEL";
    private static final String COL_ID = "id";
    private static final String COL_TITLE = "mName";
    private static final String COL_CATEGORY = "mCategory";
    private static final String COL_IMG_URL = "mImageUrl";
    private static final String COL_LAST_UPDATE = "lastUpdate";
    private static final String COL_COUNT = "count";
    /**
     * Assigned once, when the class is loaded, from whatever MainActivity.mainActivityContext
     * holds at that moment.
     */
    public static Context context = MainActivity.mainActivityContext;

    public DBChannels(Context context) {
        // Passes version 1, while DBVideos opens the same file with a version its caller chooses;
        // with the empty onUpgrade below, a version change runs no schema code.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql = "create table IF NOT EXISTS " + TABLE_NAME + " ( " +
                COL_ID + " VARCHAR, " +
                COL_COUNT + " VARCHAR, " +
                COL_LAST_UPDATE + " VARCHAR, " +
                COL_IMG_URL + " VARCHAR, " +
                COL_TITLE + " VARCHAR, " +
                COL_CATEGORY + " VARCHAR )";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Repeats the onCreate statement because onCreate runs only when the file is first made. If
     * DBVideos made the shared "DB" file, this table would not exist yet. IF NOT EXISTS makes
     * repeated calls harmless.
     */
    private void createTableIfNotExist() {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "create table IF NOT EXISTS " + TABLE_NAME + " ( " +
                COL_ID + " VARCHAR, " +
                COL_COUNT + " VARCHAR, " +
                COL_LAST_UPDATE + " VARCHAR, " +
                COL_IMG_URL + " VARCHAR, " +
                COL_TITLE + " VARCHAR, " +
                COL_CATEGORY + " VARCHAR )";
        db.execSQL(sql);
        db.close();
    }

    /**
     * Inserts without checking for an existing row, so two calls for one id store two rows;
     * ChannelAdapter calls isExist first. Only id, image address and title are written, so getAll
     * returns null for the last-update value.
     */
    public void add(ChannelItem channelItem) {

        createTableIfNotExist();
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        cv.put(COL_ID, channelItem.getChannelId());
        cv.put(COL_IMG_URL, "https://media.example/images/" + channelItem.getChannelId() + ".jpg");
        cv.put(COL_TITLE, channelItem.getTitle());

        db.insert(TABLE_NAME, null, cv);
        try {
            // keep at most 50 favorite channels, dropping the oldest row
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
            // The count is taken after the insert. With 50 rows, one more makes 51, so every row
            // sharing the id of the first row the cursor returns is deleted. That brings the count
            // back to 50 when ids are unique.
            if (cursor.getCount() > 50) {
                cursor.moveToFirst();
                db.delete(TABLE_NAME, COL_ID + "=?",
                        new String[]{cursor.getString(cursor.getColumnIndex(COL_ID))});
            }
            cursor.close();
        } catch (Exception ignored) {

        }
        db.close();
    }

    /**
     * Takes the id from the item; removeByChannelId below runs the same delete for a bare id. Both
     * delete every row with that id, and an id that is not stored deletes nothing.
     */
    public void remove(ChannelItem channelItem) {
        createTableIfNotExist();
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COL_ID + "=?", new String[]{channelItem.getChannelId()});
        db.close();
    }

    public void removeByChannelId(String channelId) {
        createTableIfNotExist();
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COL_ID + "=?", new String[]{channelId});
        db.close();
    }

    public ArrayList<ChannelItem> getAll() {
        createTableIfNotExist();
        ArrayList<ChannelItem> listItem = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            ChannelItem channelItem = new ChannelItem();
            channelItem.setChannelId(cursor.getString(cursor.getColumnIndex(COL_ID)));
            channelItem.setLastUpdate(cursor.getString(cursor.getColumnIndex(COL_LAST_UPDATE)));
            channelItem.setTitle(cursor.getString(cursor.getColumnIndex(COL_TITLE)));
            channelItem.setImageUrl(cursor.getString(cursor.getColumnIndex(COL_IMG_URL)));
            listItem.add(channelItem);
        }
        // Rows are collected in cursor order and then reversed, so the row the cursor yields last
        // comes first.
        Collections.reverse(listItem);
        cursor.close();
        db.close();
        return listItem;
    }

    public boolean isExist(ChannelItem channelItem) {
        createTableIfNotExist();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COL_ID + " = ?;", new String[]{channelItem.getChannelId()});
        int cnt = cursor.getCount();
        cursor.close();
        db.close();
        // Any number of matching rows counts as present, including duplicates from repeated add
        // calls.
        return cnt > 0;
    }
}
