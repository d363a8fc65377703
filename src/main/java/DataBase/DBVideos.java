/*
 * Keeps two video lists, watch history and favorites, as two tables of identical shape in the
 * shared "DB" SQLite file. The public methods are thin wrappers that pass a table name to the
 * private add, remove, deleteAll, getAll and isExist, so both lists behave the same way. add
 * replaces any earlier row for the video and trims the table to 400 rows. getAll rebuilds
 * VideoItem objects, tags each with a type number and returns them reversed.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import items.VideoItem;

import java.util.ArrayList;
import java.util.Collections;

import utils.YouTubeDurationUtils;

public class DBVideos extends SQLiteOpenHelper {

    public static final String DB_NAME = "DB";
    public static final String TABLE_HISTORY = "HISTORY_TABLE";
    public static final String TABLE_FAVORITES = "FAVORITE_TABLE";
    private static final String COL_ID = "id";
    private static final String COL_TITLE = "title";
    private static final String COL_DATE_CREATED = "dateCreated";
    private static final String COL_DURATION = "duration";
    private static final String COL_DESCRIPTION = "description";
    private static final String COL_CHANNEL_ID = "channelId";
    private static final String COL_VIEWS = "views";
    private static final String COL_VIP = "vip";
    private Context context;
    private long checkTime = 1000 * 60 * 60 * 12;//12h in milliseconds

    /**
     * The version comes from the caller, and because the file name matches DBChannels, both
     * helpers open the same database.
     */
    public DBVideos(Context context, int version) {
        super(context, DB_NAME, null, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Table creation is wrapped so that a failure here does not abort opening; add, getAll and
        // isExist create both tables again before they use them.
        try {
            createTableIfNotExist();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Creates both tables together, so reading favorites also creates history and the other way
     * round. Unlike the DBChannels method of this name, it leaves the connection open.
     */
    private void createTableIfNotExist() {
        SQLiteDatabase db = this.getWritableDatabase();
        String sqlHistory = "create table IF NOT EXISTS " + TABLE_HISTORY + " ( " +
                COL_ID + " VARCHAR, " +
                COL_TITLE + " VARCHAR, " +
                COL_VIEWS + " INT, " +
                COL_DATE_CREATED + " VARCHAR, " +
                COL_DURATION + " VARCHAR, " +
                COL_DESCRIPTION + " VARCHAR, " +
                COL_CHANNEL_ID + " VARCHAR, " +
                COL_VIP + " INT )";
        String sqlFavorites = "create table IF NOT EXISTS " + TABLE_FAVORITES + " ( " +
                COL_ID + " VARCHAR, " +
                COL_TITLE + " VARCHAR, " +
                COL_VIEWS + " INT, " +
                COL_DATE_CREATED + " VARCHAR, " +
                COL_DURATION + " VARCHAR, " +
                COL_DESCRIPTION + " VARCHAR, " +
                COL_CHANNEL_ID + " VARCHAR, " +
                COL_VIP + " INT )";
        db.execSQL(sqlHistory);
        db.execSQL(sqlFavorites);
    }

    public void addHistory(VideoItem item) {
        add(item, TABLE_HISTORY);
    }

    public void addFavorite(VideoItem item) {
        add(item, TABLE_FAVORITES);
    }

    /**
     * Views and description are never written, so they stay null, and getAll does not read them
     * either.
     */
    private void add(VideoItem item, String tableName) {
        createTableIfNotExist();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, item.getVideoId());
        cv.put(COL_TITLE, item.getTitle());
        cv.put(COL_DATE_CREATED, item.getPublishedAt());
        cv.put(COL_DURATION, item.getDuration());
        cv.put(COL_CHANNEL_ID, item.getChannelId());
        cv.put(COL_VIP, item.getVip());
        // Deleting earlier rows for this id before inserting keeps at most one row per video. A
        // re-added video is stored as a fresh row instead of keeping its old place.
        db.delete(tableName, COL_ID + "=?", new String[]{item.getVideoId()});
        db.insert(tableName, null, cv);
        try {
            // keep at most 400 rows, dropping the oldest one
            Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
            // As in DBChannels, the count follows the insert. The 401st row causes the first row
            // the cursor returns to be deleted, which brings the table back to 400.
            if (cursor.getCount() > 400) {
                cursor.moveToFirst();
                db.delete(tableName, COL_ID + " = ?",
                        new String[]{cursor.getString(cursor.getColumnIndex(COL_ID))});
            }
            cursor.close();
        } catch (Exception ignored) {

        }
        db.close();
    }

    public void removeHistory(VideoItem item) {
        remove(item, TABLE_HISTORY);
    }

    public void removeFavorite(VideoItem item) {
        remove(item, TABLE_FAVORITES);
    }

    /**
     * Does not call createTableIfNotExist, so it relies on an earlier add, getAll or isExist
     * having created the table.
     */
    private void remove(VideoItem item, String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, COL_ID + "=?", new String[]{item.getVideoId()});
        db.close();
    }

    public void deleteAllHistory() {
        deleteAll(TABLE_HISTORY);
    }

    public void deleteAllFavorites() {
        deleteAll(TABLE_FAVORITES);
    }

    /**
     * Relies on an existing table in the same way as remove; the null where clause deletes every
     * row.
     */
    private void deleteAll(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, null, null);
        db.close();
    }

    public ArrayList<VideoItem> getAllHistory() {
        return getAll(TABLE_HISTORY, 2);
    }

    public ArrayList<VideoItem> getAllFavorites() {
        return getAll(TABLE_FAVORITES, 1);
    }

    /**
     * type is copied onto each item unchanged: getAllHistory passes 2 and getAllFavorites passes
     * 1, so callers can tell which list an item came from.
     */
    private ArrayList<VideoItem> getAll(String tableName, int type) {
        createTableIfNotExist();
        ArrayList<VideoItem> listItem = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
        // moveToFirst returns false on an empty table, so the do-while body never runs and an
        // empty list comes back.
        if (cursor.moveToFirst()) {
            do {
                VideoItem item = new VideoItem();
                item.setVideoId(cursor.getString(cursor.getColumnIndex(COL_ID)));
                item.setTitle(cursor.getString(cursor.getColumnIndex(COL_TITLE)));
                item.setPublishedAt(cursor.getString(cursor.getColumnIndex(COL_DATE_CREATED)));
                item.setDuration(cursor.getString(cursor.getColumnIndex(COL_DURATION)));
                item.setChannelId(cursor.getString(cursor.getColumnIndex(COL_CHANNEL_ID)));
                item.setVip(cursor.getInt(cursor.getColumnIndex(COL_VIP)));
                item.setType(type);
                // Stored durations in the "PT" form, such as "PT4M13S", go through
                // YouTubeDurationUtils on every read. Null values and values without "PT" are
                // returned as stored.
                if (item.getDuration() != null && item.getDuration().contains("PT")) {
                    item.setDuration(String.valueOf(YouTubeDurationUtils.convertYouTubeDuration(item.getDuration())));
                }
                listItem.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // The reversal happens after the cursor and connection are closed, so only the in-memory
        // list is reordered.
        Collections.reverse(listItem);
        return listItem;
    }

    public boolean isHistoryExist(VideoItem item) {
        return isExist(item, TABLE_HISTORY);
    }

    public boolean isFavoriteExist(VideoItem item) {
        return isExist(item, TABLE_FAVORITES);
    }

    private boolean isExist(VideoItem item, String tableName) {
        createTableIfNotExist();
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is passed as a bound argument instead of being joined into the SQL text.
        Cursor cursor = db.rawQuery("Select * from " + tableName + " where id = ?", new String[]{String.valueOf(item.getVideoId())});
        if (cursor.getCount() > 0) {
            cursor.close();
            db.close();
            return true;
        } else {
            cursor.close();
            db.close();
            return false;
        }
    }
}
